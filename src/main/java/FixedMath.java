/**
 * Fixed-point math helpers using 14 fractional bits.  Angles are expressed
 * in FULL_TURN units per turn; vectors are two-element int arrays.
 */
final class FixedMath {
    static final int SHIFT = 14;                                   // 2^(-SHIFT) resolution
    private static int fullTurnBase = 1 << SHIFT;                          // complete turn in fixed-point format
    static final int FULL_TURN = fullTurnBase;                   // 2^SHIFT units
    static final int HALF_TURN = fullTurnBase >> 1;              // half turn
    static final int QUARTER_TURN = fullTurnBase >> 2;           // quarter turn
    public static final int PRECISION = 14;                      // fractional bits of fixed-point values
    public static final int ONE = 1 << PRECISION;                // 1.0 in fixed point
    public static final int ONE_PERCENT = (1 << PRECISION) / 100; // 0.01 in fixed point

    public FixedMath() {
    }

    /**
     * Subtraction binds before the shift, so the table index is (QUARTER_TURN - angle) >> 6. Angle
     * 0 gives 64, a quarter of the 256 steps, and angle 4096 gives 0.
     */
    public static int lookupAngle(int angle) {
        // The program's sine table has 256 steps per turn, so the angle drops SHIFT - 8 bits.
        return GameAssets.sinLookup(QUARTER_TURN - angle >> SHIFT - 8);
    }

    public static int angleBetween(int dx, int dy) {
        // The program's arc tangent takes the y component first and returns 256 steps per turn;
        // SHIFT - 8 more bits give FULL_TURN units, so lookupAngle of the result follows dx.
        return GameAssets.atan2Fixed(dy, dx) << SHIFT - 8;
    }

    /**
     * Adds or subtracts FULL_TURN until the angle lies within plus or minus HALF_TURN, so 20000
     * becomes 3616. Exactly plus or minus 8192 is kept as is.
     */
    private static int normalize(int angle) {
        while ((angle < 0 ? -angle : angle) > HALF_TURN)
            angle += -1 * (angle < 0 ? -1 : 1) * FULL_TURN;
        return angle;
    }

    /**
     * Moves a fifth of the way from from toward to along the shorter arc. For example, from 1000
     * toward 15000 runs 2384 units backward and returns 1000 - 477 = 523.
     */
    static int blendAngle(int from, int to, int unused) {
        int low = from < to ? from : to;
        int high = from > to ? from : to;
        int diff = high - low;
        int direction = 1;
        // Past half a turn, the shorter way runs backward from low across zero, so the
        // complementary distance is used with direction -1.
        if (diff > HALF_TURN) {
            diff = FULL_TURN - diff;
            direction = -1;
        }
        int weight = 3277;
        // The blend always starts at low, so when from is the higher angle the weight becomes 0.8
        // (13107). For from 3000 and to 1000 this gives 1000 + 1600 = 2600.
        if (from == high)
            weight = 13107;
        else
            weight = 3277;
        // Adding 8192 rounds the 14-bit product to nearest. normalize folds results below zero
        // into range, so from 15000 toward 1000 gives -907.
        return normalize(low + direction * (int)((long)weight * (long)diff + 8192L >> 14));
    }

    /**
     * weight is the fixed-point fraction of the way from from to to, with 16384 meaning all of it,
     * so 8192 gives the midpoint of the shorter arc.
     */
    static int blendAngleWeighted(int from, int to, int weight) {
        int low = from < to ? from : to;
        int high = from > to ? from : to;
        int diff = high - low;
        int direction = 1;
        if (diff > HALF_TURN) {
            diff = FULL_TURN - diff;
            direction = -1;
        }
        // Interpolation starts at low, so the fraction is flipped when from is the higher angle.
        if (from == high)
            weight = 16384 - weight;
        return normalize(low + direction * (int)((long)weight * (long)diff + 8192L >> 14));
    }

    static int stepAngle(int from, int to, int unused) {
        int diff = to - from;
        // diff * 200 >> 10 takes about 0.195 of the gap, so 0 to 1000 gives 195. A gap of 3 shifts
        // to 0, and one unit is stepped instead.
        int delta = diff * 20 * 10 >> 10;
        if (delta == 0 && from != to)
            delta = diff < 0 ? -1 : 1;
        return from + delta;
    }

    static int angleDistance(int first, int second) {
        // normalize keeps the sign, so the result is a signed difference. First 100 and second
        // 16000 give -15900, which is folded to 484.
        int diff = normalize(first - second);
        if (diff > HALF_TURN)
            return FULL_TURN - diff;
        return diff;
    }

    public static int wrapAngle(int value) {
        return GameAssets.fixedSqrt(value);
    }

    static int randomInt() {
        return GameAssets.random.nextInt();
    }

    static int randomBit() {
        return GameAssets.randomInt(2);
    }

    static int randomBelow(int bound) {
        return GameAssets.randomInt(bound);
    }

    static int[] vector(int x, int y) {
        return new int[] { x, y };
    }

    static int[] copyVector(int[] v) {
        return new int[] { v[0], v[1] };
    }

    static void assignVector(int[] v, int[] source) {
        v[0] = source[0];
        v[1] = source[1];
    }

    static void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    static int vectorAngle(int[] v) {
        return GameAssets.vectorLength(v);
    }

    static int clampedLengthSq(int[] v) {
        int x = v[0];
        int y = v[1];
        // Each square is rescaled to 14 fractional bits in long arithmetic, and the sum is capped
        // at Integer.MAX_VALUE, so (16384, 0) gives 16384.
        long xSq = (long)x * (long)x >> SHIFT;
        long ySq = (long)y * (long)y >> SHIFT;
        long sum = xSq + ySq;
        if (sum > 2147483647L)
            sum = 2147483647L;
        return (int)sum;
    }

    static void normalizeVector(int[] v) {
        // Halve both components until they fit into 16 bits.
        while ((v[0] < 0 ? -v[0] : v[0]) > 32767 || (v[1] < 0 ? -v[1] : v[1]) > 32767) {
            v[0] >>= 1;
            v[1] >>= 1;
        }
        int length = vectorAngle(v);
        if (length != 0) {
            // doubledInverse is 2^29 / length plus one, and halving it gives 2^28 / length
            // rounded. A length of 8192 gives 32768, so (8192, 0) becomes (16384, 0), length ONE.
            long doubledInverse = ((long)16384 << SHIFT << 1) / (long)length + 1L;
            int inverse = (int)doubledInverse >> 1;
            v[0] = (int)((long)v[0] * (long)inverse + 8192L >> 14);
            v[1] = (int)((long)v[1] * (long)inverse + 8192L >> 14);
        }
        else {
            // A zero length would divide by zero in the reciprocal, so the result is the zero
            // vector.
            v[0] = 0;
            v[1] = 0;
        }
    }

    static void addVector(int[] v, int[] other) {
        v[0] += other[0];
        v[1] += other[1];
    }

    static void subtractVector(int[] v, int[] other) {
        v[0] -= other[0];
        v[1] -= other[1];
    }

    static void scaleVector(int[] v, int factor) {
        v[0] = (int)((long)v[0] * (long)factor >> SHIFT);
        v[1] = (int)((long)v[1] * (long)factor >> SHIFT);
    }

    static void divideVector(int[] v, int divisor) {
        // Shifting up 28 bits before the long division keeps 14 fractional bits. 16384 over 32768
        // gives 2^42 / 2^15 >> 14 = 8192, that is 1.0 / 2.0 = 0.5. A zero divisor throws
        // ArithmeticException.
        v[0] = (int)(((long)v[0] << (SHIFT << 1)) / (long)divisor >> SHIFT);
        v[1] = (int)(((long)v[1] << (SHIFT << 1)) / (long)divisor >> SHIFT);
    }

    static int dotProduct(int[] v, int[] other) {
        int xPart = (int)((long)v[0] * (long)other[0] >> SHIFT);
        int yPart = (int)((long)v[1] * (long)other[1] >> SHIFT);
        return xPart + yPart;
    }

    static int crossProduct(int[] v, int[] other) {
        // Each term is rounded separately before subtracting, so (ONE, 0) crossed with (0, ONE)
        // gives ONE.
        int first = (int)((long)v[0] * (long)other[1] + 8192L >> 14);
        int second = (int)((long)v[1] * (long)other[0] + 8192L >> 14);
        return first - second;
    }

    static void rotateQuarter(int[] v) {
        // x is saved because v[0] is overwritten first, so (ONE, 0) turns into (0, ONE).
        int x = v[0];
        v[0] = -v[1];
        v[1] = x;
    }

    static int hypotenuse(int x, int y) {
        long l = ((long)x * (long)x + (long)y * (long)y) >> SHIFT;
        if (l > 2147483647L)
            return 2147483647;
        return (int)l;
    }
}
