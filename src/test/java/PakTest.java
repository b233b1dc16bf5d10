import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

/** The .pak files that the resource build wrote, read back through GameUtils in the host. */
public class PakTest {
   public static class Probe extends MIDlet {
      protected void startApp() {
         GameUtils.midlet = this;
      }

      protected void pauseApp() {
      }

      protected void destroyApp(boolean unconditional) {
      }
   }

   @BeforeClass
   public static void startHost() throws Exception {
      Host.start("PakTest$Probe");
      Host.waitFor("the probe MIDlet", () -> GameUtils.midlet != null);
   }

   @Test
   public void tableHoldsImagesTextAndBinaryEntries() {
      byte[][] table = GameUtils.loadResourceTable("/logo.pak");
      assertEquals(4, table.length);
      Image frame = GameUtils.loadImage(1);
      assertEquals(120, frame.getWidth());
      assertEquals(60, frame.getHeight());
      assertEquals("Iron Spear Saga", GameUtils.decodeModifiedUtf8(GameUtils.getResource(2)));
      assertArrayEquals(new byte[]{-1, -1, -1, 0, 0, 0}, GameUtils.getResource(3));
   }

   @Test
   public void singleEntryReadMatchesItsSource() throws Exception {
      String source = new String(Files.readAllBytes(Paths.get("src/main/paks/menu/help.txt")), StandardCharsets.UTF_8).trim();
      byte[] entry = GameUtils.readResourceEntry("/menu.pak", 22);
      assertEquals(source, GameUtils.decodeModifiedUtf8(entry));
      assertEquals(source.split("\n").length, GameUtils.splitBytesToLines(entry, '\n').length);
      assertNull(GameUtils.readResourceEntry("/menu.pak", 23));
   }
}
