/** Starts a battle stage in the headless host and reads the battle's own fields. */
final class Battle {
   // Starts the game, waits for the cover, then opens the battle on the stage (store byte 0) of
   // the main line (byte 2 = 0), as the stage screen's Start does.
   static BattleScreen start(int stage) throws Exception {
      Host.startGame();
      Host.waitFor("the logo", () -> Host.screen() instanceof LogoScreen);
      Host.pressUntil(-5, "the cover", () -> Host.screen() instanceof CoverScreen);
      Host.waitFor("the loading bar full", () -> GameUtils.state == 100 && !GameCanvas.loading);
      GameCanvas.setStoreByte(0, stage);
      GameCanvas.setStoreByte(2, 0);
      GameCanvas.gotoScreen(6);
      Host.waitFor("the battle", () -> Host.screen() instanceof BattleScreen
            && GameCanvas.screenId % 4 == 1 && !GameCanvas.loading
            && GameCanvas.transitionMode == 0);
      return (BattleScreen) Host.screen();
   }

   static Sprite hero() {
      return (Sprite) Host.field("hero");
   }

   static GameMap map() {
      return (GameMap) Host.field("table");
   }

   // Holds a key down for the given time.
   static void hold(int keyCode, int millis) throws InterruptedException {
      Host.canvas().keyPressed(keyCode);
      Thread.sleep(millis);
      Host.canvas().keyReleased(keyCode);
      Thread.sleep(100);
   }

   // The sprites of the given type in a list.
   static int count(Sprite[] list, int type) {
      int n = 0;
      for (Sprite s : list) {
         if (s.typeId == type) {
            ++n;
         }
      }
      return n;
   }
}
