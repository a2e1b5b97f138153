/**
 * 16.16 fixed point on ints: 65536 is 1. Products and quotients go through long so that the
 * squares of distances and speeds do not overflow on the way.
 */
final class FixedMath {
   private FixedMath() {
   }

   static int mul(int a, int b) {
      return (int)((long)a * b >> 16);
   }

   static int div(int a, int b) {
      return (int)(((long)a << 16) / b);
   }

   /**
    * The square root of a 16.16 value, as a 16.16 value: the integer root of a << 16.
    */
   static int sqrt(int a) {
      if (a <= 0) {
         return 0;
      }

      long value = (long)a << 16;
      long root = (long)Math.sqrt(value);
      while(root * root > value) {
         --root;
      }

      while((root + 1L) * (root + 1L) <= value) {
         ++root;
      }

      return (int)root;
   }
}
