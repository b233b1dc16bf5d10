import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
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
      // A soldier chasing in AI state 7 keeps it for 3 to 9 frames, its row's timeout pair.
      Sprite chaser = map.objectLists[5][0];
      Method setAiState = SkillTable.class.getDeclaredMethod("setAiState", Sprite.class, byte.class, short.class);
      setAiState.setAccessible(true);
      setAiState.invoke(Host.field("cameraMap"), chaser, (byte) 7, (short) 0);
      assertTrue("state 7 frames: " + chaser.timer, chaser.timer <= 9);
      int counter = BattleScreen.enemyHealth[area];
      assertTrue("the area has kills to go", counter > 0);
      // One weak soldier, held still in front of the hero; the drop bonus (gems) makes a potion
      // certain.
      Sprite soldier = map.objectLists[5][0];
      hero.vars[43] = 30000;
      // Until the swing lands, the soldier is put back in front of the hero (facing 2 is +x).
      for (int i = 0; i < 20 && BattleScreen.enemyHealth[area] == counter; ++i) {
         soldier.hp = 1;
         soldier.vars[5] = 40;
         soldier.setPosition(hero.posX + (hero.facing == 2 ? 20 : -20), hero.posY);
         Host.press(-5);
         Thread.sleep(300);
      }
      Host.waitFor("the kill", () -> BattleScreen.enemyHealth[area] < counter);
      Host.waitFor("a potion", () -> Battle.count(map.objectLists[7], 71) > 0);
      // The drop bonus applies to that drop alone: the soldiers' weights stay as written.
      short[][] weights = (short[][]) Host.get(SkillTable.class, "DROP_WEIGHTS");
      assertArrayEquals(new short[]{5, 1, 0, 1}, weights[0]);

      // '1' is the debug key that lowers the counters: the area is taken and its gate opens.
      Host.canvas().keyPressed('1');
      Host.waitFor("the area taken", () -> BattleScreen.enemyHealth[area] == 0);
      Host.canvas().keyReleased('1');
      Host.waitFor("a gate", () -> Battle.count(map.objectLists[7], 2) > 0);
      Sprite gate = null;
      for (Sprite s : map.objectLists[7]) {
         if (s.typeId == 2) {
            gate = s;
         }
      }
      // Walk through it in its direction: 0 +y, 1 +x, 2 -y, 3 -x.
      int[] keys = {-2, -4, -1, -3};
      hero.setPosition(gate.posX, gate.posY);
      Battle.hold(keys[gate.animation], 400);
      Host.waitFor("the next area", () -> hero.vars[58] != area);
   }
}
