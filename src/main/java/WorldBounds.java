/**
 * Defines world limits as integers scaled by 16384: an x edge of 266, two y constants of -400 with
 * equal values, and a height of 150. MAX_X and MIN_Y are aliases of the first two.
 */
interface WorldBounds {
   int EDGE_X = initEdgeX();
   int EDGE_Y = initEdgeY();
   int MAX_X = WorldBounds.EDGE_X;
   int MIN_Y = WorldBounds.EDGE_Y;
   int NEG_EDGE_Y = initNegEdgeY();
   int HEIGHT = initHeight();

   static int initEdgeX() {
      return 266 << 14;
   }

   static int initEdgeY() {
      return -400 << 14;
   }

   static int initNegEdgeY() {
      return -(400 << 14);
   }

   static int initHeight() {
      int[][] positions = {{1451069, -1353051, -1754626}, {7173632, -1292635, -1754626}, {1206333, -6621614, -1754626},
            {7590912, -6646701, -1754626}, {1541181, -11834880, -1754626}, {7256576, -11769344, -1754626}};
      int[][] offsets = {{-6437, 0, 6358}, {-6437, 0, -6679}, {-6437, 0, 3763}, {-6437, 0, -3860}, {-6437, 0, 1502},
            {-6437, 0, -1834}};
      return 150 << 14;
   }
}
