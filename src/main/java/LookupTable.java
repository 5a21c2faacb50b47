/**
 * Holds a fixed table of nine integers that implementers share.
 */
interface LookupTable {
   static final int[] values = {20, 6, 36, 17, 3, 33, 24, 10, 40};
}
