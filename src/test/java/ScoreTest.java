import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Exit opens the score table; a submission first meets no server, then one that answers 404 (retry,
 * then the failure screen each time), then reaches the stand-in stubs/ScoreServer.java: the board,
 * the server's message, and quit.
 */
public class ScoreTest {
   static int port;
   static File records;
   static Process server;

   @BeforeClass
   public static void startGame() throws Exception {
      try (ServerSocket free = new ServerSocket(0)) {
         port = free.getLocalPort();
      }
      File jad = File.createTempFile("scores", ".jad");
      records = File.createTempFile("scores", ".txt");
      Files.write(jad.toPath(), ("Score-Server-0: http://localhost:" + port + "\nScore-Server-1: http://localhost:"
            + port + "\n").getBytes());
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--device",
            "org/microemu/device/default/device240x320.xml", "GameMIDlet", "--propertiesjad", jad.getPath()});
      Host.waitFor("the game canvas", () -> Host.canvas() != null);
   }

   @AfterClass
   public static void stopServer() {
      if (server != null) {
         server.destroy();
      }
   }

   @Test
   public void exitShowsTableThenSubmits() throws Exception {
      Host.pressUntil(-5, "the cover", () -> Host.screen() instanceof CoverScreen);
      Host.waitFor("the loading bar full", () -> GameUtils.state == 100 && !GameCanvas.loading);
      Host.pressUntil(-5, "the main menu", () -> GameCanvas.screenId == 1);
      Host.pressUntil(-1, "Exit selected", () -> (Byte) Host.get(GameCanvas.class, "menuCursor") == 3);
      Host.pressUntil(-5, "the score table", () -> Host.screen() instanceof HighScoreScreen && !GameCanvas.loading);
      assertEquals(1, GameCanvas.screenId);

      // No server listens yet: the waiting label through the retry pause, the retry on the other
      // host (server byte 1 -> 0), then the failure screen; its right soft key goes back.
      Host.pressUntil(-6, "the submission", () -> GameCanvas.screenId != 1);
      Host.waitFor("the retry pause", () -> GameCanvas.screenId == 3);
      Host.waitFor("the failure screen", () -> GameCanvas.screenId == 8);
      assertEquals(0, GameCanvas.getByteValue(3));
      Host.pressUntil(-7, "the table again", () -> GameCanvas.screenId == 1);

      // A server that answers 404 fails the same way, on both hosts.
      HttpServer notFound = HttpServer.create(new InetSocketAddress(port), 0);
      notFound.createContext("/", exchange -> {
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
      });
      notFound.start();
      Host.pressUntil(-6, "the second submission", () -> GameCanvas.screenId != 1);
      Host.waitFor("the retry pause after a 404", () -> GameCanvas.screenId == 3);
      Host.waitFor("the failure screen after a 404", () -> GameCanvas.screenId == 8);
      notFound.stop(0);
      Host.pressUntil(-7, "the table once more", () -> GameCanvas.screenId == 1);

      // Two earlier submissions are on record, so this one ranks third.
      Files.write(records.toPath(), "ud=ABC&pn=500\nud=XYZ&pn=300\n".getBytes());
      server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/ScoreServer.java", String.valueOf(port), records.getPath()).inheritIO().start();
      Host.waitFor("the stand-in", () -> {
         try (Socket socket = new Socket("localhost", port)) {
            return true;
         } catch (java.io.IOException e) {
            return false;
         }
      });
      Host.pressUntil(-6, "the board", () -> GameCanvas.screenId == 6);
      List<String> lines = Files.readAllLines(records.toPath());
      assertEquals(3, lines.size());
      // No row is selected, so the name is empty and the score 1; en is hex(nonce ^ 1), the nonce
      // being the digits at the key's odd places.
      String query = lines.get(2);
      assertTrue(query, query.startsWith("v=21&cd=YOUR_CD_ID&pd=YOUR_PD_ID&ud=&pn=1&ts=&en="));
      String key = query.replaceAll(".*&k=([^&]*).*", "$1");
      String nonce = key.substring(1).replaceAll("(.).", "$1");
      assertEquals(Integer.toHexString(Integer.parseInt(nonce) ^ 1), query.replaceAll(".*&en=([^&]*).*", "$1"));

      // The board's rows are kept by their index (row 0's slots then take the rank and the
      // message), and the rank is stored 0-based.
      assertEquals("XYZ", GameCanvas.getStringValue(0, 1));
      assertEquals(300, GameCanvas.getIntValue(0, 1));
      assertEquals(2, GameCanvas.getIntValue(0, 0));

      Host.pressUntil(-7, "the server's message", () -> GameCanvas.screenId == 7);
      assertEquals("Score 1 ranks 3 of 3.", GameCanvas.getStringValue(0, 0));
      Host.pressUntil(-7, "the end of the program", () -> (Boolean) Host.get(GameCanvas.class, "finished"));
   }
}
