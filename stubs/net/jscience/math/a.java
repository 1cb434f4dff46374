package net.jscience.math;

/**
 * Stand-in for the outside fixed-point math library, which no registry serves. It holds only the
 * members the map code calls, with 16 fraction bits: the largest map distance squared,
 * (34200*229)^2 + (15240*309)^2, still fits a long in this form.
 */
public final class a {
    private static final int BITS = 16;

    /** A whole number in fixed point. */
    public static long a(long value) {
        return value << BITS;
    }

    /** The fixed-point square root: sqrt(v / 2^16) * 2^16 = sqrt(v) * 2^8. */
    public static long c(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = (long) Math.sqrt((double) value);
        // Mends the rounding of the double so that root is the whole square root of value.
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root << (BITS / 2);
    }

    /** A fixed-point value as decimal text, rounded to the given number of decimals. */
    public static String a(long value, int decimals) {
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        boolean negative = value < 0;
        long scaled = ((negative ? -value : value) * scale + (1L << (BITS - 1))) >> BITS;
        StringBuffer text = new StringBuffer(negative ? "-" : "");
        text.append(scaled / scale);
        if (decimals > 0) {
            // scale + fraction keeps the fraction's leading zeros behind a leading 1
            text.append('.').append(String.valueOf(scale + scaled % scale).substring(1));
        }
        return text.toString();
    }
}
