/**
 * Three channel level values.
 */
interface Palette {
    /**
     * Three values in ascending order.
     */
    int[] CHANNEL_LEVELS = new int[] { 87, 120, 158 };
}
