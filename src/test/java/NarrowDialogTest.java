import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** On a 234-pixel-wide screen the stage screen's dialog grows exactly to its full width, and its text shows. */
public class NarrowDialogTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Host.device = "org/microemu/device/default/device234x320.xml";
      Host.startNewGame();
   }

   @Test
   public void dialogOpensWithItsText() throws Exception {
      assertEquals(234, GameCanvas.screenWidth);
      Host.pressUntil(-5, "the menu", () -> (Boolean) Host.field("menuOpen"));
      Host.press(-2);
      Host.press(-2);
      Host.pressUntil(-5, "the sockets", () -> GameCanvas.screenId == 2);
      Host.waitFor("the transition over", () -> GameCanvas.transitionMode == 0);
      // A socket that needs a higher level: fire opens the refusal.
      Host.press(-4);
      Host.press(-5);
      Host.waitFor("the dialog at full width", () -> (Integer) Host.field("dialogWidth") == 156);
      Host.waitFor("the dialog text", () -> Host.field("textBlock") != null);
   }
}
