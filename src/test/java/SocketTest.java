import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

/** Gem sockets (StageScreen sub-screen 2): punching a socket, socketing a gem, the refusals. */
public class SocketTest {
   @BeforeClass
   public static void startGame() throws Exception {
      Host.startNewGame();
   }

   static Set<String> refusals = new HashSet<String>();

   // Fire opens the dialog; it must offer no confirm. RSK closes it.
   static void refused() throws Exception {
      Host.press(-5);
      Host.waitFor("the dialog text", () -> Host.field("textBlock") != null);
      assertNull(GameCanvas.getSpriteById(16));
      refusals.add((String) Host.field("dialogText"));
      Host.press(-7);
   }

   static void confirmed() throws Exception {
      Host.press(-5);
      assertNotNull(GameCanvas.getSpriteById(16));
      Host.press(-5);
   }

   @Test
   public void punchesASocketAndSocketsAGem() throws Exception {
      Host.pressUntil(-5, "the menu", () -> (Boolean) Host.field("menuOpen"));
      Host.press(-2);
      Host.press(-2);
      Host.pressUntil(-5, "the sockets", () -> GameCanvas.screenId == 2);
      Host.waitFor("the gem grid", () -> ((GameMap) Host.field("map")).objectLists[3].length == 15);
      Host.waitFor("the transition over", () -> GameCanvas.transitionMode == 0);
      // The five rows of nine slots are spaced as the gem panel below them counts them.
      Sprite[] slots = ((GameMap) Host.field("map")).objectLists[0];
      int pitch = ((Integer) Host.field("gemPanelY") - (Integer) Host.field("listTop")) / 5;
      assertEquals(pitch, slots[9].posY - slots[0].posY);
      assertEquals(4 * pitch, slots[36].posY - slots[0].posY);

      // Socket 1 of the head row is hole 2: level 10 and 1000 gold.
      Host.press(-4);
      refused();
      GameCanvas.setStoreShort(0, 10);
      GameCanvas.setStoreInt(0, 600);
      refused();
      GameCanvas.setStoreInt(0, 50000);
      confirmed();
      assertEquals(1, GameCanvas.getStoreByte(4));
      assertEquals(49000, GameCanvas.getStoreInt(0));

      // Fire on the open socket moves to the gems. Gem 0 has no stock, gem 1 doesn't fit the head
      // row, gem 4 does.
      Host.press(-5);
      assertEquals((byte) 0, ((Sprite) Host.field("cursor")).slot);
      GameCanvas.setStoreShort(8, 0);
      refused();
      Host.press(-4);
      refused();
      assertEquals(4, refusals.size());
      Host.press(-4);
      Host.press(-4);
      Host.press(-4);
      confirmed();
      assertEquals(6, GameCanvas.getStoreByte(4));
      assertEquals(1, GameCanvas.getStoreShort(12));

      Host.reloadStore(1);
      assertEquals(6, GameCanvas.getStoreByte(4));
      assertEquals(1, GameCanvas.getStoreShort(12));
      assertEquals(49000, GameCanvas.getStoreInt(0));

      // RSK leaves the sockets, then the stage select for the main menu's cover.
      Host.pressUntil(-7, "back to the stage select", () -> GameCanvas.screenId == 0);
      Host.pressUntil(-7, "the cover", () -> Host.screen() instanceof CoverScreen);
   }
}
