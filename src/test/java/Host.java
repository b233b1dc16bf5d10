import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless host on a 240x320 device with an in-memory record
 * store. The MIDlet's classes are loaded by the system class loader, so a test sees their statics.
 */
final class Host {
   // The device the game starts on; a test may pick another before it starts the game.
   static String device = "org/microemu/device/default/device240x320.xml";

   static void start(String midlet) throws Exception {
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
            "--device", device, midlet});
   }

   // A private static field of a game class.
   static Object get(Class<?> owner, String name) {
      try {
         java.lang.reflect.Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   // Presses and releases a key on the game canvas, a few frames apart.
   static void press(int keyCode) throws InterruptedException {
      canvas().keyPressed(keyCode);
      Thread.sleep(150);
      canvas().keyReleased(keyCode);
      Thread.sleep(150);
   }

   // Presses the key until the condition holds, since input is dropped during transitions.
   static void pressUntil(int keyCode, String what, Condition condition) throws InterruptedException {
      for (int i = 0; i < 30; ++i) {
         if (condition.holds()) {
            return;
         }
         press(keyCode);
      }
      throw new AssertionError("no key press led to " + what);
   }

   static void startGame() throws Exception {
      start("GameMIDlet");
      waitFor("the game canvas", () -> canvas() != null);
   }

   // From the logo through the cover and the main menu's New Game to the stage screen.
   static void startNewGame() throws Exception {
      startGame();
      waitFor("the logo", () -> screen() instanceof LogoScreen);
      pressUntil(-5, "the cover", () -> screen() instanceof CoverScreen);
      waitFor("the loading bar full", () -> GameUtils.state == 100 && !GameCanvas.loading);
      pressUntil(-5, "the main menu", () -> GameCanvas.screenId == 1);
      pressUntil(-5, "the stage screen", () -> screen() instanceof StageScreen);
      waitFor("the transition over", () -> GameCanvas.transitionMode == 0);
   }

   // A private field of the current screen.
   static Object field(String name) {
      try {
         java.lang.reflect.Field field = screen().getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(screen());
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   // Blanks store `which` in memory and reads it back from the record store, as a restart does.
   static void reloadStore(int which) throws Exception {
      GameCanvas.resetStore(which);
      java.lang.reflect.Method load = GameCanvas.class.getDeclaredMethod("loadStore", int.class);
      load.setAccessible(true);
      if (!(Boolean) load.invoke(null, which)) {
         throw new AssertionError("store " + which + " was never saved");
      }
   }

   static GameCanvas canvas() {
      return (GameCanvas) get(GameCanvas.class, "instance");
   }

   static Object screen() {
      return get(GameCanvas.class, "currentScreen");
   }

   interface Condition {
      boolean holds();
   }

   // Waits up to ten seconds for the condition; fails the test when it never holds.
   static void waitFor(String what, Condition condition) throws InterruptedException {
      for (int i = 0; i < 1000; ++i) {
         if (condition.holds()) {
            return;
         }
         Thread.sleep(10);
      }
      throw new AssertionError("timed out waiting for " + what);
   }

   // Boots the game up to the title's main menu, taking input (menu state 0).
   static void toMainMenu() throws Exception {
      startGame();
      pressUntil(-5, "the cover", () -> screen() instanceof CoverScreen);
      waitFor("the loading bar full", () -> GameUtils.state == 100 && !GameCanvas.loading);
      pressUntil(-5, "the main menu", () -> GameCanvas.screenId == 1);
      waitFor("the menu open", () -> GameCanvas.state == 0 && GameCanvas.transitionMode == 0);
   }

   // Taps the canvas at x, y: pointer down and up, a few frames apart.
   static void tap(int x, int y) throws InterruptedException {
      canvas().pointerPressed(x, y);
      Thread.sleep(150);
      canvas().pointerReleased(x, y);
      Thread.sleep(150);
   }
}
