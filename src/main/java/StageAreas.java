/**
 * The areas of each battle stage, indexed [stage][area], each {left, top, width, height} in
 * 16-pixel tiles. The last area of a stage is its exit room. Every area is 24 x 20 tiles, as tall
 * as the screen, and the areas are stacked in the level map 22 rows apart; each holds four doors
 * (see the level files).
 */
public final class StageAreas {
   private static final byte[][] THREE = {{0, 0, 24, 20}, {0, 22, 24, 20}, {0, 44, 24, 20}};
   private static final byte[][] FOUR = {{0, 0, 24, 20}, {0, 22, 24, 20}, {0, 44, 24, 20}, {0, 66, 24, 20}};

   // Stages 4 to 19 reuse the layout of level 0; the last row is a margin for ++stage.
   public static byte[][][] positions = new byte[][][]{
      THREE, FOUR, FOUR, FOUR,
      THREE, THREE, THREE, THREE, THREE, THREE, THREE, THREE,
      THREE, THREE, THREE, THREE, THREE, THREE, THREE, THREE,
      THREE
   };
}
