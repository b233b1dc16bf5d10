/**
 * The areas of each battle stage, indexed [stage][area], each {left, top, width, height} in
 * 16-pixel tiles. The last area of a stage is its exit room.
 */
public final class StageAreas {
   public static byte[][][] positions = new byte[][][]{
      {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}},
      {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}},
      {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}},
      {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}},
      {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}}, {{0, 0, 15, 12}},
      {{0, 0, 15, 12}}
   };
}
