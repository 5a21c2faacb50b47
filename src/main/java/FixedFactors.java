/**
 * A precomputed fixed-point factor (14 fractional bits) and its rounded
 * reciprocal.
 */
interface FixedFactors {
    int FACTOR_A = computeFactorA();
    int FACTOR_A_RECIP = computeFactorARecip();

    static int computeFactorA() {
        return 7373;
    }

    static int computeFactorARecip() {
        // Rounded 2^28 / 7373, that is 1/FACTOR_A in 14-bit fixed point: 2^29 / 7373 is 72817,
        // plus one is 72818, halved gives 36409.
        long doubled = ((long)16384 << 14 << 1) / (long)FACTOR_A + 1L;
        int rounded = (int)doubled >> 1;
        return rounded;
    }
}
