import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/** On stage 3 the general is the boss: its portrait and bar are drawn, and its fall clears the stage. */
public class BattleBossTest {
   @BeforeClass
   public static void startBattle() throws Exception {
      Battle.start(3);
   }

   @Test
   public void theGeneralIsTheBossAndItsFallClearsTheStage() throws Exception {
      Sprite hero = Battle.hero();
      assertNotNull(Host.field("bossPortrait"));
      // The exit room's general, spawned beside the hero as it is when its entry comes into view.
      hero.setPosition(190, hero.posY);
      Method spawn = BattleScreen.class.getDeclaredMethod("spawnObjects", short[][].class, boolean.class);
      spawn.setAccessible(true);
      spawn.invoke(Host.screen(), new short[][]{{43, (short) (hero.posX / 16 + 1), (short) (hero.posY / 16), 0, 0}}, false);
      Sprite general = (Sprite) Host.field("boss");
      assertEquals(43, general.typeId);
      // Unhit and out of reach, its armour gauge rests at 0 instead of draining below. The battle
      // stands still while a talk shows, so one that comes into view is paged through first.
      Thread.sleep(500);
      Host.pressUntil(-5, "play", () -> GameCanvas.screenId == 1);
      general.setPosition(hero.posX + 100, hero.posY);
      general.vars[19] = 0;
      int frame = GameUtils.frame;
      Host.waitFor("15 frames", () -> GameUtils.frame > frame + 15);
      assertTrue("gauge " + general.vars[19], general.vars[19] >= 0);
      // Worn down and put back in front of the hero (facing 2 is +x) until the swing lands.
      for (int i = 0; i < 20 && GameCanvas.screenId != 6; ++i) {
         general.hp = 1;
         general.vars[5] = 40;
         general.setPosition(hero.posX + (hero.facing == 2 ? 20 : -20), hero.posY);
         Host.press(-5);
         Thread.sleep(300);
      }
      Host.waitFor("the stage cleared", () -> GameCanvas.screenId == 6);
   }
}
