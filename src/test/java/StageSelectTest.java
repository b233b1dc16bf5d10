import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage select (StageScreen sub-screen 0): chapters, entries, the goal box, locks and Start. */
public class StageSelectTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Host.startNewGame();
   }

   @Test
   public void movesThroughChaptersAndEntriesAndStartsAnUnlockedMission() throws Exception {
      // Progress 2: columns 0 and 1 of chapter 0 can be started. Sub-screen 0 reads it on entry.
      GameCanvas.setStoreByte(1, 2);
      GameCanvas.queueScreen(0);
      Host.waitFor("progress 2 read", () -> (Integer) Host.field("progress") == 2);
      String mainGoal = (String) Host.field("missionGoal");
      Host.press(35);
      Host.waitFor("'#' to the next chapter", () -> (Integer) Host.field("chapter") == 1);
      Sprite arrow = (Sprite) Host.field("rightArrow");
      Host.canvas().pointerPressed(arrow.posX + arrow.getBoundLeft() + 2, arrow.posY);
      Host.canvas().pointerReleased(arrow.posX + arrow.getBoundLeft() + 2, arrow.posY);
      Host.waitFor("a tap on the arrow to the next chapter", () -> (Integer) Host.field("chapter") == 2);
      Host.press(-3);
      Host.waitFor("left from column 0 to the previous chapter", () -> (Integer) Host.field("chapter") == 1);
      // Entering again reads the chapter from store byte 0 (stage 0 of chapter 0).
      GameCanvas.queueScreen(0);
      Host.waitFor("the stored chapter read", () -> (Integer) Host.field("chapter") == 0);

      // Column 2 (stage 2) is locked: fire opens nothing.
      Host.press(-4);
      Host.press(-4);
      Host.press(-5);
      Thread.sleep(300);
      assertEquals(2, Host.field("stage"));
      assertFalse((Boolean) Host.field("menuOpen"));

      // Column 1, its mission 1: the box shows that mission's goal and reward.
      Host.press(-3);
      Host.press(-2);
      String goal = (String) Host.field("missionGoal");
      assertNotEquals(mainGoal, goal);
      assertTrue(goal, goal.contains("Defeat 20"));
      assertTrue(((String) Host.field("missionReward")).endsWith(" 100"));

      Host.press(-5);
      assertArrayEquals(new byte[]{0, 1, 2, 5}, (byte[]) Host.field("menuItems"));
      Host.press(-5);
      Host.waitFor("the battle requested", 
            () -> (Integer) Host.get(GameCanvas.class, "nextScreen") == 6 || Host.screen() instanceof BattleScreen);
      Host.reloadStore(1);
      assertEquals(1, GameCanvas.getStoreByte(0));
      assertEquals(1, GameCanvas.getStoreByte(2));
   }
}
