import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The general's fall clears stage 0: the stats panel, then the exit saves the progress and the gold. */
public class BattleClearTest {
   @BeforeClass
   public static void startBattle() throws Exception {
      Battle.start(0);
   }

   @Test
   public void clearSavesProgressAndAddsTheGold() throws Exception {
      Sprite hero = Battle.hero();
      GameMap map = Battle.map();
      int money = GameCanvas.getStoreInt(0);
      assertEquals(1, GameCanvas.getStoreByte(1));
      // The exit room's general, worn down, in front of the hero in the middle of the area.
      hero.setPositionTiles(190, hero.posY);
      Sprite general = map.sprites[43].copy();
      general.vars[13] = 2400;
      general.slot = -1;
      map.addSprite(general.flagsHigh, general);
      // Until the swing lands, the general is put back in front of the hero (facing 2 is +x).
      for (int i = 0; i < 20 && GameCanvas.screenId != 6; ++i) {
         general.zOrder = 1;
         general.vars[5] = 40;
         general.setPositionTiles(hero.posX + (hero.facing == 2 ? 20 : -20), hero.posY);
         Host.press(-5);
         Thread.sleep(300);
      }
      Host.waitFor("the stage cleared", () -> GameCanvas.screenId == 6);
      // The general always drops gold; the hero picks it up while the panel counts.
      Host.waitFor("the gold", () -> Battle.count(map.objectLists[7], 72) > 0);
      Sprite gold = null;
      for (Sprite s : map.objectLists[7]) {
         if (s.layer == 72) {
            gold = s;
         }
      }
      Thread.sleep(1500);
      hero.setPositionTiles(gold.posX, gold.posY);
      Host.waitFor("the gold picked up", () -> hero.vars[51] > 0);
      int[] panel = (int[]) Host.field("statsDisplay");
      Host.waitFor("the exit button", () -> panel[0] == 3);
      // Kills this stage: the general, and whatever the auto-strike cleared.
      assertTrue(panel[11] >= 1);
      Host.press(-6);
      Host.waitFor("the save", () -> GameCanvas.getStoreByte(1) == 2);
      assertEquals(money + hero.vars[51], GameCanvas.getStoreInt(0));
      assertEquals(hero.vars[55], GameCanvas.getStoreInt(2));
      assertEquals(hero.vars[45], GameCanvas.getStoreShort(1));
      assertTrue(GameCanvas.getStoreShort(1) > 0);
   }
}
