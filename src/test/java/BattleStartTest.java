import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0 starts from the level data; the hero walks, swings and spends a health coin. */
public class BattleStartTest {
   @BeforeClass
   public static void startBattle() throws Exception {
      Battle.start(0);
   }

   @Test
   public void heroWalksSwingsAndHeals() throws Exception {
      Sprite hero = Battle.hero();
      int x = hero.posX;
      Battle.hold(-4, 600);
      assertTrue("the hero walked right", hero.posX > x);
      Host.canvas().keyPressed(-5);
      Host.waitFor("the attack action", () -> hero.animation == 3);
      Host.canvas().keyReleased(-5);
      // Hurt, a '*' spends one of the two health coins of a new game.
      hero.hp = 100;
      Host.press('*');
      Host.waitFor("the heal", () -> hero.hp > 100);
      assertEquals(1, ((Short) Host.field("healCoin")).intValue());
   }
}
