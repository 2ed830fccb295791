package app.fixed;

/**
 * Fixed-point arithmetic on long values with 32 fraction bits. Values are negated with -x and
 * compared with the ordinary operators. The trigonometry goes through CLDC 1.1's Math, which has
 * sin, cos, tan and sqrt; the inverse functions are built from them here.
 */
public class FixedPoint {

    private static final int FRACTION_BITS = 32;
    private static final long ONE = 1L << FRACTION_BITS;
    private static final long FRACTION_MASK = ONE - 1;
    /** Decimal digits that toString2 writes at most. */
    private static final long DECIMAL_SCALE = 1000000L;

    public static final long PI = fromDouble(Math.PI);

    public static long fromLong(long n) {
        return n << FRACTION_BITS;
    }

    public static long toFixed(long n) {
        return fromLong(n);
    }

    /** The whole part, cut toward zero. */
    public static long toInt(long x) {
        return x < 0 ? -(-x >> FRACTION_BITS) : x >> FRACTION_BITS;
    }

    /** The nearest whole number, halves rounded up. */
    public static long round(long x) {
        return (x + (ONE >> 1)) >> FRACTION_BITS;
    }

    /** Rounds to the given number of decimal places and keeps the fixed-point form. */
    public static long roundTo(long x, int digits) {
        long scale = 1;
        for (int i = 0; i < digits; i++) {
            scale *= 10;
        }
        return divide(fromLong(round(multiply(x, fromLong(scale)))), fromLong(scale));
    }

    public static long add(long a, long b) {
        return a + b;
    }

    public static long subtract(long a, long b) {
        return a - b;
    }

    /** Multiplies the magnitudes in 32-bit halves, so Julian-day sized products do not overflow. */
    public static long multiply(long a, long b) {
        boolean negative = (a < 0) != (b < 0);
        a = abs(a);
        b = abs(b);
        long aHigh = a >>> FRACTION_BITS, aLow = a & FRACTION_MASK;
        long bHigh = b >>> FRACTION_BITS, bLow = b & FRACTION_MASK;
        long product = ((aHigh * bHigh) << FRACTION_BITS) + aHigh * bLow + aLow * bHigh
                + ((aLow * bLow) >>> FRACTION_BITS);
        return negative ? -product : product;
    }

    /** Long division of the magnitudes, one fraction bit at a time. */
    public static long divide(long a, long b) {
        boolean negative = (a < 0) != (b < 0);
        a = abs(a);
        b = abs(b);
        long quotient = a / b;
        long remainder = a % b;
        for (int i = 0; i < FRACTION_BITS; i++) {
            remainder <<= 1;
            quotient <<= 1;
            if (remainder >= b) {
                remainder -= b;
                quotient++;
            }
        }
        return negative ? -quotient : quotient;
    }

    public static long abs(long x) {
        return x < 0 ? -x : x;
    }

    public static long min(long a, long b) {
        return a < b ? a : b;
    }

    public static long max(long a, long b) {
        return a > b ? a : b;
    }

    /** Reads decimal text such as "-0.1", "000.0" or "1867216.25"; nine fraction digits count. */
    public static long parse(String text) {
        text = text.trim();
        boolean negative = text.startsWith("-");
        if (negative || text.startsWith("+")) {
            text = text.substring(1);
        }
        int point = text.indexOf('.');
        String whole = point == -1 ? text : text.substring(0, point);
        String fraction = point == -1 ? "" : text.substring(point + 1);
        if (fraction.length() > 9) {
            fraction = fraction.substring(0, 9);
        }
        long value = fromLong(whole.length() == 0 ? 0 : Long.parseLong(whole));
        if (fraction.length() > 0) {
            long scale = 1;
            for (int i = 0; i < fraction.length(); i++) {
                scale *= 10;
            }
            value += ((Long.parseLong(fraction) << FRACTION_BITS) + (scale >> 1)) / scale;
        }
        return negative ? -value : value;
    }

    /** Decimal text with a point and at least one digit after it, such as "5.0" or "-0.1". */
    public static String toString2(long x) {
        long units = (abs(x) >> FRACTION_BITS) * DECIMAL_SCALE
                + (((abs(x) & FRACTION_MASK) * DECIMAL_SCALE + (ONE >> 1)) >>> FRACTION_BITS);
        StringBuffer fraction = new StringBuffer(String.valueOf(DECIMAL_SCALE + units % DECIMAL_SCALE));
        fraction.deleteCharAt(0);
        while (fraction.length() > 1 && fraction.charAt(fraction.length() - 1) == '0') {
            fraction.deleteCharAt(fraction.length() - 1);
        }
        return (x < 0 && units != 0 ? "-" : "") + units / DECIMAL_SCALE + "." + fraction;
    }

    /** The decimal text of a value, as Trigonometry.fromDegrees takes it. */
    public static String asFixed(long x) {
        return toString2(x);
    }

    public static long sqrt(long x) {
        return fromDouble(Math.sqrt(toDouble(x)));
    }

    public static long sine(long radians) {
        return fromDouble(Math.sin(toDouble(radians)));
    }

    public static long cosine(long radians) {
        return fromDouble(Math.cos(toDouble(radians)));
    }

    public static long tangent(long radians) {
        return fromDouble(Math.tan(toDouble(radians)));
    }

    public static long arcTangent(long x) {
        return fromDouble(atan(toDouble(x)));
    }

    /** Arguments past -1 or 1 give -PI/2 or PI/2. */
    public static long arcSine(long x) {
        double d = toDouble(x);
        if (d >= 1 || d <= -1) {
            return d > 0 ? PI / 2 : -PI / 2;
        }
        return fromDouble(atan(d / Math.sqrt(1 - d * d)));
    }

    public static long arcCosine(long x) {
        return PI / 2 - arcSine(x);
    }

    private static double atan(double x) {
        if (x < 0) {
            return -atan(-x);
        }
        if (x > 1) {
            return Math.PI / 2 - atan(1 / x);
        }
        // Two half-angle steps bring x under 0.21, where the series converges quickly.
        x = x / (1 + Math.sqrt(1 + x * x));
        x = x / (1 + Math.sqrt(1 + x * x));
        double term = x, sum = 0;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term *= -x * x;
        }
        return 4 * sum;
    }

    private static double toDouble(long x) {
        return x / (double) ONE;
    }

    private static long fromDouble(double d) {
        return (long) Math.floor(d * ONE + 0.5);
    }
}
