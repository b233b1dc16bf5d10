import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/** Settings in the main menu: the volume item steps the level, applies it and saves store 0. */
public class MenuSettingsTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Host.toMainMenu();
   }

   static byte bank() {
      return ((Byte) Host.get(GameCanvas.class, "menuBank")).byteValue();
   }

   @Test
   public void volumeStepsAndSurvivesARestart() throws Exception {
      assertEquals(2, GameCanvas.getByteValue(0));
      Host.press(-2); // down to Settings
      Host.pressUntil(-5, "the settings bank", () -> bank() == 1);
      Host.waitFor("the settings bank open", () -> GameCanvas.state == 0);
      Host.press(-5); // the volume item: level 2 -> 3
      assertEquals(3, GameCanvas.getByteValue(0));
      assertEquals(100, ((Integer) Host.get(Sound.class, "volume")).intValue());
      assertEquals(11, ((byte[][]) Host.get(GameCanvas.class, "menuItems"))[1][0]);
      GameCanvas.setStringValue(0, 1, "ABC"); // a name on the score table, saved along
      Host.press(-7); // closing the bank saves store 0
      Host.waitFor("the top bank", () -> bank() == 0);
      // A restart reads store 0 back through loadStore.
      GameCanvas.setByteValue(0, 0);
      GameCanvas.setStringValue(0, 1, "");
      Method load = GameCanvas.class.getDeclaredMethod("loadStore", int.class);
      load.setAccessible(true);
      assertEquals(Boolean.TRUE, load.invoke(null, 0));
      assertEquals(3, GameCanvas.getByteValue(0));
      assertEquals("ABC", GameCanvas.getStringValue(0, 1));
   }
}
