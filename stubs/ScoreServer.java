import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the game's online score server, which can't be had here. It serves
 * /gs/gamescore.php over HTTP on this machine: each request's query (ud = name, pn = score, and
 * the other fields as sent) is appended as one line to the records file, and the reply is the
 * '#'-separated key=value text HighScoreScreen.parseScoreReply reads, computed from those records:
 * bg = the best five as rank,name,score rows joined by ';', ui = this submission's rank, st = a
 * message. Run: java stubs/ScoreServer.java [PORT [RECORDS_FILE]] (defaults 8008,
 * target/scores.txt).
 */
public class ScoreServer {
   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8008;
      File records = new File(args.length > 1 ? args[1] : "target/scores.txt");
      records.getAbsoluteFile().getParentFile().mkdirs();
      records.createNewFile();
      HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
      server.createContext("/gs/gamescore.php", exchange -> answer(exchange, records));
      server.start();
      System.out.println("score server stand-in on port " + port + ", records in " + records);
   }

   static synchronized void answer(HttpExchange exchange, File records) throws IOException {
      String query = exchange.getRequestURI().getRawQuery();
      Files.write(records.toPath(), ((query == null ? "" : query) + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.APPEND);
      List<String[]> board = new ArrayList<>();
      for (String line : Files.readAllLines(records.toPath(), StandardCharsets.UTF_8)) {
         board.add(new String[]{field(line, "ud"), field(line, "pn")});
      }
      String[] own = board.get(board.size() - 1);
      // Best score first; equal scores keep the order they came in.
      board.sort((a, b) -> Long.compare(score(b[1]), score(a[1])));
      StringBuilder rows = new StringBuilder();
      for (int i = 0; i < board.size() && i < 5; ++i) {
         String name = board.get(i)[0].isEmpty() ? "-" : board.get(i)[0];
         rows.append(i == 0 ? "" : ";").append(rank(board, board.get(i)[1])).append(',').append(name)
               .append(',').append(score(board.get(i)[1]));
      }
      int rank = rank(board, own[1]);
      String reply = "bg=" + rows + "#ui=" + rank + "#st=Score " + score(own[1]) + " ranks " + rank + " of "
            + board.size() + ".";
      byte[] body = reply.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }

   // 1 + the number of records with a higher score.
   static int rank(List<String[]> board, String scoreText) {
      int rank = 1;
      for (String[] row : board) {
         if (score(row[1]) > score(scoreText)) {
            ++rank;
         }
      }
      return rank;
   }

   static long score(String text) {
      try {
         return Long.parseLong(text);
      } catch (NumberFormatException e) {
         return 0;
      }
   }

   static String field(String query, String key) {
      for (String pair : query.split("&")) {
         if (pair.startsWith(key + "=")) {
            return pair.substring(key.length() + 1);
         }
      }
      return "";
   }
}
