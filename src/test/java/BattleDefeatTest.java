import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A knocked-out hero gets the failure panel; the select key leaves without saving. */
public class BattleDefeatTest {
   @BeforeClass
   public static void startBattle() throws Exception {
      Battle.start(0);
   }

   @Test
   public void defeatLeavesWithoutSaving() throws Exception {
      Sprite hero = Battle.hero();
      GameMap map = Battle.map();
      int money = GameCanvas.getStoreInt(0);
      Host.waitFor("a soldier", () -> map.objectLists[5].length > 0);
      // Gold won in the battle, which a defeat must not add to the saved money.
      hero.vars[51] = 500;
      // Until the AI swings, the soldier is put back behind the hero on each try.
      for (int i = 0; i < 60 && GameCanvas.screenId != 7; ++i) {
         // A soldier behind the hero's back swings at him on his last point of life.
         hero.hp = 1;
         Sprite soldier = map.objectLists[5][0];
         soldier.setPosition(hero.posX - 20, hero.posY);
         soldier.vars[0] = 10;
         soldier.vars[1] = 0;
         Thread.sleep(500);
      }
      Host.waitFor("the failure panel", () -> GameCanvas.screenId == 7);
      int[] panel = (int[]) Host.field("statsDisplay");
      Host.waitFor("the panel open", () -> panel[0] == 2);
      Host.press(-5);
      Host.waitFor("the stage select", () -> (Integer) Host.get(GameCanvas.class, "nextScreen") == 10
            || Host.screen() instanceof StageScreen);
      assertEquals(1, GameCanvas.getStoreByte(1));
      assertEquals(money, GameCanvas.getStoreInt(0));
   }
}
