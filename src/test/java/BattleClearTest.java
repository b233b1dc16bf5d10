import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Breaking the exit room's prop clears stage 0: the stats panel, then the exit saves the progress and the gold. */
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
      // The gold and the exp of this battle.
      hero.vars[51] = 500;
      hero.vars[45] = 30;
      // The exit room's prop, worn down to its last hit, in front of the hero in the middle of
      // the area.
      hero.setPosition(190, hero.posY);
      Sprite prop = map.sprites[65].copy();
      prop.hp = 10;
      map.addSprite(prop.listIndex, prop);
      // Until the swing lands, the prop is put back in front of the hero (facing 2 is +x).
      for (int i = 0; i < 20 && GameCanvas.screenId != 6; ++i) {
         prop.setPosition(hero.posX + (hero.facing == 2 ? 20 : -20), hero.posY);
         Host.press(-5);
         Thread.sleep(300);
      }
      Host.waitFor("the stage cleared", () -> GameCanvas.screenId == 6);
      assertEquals("the prop broken", 1, prop.animation);
      int[] panel = (int[]) Host.field("statsDisplay");
      Host.waitFor("the exit button", () -> panel[0] == 3);
      Host.press(-6);
      Host.waitFor("the save", () -> GameCanvas.getStoreByte(1) == 2);
      assertEquals(money + hero.vars[51], GameCanvas.getStoreInt(0));
      assertEquals(hero.vars[55], GameCanvas.getStoreInt(2));
      assertEquals(hero.vars[45], GameCanvas.getStoreShort(1));
   }
}
