/**
 * Holds a rotation as four Q14 integers, where 16384 means one. The vector part sits in w, x and y
 * and the scalar in z, which is how both fromAxisAngle and toMatrix read them. Rotations come from
 * an axis and an angle or at random. They are combined by multiply or by the in-place multiplyBy,
 * rescaled to unit length by normalize, and turned into a 3 by 3 matrix.
 */
final class Quaternion {
   public int w;
   public int x;
   public int y;
   public int z;

   public Quaternion(int w, int x, int y, int z) {
      super();
      this.w = w;
      this.x = x;
      this.y = y;
      this.z = z;
   }

   /**
    * Copies all four components from another quaternion.
    */
   public Quaternion(Quaternion other) {
      this.w = other.w;
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   /**
    * The first three components form a unit direction from a random yaw and a pitch of at most a
    * quarter turn either way. normalize then rescales all four together, the random fourth
    * included.
    */
   public static Quaternion randomRotation() {
      int yaw = MathUtil.randomBetween(0, FixedMath.FULL_TURN);
      int pitch = MathUtil.randomBetween(-FixedMath.QUARTER_TURN, FixedMath.QUARTER_TURN);
      int pitchSine = MathUtil.sine(pitch);
      int yawCosine = MathUtil.sine(MathUtil.QUARTER_TURN - yaw);
      int first = (int) ((long) pitchSine * yawCosine + 8192 >> 14);
      int second = (int) ((long) pitchSine * MathUtil.sine(yaw) + 8192 >> 14);
      int third = MathUtil.sine(MathUtil.QUARTER_TURN - pitch);
      int fourth = MathUtil.randomBetween(0, FixedMath.FULL_TURN);
      Quaternion result = new Quaternion(first, second, third, fourth);
      result.normalize();
      return result;
   }

   public static Quaternion fromAxisAngle(int axisX, int axisY, int axisZ, int angle) {
      // Uses half the angle; the sine scales the axis and the cosine goes last, into z.
      int halfAngle = angle >> 1;
      int cosine = MathUtil.sine(MathUtil.QUARTER_TURN - halfAngle);
      int sine = MathUtil.sine(halfAngle);
      return new Quaternion((int) (((((long) axisX) * ((long) sine)) + 8192) >> 14), (int) (((((long) axisY) * ((long) sine)) + 8192) >> 14), (int) (((((long) axisZ) * ((long) sine)) + 8192) >> 14), cosine);
   }

   /**
    * Returns a new product built from eight rounded Q14 products combined with halving. The result
    * is not normalized, and neither operand is changed.
    */
   public static Quaternion multiply(Quaternion left, Quaternion right) {
      int p1 = (int) ((long) (left.z + left.w) * (right.z + right.w) + 8192 >> 14);
      int p2 = (int) ((long) (left.y - left.x) * (right.x - right.y) + 8192 >> 14);
      int p3 = (int) ((long) (left.z - left.w) * (right.x + right.y) + 8192 >> 14);
      int p4 = (int) ((long) (left.x + left.y) * (right.z - right.w) + 8192 >> 14);
      int p5 = (int) ((long) (left.w + left.y) * (right.w + right.x) + 8192 >> 14);
      int p6 = (int) ((long) (left.w - left.y) * (right.w - right.x) + 8192 >> 14);
      int p7 = (int) ((long) (left.z + left.x) * (right.z - right.y) + 8192 >> 14);
      int p8 = (int) ((long) (left.z - left.x) * (right.z + right.y) + 8192 >> 14);
      return new Quaternion(p1 - (p5 + p6 + p7 + p8 >> 1), p3 + (p5 - p6 + p7 - p8 >> 1), p4 + (p5 - p6 - p7 + p8 >> 1),
            p2 + (-p5 - p6 + p7 + p8 >> 1));
   }

   /**
    * Computes the same product as multiply with this as the left operand, writes it into this and
    * normalizes, so repeated use keeps unit length.
    */
   public final Quaternion multiplyBy(Quaternion other) {
      int p1 = (int) (((((long) (z + w)) * ((long) (other.z + other.w))) + 8192) >> 14);
      int p2 = (int) (((((long) (y - x)) * ((long) (other.x - other.y))) + 8192) >> 14);
      int p3 = (int) (((((long) (z - w)) * ((long) (other.x + other.y))) + 8192) >> 14);
      int p4 = (int) (((((long) (x + y)) * ((long) (other.z - other.w))) + 8192) >> 14);
      int p5 = (int) (((((long) (w + y)) * ((long) (other.w + other.x))) + 8192) >> 14);
      int p6 = (int) (((((long) (w - y)) * ((long) (other.w - other.x))) + 8192) >> 14);
      int p7 = (int) (((((long) (z + x)) * ((long) (other.z - other.y))) + 8192) >> 14);
      int p8 = (int) (((((long) (z - x)) * ((long) (other.z + other.y))) + 8192) >> 14);
      this.w = p1 - ((p5 + p6 + p7 + p8) >> 1);
      this.x = p3 + ((p5 - p6 + p7 - p8) >> 1);
      this.y = p4 + ((p5 - p6 - p7 + p8) >> 1);
      this.z = p2 + ((- p5 - p6 + p7 + p8) >> 1);
      this.normalize();
      return this;
   }

   /**
    * Each pairwise product is rounded once, and each diagonal entry is 16384 minus twice two
    * squares, so a quaternion with only z at 16384 yields the identity matrix.
    */
   public final Matrix3x3 toMatrix() {
      int ww = (int) (((((long) w) * ((long) w)) + 8192) >> 14);
      int wx = (int) (((((long) w) * ((long) x)) + 8192) >> 14);
      int wy = (int) (((((long) w) * ((long) y)) + 8192) >> 14);
      int wz = (int) (((((long) w) * ((long) z)) + 8192) >> 14);
      int xx = (int) (((((long) x) * ((long) x)) + 8192) >> 14);
      int xy = (int) (((((long) x) * ((long) y)) + 8192) >> 14);
      int xz = (int) (((((long) x) * ((long) z)) + 8192) >> 14);
      int yy = (int) (((((long) y) * ((long) y)) + 8192) >> 14);
      int yz = (int) (((((long) y) * ((long) z)) + 8192) >> 14);
      return new Matrix3x3(16384 - ((xx + yy) << 1), (wx - yz) << 1, (wy + xz) << 1, (wx + yz) << 1, 16384 - ((ww + yy) << 1), (xy - wz) << 1, (wy - xz) << 1, (xy + wz) << 1, 16384 - ((ww + xx) << 1));
   }

   /**
    * Returns the length measured before scaling. Because the inverse is a rounded Q14 reciprocal
    * of that length, an all-zero quaternion cannot be normalized.
    */
   public final int normalize() {
      int magnitude = MathUtil.sqrt((int) ((long) this.w * this.w + 8192 >> 14) + (int) ((long) this.x * this.x + 8192 >> 14)
            + (int) ((long) this.y * this.y + 8192 >> 14) + (int) ((long) this.z * this.z + 8192 >> 14));
      int inverse = (int) (((long) 16384 << 14 << 1) / magnitude + 1L) >> 1;
      this.w = (int) (((((long) this.w) * ((long) inverse)) + 8192) >> 14);
      this.x = (int) (((((long) this.x) * ((long) inverse)) + 8192) >> 14);
      this.y = (int) (((((long) this.y) * ((long) inverse)) + 8192) >> 14);
      this.z = (int) (((((long) this.z) * ((long) inverse)) + 8192) >> 14);
      return magnitude;
   }

   /**
    * Prints the components in w, x, y, z order, each through MathUtil.format with argument 10,
    * inside brackets and separated by commas.
    */
   public final String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer = buffer.append("[");
      buffer = buffer.append(MathUtil.format(this.w, 10));
      buffer = buffer.append(", ");
      buffer = buffer.append(MathUtil.format(this.x, 10));
      buffer = buffer.append(", ");
      buffer = buffer.append(MathUtil.format(this.y, 10));
      buffer = buffer.append(", ");
      buffer = buffer.append(MathUtil.format(this.z, 10));
      buffer = buffer.append("]");
      return buffer.toString();
   }
}
