import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts in the host: logo frames, the loading bar, the cover, the main menu. */
public class StartTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Host.startGame();
   }

   @Test
   public void logoThenCoverThenMainMenu() throws Exception {
      Host.waitFor("the logo", () -> Host.screen() instanceof LogoScreen);
      Host.pressUntil(-5, "the second logo frame", () -> GameCanvas.screenId == 1);
      Host.pressUntil(-5, "the cover", () -> Host.screen() instanceof CoverScreen);
      Host.waitFor("the loading bar full", () -> GameUtils.state == 100 && !GameCanvas.loading);
      Host.pressUntil(-5, "the main menu", () -> GameCanvas.screenId == 1);
      byte[][] banks = (byte[][]) Host.get(GameCanvas.class, "menuItems");
      // New Game, Settings, Help, Exit; Continue is not offered before a stage is cleared.
      assertArrayEquals(new byte[]{3, 7, 5, 2}, banks[0]);
   }
}
