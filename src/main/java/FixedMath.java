/**
 * Fixed-point helpers with 6 fraction bits: 64 stands for 1.0. Angles are whole degrees shifted
 * left by 6, so 90 degrees is 90 << 6.
 */
public final class FixedMath {
   // sin of 0 to 90 degrees, scaled by 64.
   private static final byte[] SINE = new byte[]{
      0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17,
      18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
      34, 35, 36, 37, 38, 39, 39, 40, 41, 42, 43, 44, 44, 45, 46, 47,
      48, 48, 49, 50, 50, 51, 52, 52, 53, 54, 54, 55, 55, 56, 57, 57,
      58, 58, 58, 59, 59, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63,
      63, 63, 63, 64, 64, 64, 64, 64, 64, 64, 64
   };

   public static final int toInt(int fixed) {
      return fixed >> 6;
   }

   public static final int sin(int angle) {
      int degrees = (angle >> 6) % 360;
      if (degrees < 0) {
         degrees += 360;
      }

      if (degrees <= 90) {
         return SINE[degrees];
      } else if (degrees <= 180) {
         return SINE[180 - degrees];
      } else if (degrees <= 270) {
         return -SINE[degrees - 180];
      } else {
         return -SINE[360 - degrees];
      }
   }

   public static final int cos(int angle) {
      return sin(angle + (90 << 6));
   }

   /**
    * The fixed-point square root of a fixed-point value: sqrt(d * d << 6) is d << 6.
    */
   public static final int sqrt(int value) {
      if (value <= 0) {
         return 0;
      }

      long square = (long)value << 6;
      long root = 0;
      for(long bit = 1L << 40; bit > 0; bit >>= 2) {
         if (square >= root + bit) {
            square -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }
      }

      return (int)root;
   }

   /**
    * The angle of the vector (dx, dy) in degrees shifted left by 6, from -180 to 180 degrees.
    */
   public static final int atan2(int dy, int dx) {
      int ax = dx < 0 ? -dx : dx;
      int ay = dy < 0 ? -dy : dy;
      int degrees = 0;
      // The first angle whose tangent reaches ay / ax.
      while(degrees < 90 && SINE[degrees] * ax < SINE[90 - degrees] * ay) {
         ++degrees;
      }

      if (dx < 0) {
         degrees = 180 - degrees;
      }

      if (dy < 0) {
         degrees = -degrees;
      }

      return degrees << 6;
   }
}
