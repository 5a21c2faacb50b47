/**
 * Static layout data with shared, mutable values: label ids, button rectangles and an enabled
 * flag.
 */
public final class LayoutConfig {
   /**
    * Four entries, matching the row count of buttonRects.
    */
   public static final int[] labelIds = new int[]{552, 553, 552, 553};
   // x, y, width, height, color
   public static final int[][] buttonRects = new int[][]{{32, 270, 21, 10, 16763904}, {63, 270, 21, 10, 16763904}, {150, 270, 21, 10, 16763904}, {181, 270, 21, 10, 16763904}};
   public static boolean enabled = true;
}
