/**
 * Precomputed scaled position, fade and alpha of a spark.
 */
final class Spark {
    public int x;
    public int y;
    public int fade;
    public int alpha;

    public Spark(int dx, int dy, int radius, int scale) {
        int distance = GameAssets.vectorLength(GameAssets.newVector(dx, dy));
        x = (int)((long)dx * (long)scale + 8192L >> 14);
        y = (int)((long)dy * (long)scale + 8192L >> 14);
        if (distance >= radius) {
            alpha = 0;
            fade = 0;
        }
        else {
            // distance - radius is negative, and masking with 16383 maps the last 16384 units
            // before radius onto a falling ramp. A distance of radius - 8192 gives 255 - 128 =
            // 127.
            if (distance > radius - 16384)
                alpha = 255 - ((distance - radius & 16383) >> 6);
            else
                alpha = 255;
            // Alpha is kept in the top byte.
            alpha <<= 24;
            int scaledDistance = (int)((long)distance * (long)scale + 8192L >> 14);
            // The argument is ONE minus the squared scaled distance, both in 14-bit fixed point.
            fade = GameAssets.fixedSqrt(16384 - (int)((long)scaledDistance * (long)scaledDistance + 8192L >> 14));
        }
    }
}
