import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Attributes (StageScreen sub-screen 1): spending, the reset slot, the list tab, the commit. */
public class AttributesTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Host.startNewGame();
   }

   static void openAttributes() throws Exception {
      Host.pressUntil(-5, "the menu", () -> (Boolean) Host.field("menuOpen"));
      Host.press(-2);
      Host.pressUntil(-5, "the attributes", () -> GameCanvas.screenId == 1);
      Host.waitFor("the attribute boxes laid out", () -> (Integer) Host.field("resetButtonY") != 0);
      Host.waitFor("the transition over", () -> GameCanvas.transitionMode == 0);
   }

   @Test
   public void spentPointsShowAndStayAfterLeaving() throws Exception {
      GameCanvas.setStoreShort(3, 1);
      openAttributes();
      Host.press(-5);
      assertEquals(2, Host.field("strength"));
      assertEquals(0, Host.field("freePoints"));
      // Down twice reaches the reset slot, which takes back the point not yet committed.
      Host.press(-2);
      Host.press(-2);
      Host.press(-5);
      assertEquals(1, Host.field("strength"));
      assertEquals(1, Host.field("freePoints"));
      // Vitality, and life with it.
      Host.press(-1);
      Host.press(-5);
      assertEquals(2, Host.field("vitality"));
      assertEquals(320, Host.field("life"));
      // Reset again; then a tap on the vitality box selects it and a second tap spends the
      // point, and life follows as well.
      Host.press(-2);
      Host.press(-5);
      assertEquals(310, Host.field("life"));
      ButtonIcon box = GameCanvas.getSpriteById(12);
      Host.tap(box.left + 2, box.top + 2);
      Host.tap(box.left + 2, box.top + 2);
      assertEquals(2, Host.field("vitality"));
      assertEquals(320, Host.field("life"));
      Host.press(35);
      assertEquals((byte) 1, Host.field("tab"));
      Host.press(42);
      assertEquals((byte) 0, Host.field("tab"));

      Host.pressUntil(-7, "back to the stage select", () -> GameCanvas.screenId == 0);
      assertEquals(0, GameCanvas.getStoreShort(3));
      assertEquals(2, GameCanvas.getStoreShort(5));
      Host.waitFor("the transition over", () -> GameCanvas.transitionMode == 0);
      openAttributes();
      assertEquals(2, Host.field("vitality"));
      assertEquals(320, Host.field("life"));
   }
}
