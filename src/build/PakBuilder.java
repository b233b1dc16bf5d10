import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * The resource build. Each manifest in the source folder lists one resource's entries, one a line:
 * <pre>
 *   png W H RRGGBB [N]   a W x H rectangle filled with one colour (AARRGGBB for alpha), N times
 *   text FILE            the UTF-8 bytes of FILE (one trailing newline dropped)
 *   hex FILE             the bytes of FILE: hex pairs, d:N byte, w:N short, i:N int, '#' comments
 *   empty                a zero-length entry
 * </pre>
 * NAME.pak.txt becomes /NAME.pak, the container GameUtils.loadResourceTable reads: a big-endian
 * short count, then per entry a short length and the bytes, each stored plus (count*2+1) mod 256.
 * NAME.raw.txt becomes /NAME, its entries written one after another with no container.
 * Usage: java PakBuilder.java SOURCE_DIR OUTPUT_DIR
 */
public class PakBuilder {
   public static void main(String[] args) throws IOException {
      File source = new File(args[0]);
      File output = new File(args[1]);
      output.mkdirs();
      File[] manifests = source.listFiles();
      for (File manifest : manifests) {
         String name = manifest.getName();
         if (name.endsWith(".pak.txt")) {
            Files.write(new File(output, name.substring(0, name.length() - 4)).toPath(), pack(readEntries(manifest)));
         } else if (name.endsWith(".raw.txt")) {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (byte[] entry : readEntries(manifest)) {
               raw.write(entry);
            }
            Files.write(new File(output, name.substring(0, name.length() - 8)).toPath(), raw.toByteArray());
         }
      }
   }

   static byte[] pack(List<byte[]> entries) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      int key = (entries.size() * 2 + 1) & 255;
      out.writeShort(entries.size());
      for (byte[] entry : entries) {
         out.writeShort(entry.length);
         for (byte b : entry) {
            out.writeByte((b + key) & 255);
         }
      }
      return bytes.toByteArray();
   }

   static List<byte[]> readEntries(File manifest) throws IOException {
      List<byte[]> entries = new ArrayList<byte[]>();
      File dir = manifest.getParentFile();
      for (String line : Files.readAllLines(manifest.toPath(), StandardCharsets.UTF_8)) {
         int comment = line.indexOf('#');
         String[] words = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
         if (words[0].isEmpty()) {
            continue;
         }
         if (words[0].equals("png")) {
            byte[] png = png(Integer.parseInt(words[1]), Integer.parseInt(words[2]), words[3]);
            int count = words.length > 4 ? Integer.parseInt(words[4]) : 1;
            for (int i = 0; i < count; ++i) {
               entries.add(png);
            }
         } else if (words[0].equals("text")) {
            String text = new String(Files.readAllBytes(new File(dir, words[1]).toPath()), StandardCharsets.UTF_8);
            if (text.endsWith("\n")) {
               text = text.substring(0, text.length() - 1);
            }
            entries.add(text.getBytes(StandardCharsets.UTF_8));
         } else if (words[0].equals("hex")) {
            entries.add(hex(new File(dir, words[1])));
         } else if (words[0].equals("empty")) {
            entries.add(new byte[0]);
         } else {
            throw new IOException("unknown entry kind " + words[0]);
         }
      }
      return entries;
   }

   static byte[] png(int width, int height, String colour) throws IOException {
      int argb = (int) Long.parseLong(colour, 16);
      if (colour.length() <= 6) {
         argb |= 0xFF000000;
      }
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      for (int y = 0; y < height; ++y) {
         for (int x = 0; x < width; ++x) {
            image.setRGB(x, y, argb);
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   static byte[] hex(File file) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
         int comment = line.indexOf('#');
         for (String word : (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+")) {
            if (word.isEmpty()) {
               continue;
            }
            if (word.startsWith("d:")) {
               bytes.write(Integer.parseInt(word.substring(2)));
            } else if (word.startsWith("w:")) {
               int value = Integer.parseInt(word.substring(2));
               bytes.write(value >> 8);
               bytes.write(value);
            } else if (word.startsWith("i:")) {
               int value = Integer.parseInt(word.substring(2));
               bytes.write(value >> 24);
               bytes.write(value >> 16);
               bytes.write(value >> 8);
               bytes.write(value);
            } else {
               for (int i = 0; i < word.length(); i += 2) {
                  bytes.write(Integer.parseInt(word.substring(i, i + 2), 16));
               }
            }
         }
      }
      return bytes.toByteArray();
   }
}
