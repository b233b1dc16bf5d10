import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0's soldiers come in waves; a kill lowers the area counter and drops loot; gates lead on. */
public class BattleFightTest {
   @BeforeClass
   public static void startBattle() throws Exception {
      Battle.start(0);
   }

   @Test
   public void killDropsLootThenTheGateLeadsOn() throws Exception {
      Sprite hero = Battle.hero();
      GameMap map = Battle.map();
      int area = hero.vars[58];
      Host.waitFor("a soldier", () -> map.objectLists[5].length > 0);
      int counter = BattleScreen.enemyHealth[area];
      assertTrue("the area has kills to go", counter > 0);
      // One weak soldier, held still in front of the hero; the drop bonus (gems) makes a potion
      // certain.
      Sprite soldier = map.objectLists[5][0];
      hero.vars[43] = 30000;
      // Until the swing lands, the soldier is put back in front of the hero (facing 2 is +x).
      for (int i = 0; i < 20 && BattleScreen.enemyHealth[area] == counter; ++i) {
         soldier.zOrder = 1;
         soldier.vars[5] = 40;
         soldier.setPositionTiles(hero.posX + (hero.facing == 2 ? 20 : -20), hero.posY);
         Host.press(-5);
         Thread.sleep(300);
      }
      Host.waitFor("the kill", () -> BattleScreen.enemyHealth[area] < counter);
      Host.waitFor("a potion", () -> Battle.count(map.objectLists[7], 71) > 0);

      // '1' is the debug key that lowers the counters: the area is taken and its gate opens.
      Host.canvas().keyPressed('1');
      Host.waitFor("the area taken", () -> BattleScreen.enemyHealth[area] == 0);
      Host.canvas().keyReleased('1');
      Host.waitFor("a gate", () -> Battle.count(map.objectLists[7], 2) > 0);
      Sprite gate = null;
      for (Sprite s : map.objectLists[7]) {
         if (s.layer == 2) {
            gate = s;
         }
      }
      // Walk through it in its direction: 0 +y, 1 +x, 2 -y, 3 -x.
      int[] keys = {-2, -4, -1, -3};
      hero.setPositionTiles(gate.posX, gate.posY);
      Battle.hold(keys[gate.animation], 400);
      Host.waitFor("the next area", () -> hero.vars[58] != area);
   }
}
