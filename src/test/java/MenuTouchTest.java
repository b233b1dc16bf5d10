import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Taps on the main menu: an item selects, the selected item confirms, the corner icons act as soft keys. */
public class MenuTouchTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Host.toMainMenu();
   }

   static byte menu(String name) {
      return ((Byte) Host.get(GameCanvas.class, name)).byteValue();
   }

   static void settle(byte state) throws InterruptedException {
      Host.waitFor("menu state " + state, () -> GameCanvas.state == state && GameCanvas.transitionMode == 0);
   }

   @Test
   public void tapsSelectConfirmAndGoBack() throws Exception {
      // Bank 0 is {3, 7, 5, 2}, one 26 px row each, centred at x 120, ending at y 256.
      Host.tap(120, 204);
      assertEquals(2, menu("menuCursor"));
      assertEquals(0, GameCanvas.state);
      Host.tap(120, 204); // the selected item, Help, confirms
      settle((byte) 1);
      Host.tap(220, 310); // bottom-right: back
      settle((byte) 0);
      Host.tap(120, 178); // Settings
      assertEquals(1, menu("menuCursor"));
      Host.tap(20, 310); // bottom-left: select
      Host.waitFor("the settings bank", () -> menu("menuBank") == 1);
      settle((byte) 0);
      Host.tap(220, 310);
      Host.waitFor("the top bank", () -> menu("menuBank") == 0);
   }
}
