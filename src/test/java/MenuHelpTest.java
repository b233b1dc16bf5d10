/*
 * Opens Help from the main menu and checks the help text block: its private lines, totalHeight and
 * scrollOffset are read by reflection, and the text is scrolled by keys and a drag and then left
 * with RSK. Host.toMainMenu runs once before the test, and the two down presses are expected to
 * land on Help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help in the main menu: the help text full screen, scrolled by keys and a drag, left by RSK. */
public class MenuHelpTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Host.toMainMenu();
   }

   // A private field of the text block.
   static Object field(TextBlock text, String name) throws Exception {
      java.lang.reflect.Field field = TextBlock.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(text);
   }

   static int offset(TextBlock text) throws Exception {
      return ((Integer) field(text, "scrollOffset")).intValue();
   }

   @Test
   public void helpScrollsAndGoesBack() throws Exception {
      Host.press(-2);
      Host.press(-2); // down to Help
      Host.pressUntil(-5, "the help text", () -> GameCanvas.state == 1);
      // Waiting for the transition to end makes activeLabel the help text.
      Host.waitFor("the transition", () -> GameCanvas.transitionMode == 0);
      TextBlock text = (TextBlock) Host.get(GameCanvas.class, "activeLabel");
      String[] lines = (String[]) field(text, "lines");
      assertEquals("How to play", lines[0]);
      // The text must be taller than the view, or the keys and drag below would leave the offset
      // unchanged.
      assertTrue("longer than the view", ((Integer) field(text, "totalHeight")).intValue() > text.viewHeight);
      Host.press(-2);
      int down = offset(text);
      assertTrue(down > 0);
      Host.press(-1);
      assertEquals(0, offset(text));
      Host.canvas().pointerPressed(100, 200);
      // Each pause gives the game time to handle the pointer event.
      Thread.sleep(150);
      Host.canvas().pointerDragged(100, 120);
      Thread.sleep(150);
      Host.canvas().pointerReleased(100, 120);
      Thread.sleep(150);
      // The drag starts at y 200 and ends at y 120, so the offset moves from 0 to 200 - 120 = 80.
      assertEquals(80, offset(text)); // dragged up by 80 px
      Host.press(-7);
      Host.waitFor("the menu again", () -> GameCanvas.state == 0);
   }
}
