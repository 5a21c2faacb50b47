/**
 * Exposes one integer constant equal to 1, set through a static method.
 */
interface UnitConstants {
   int one = initOne();

   static int initOne() {
      return 1;
   }
}
