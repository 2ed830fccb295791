import app.fixed.FixedPoint;

/**
 * Conversions between degrees and radians in fixed-point format.
 */
public class Trigonometry {

    /**
     * Convert degrees to radians: result = (PI / 180) * degrees.
     */
    public static long encodeValue(long degrees) {
        // Takes whole degrees. encodeValue(180) gives FixedPoint.PI.
        return FixedPoint.multiply(
            FixedPoint.divide(FixedPoint.PI, FixedPoint.toFixed(180L)),
            FixedPoint.toFixed(degrees));
    }

    /**
     * Convert a degree string directly to radians.
     */
    public static long encodeText(String degrees) {
        // Same as encodeValue, but the degrees may be fractional text.
        return FixedPoint.multiply(
            FixedPoint.divide(FixedPoint.PI, FixedPoint.toFixed(180L)),
            FixedPoint.parse(degrees));
    }

    /**
     * Convert radians to degrees: result = (180 / PI) * radians.
     */
    public static long decodeValue(long radians) {
        // The argument is a whole number of radians, not a fixed-point value. decodeValue(1) gives
        // about 57.3 degrees.
        return FixedPoint.divide(
            FixedPoint.multiply(FixedPoint.toFixed(180L), FixedPoint.toFixed(radians)),
            FixedPoint.PI);
    }

    /**
     * Convert a radian string directly to degrees.
     */
    public static long decodeText(String radians) {
        // Accepts fractional radians as text.
        return FixedPoint.divide(
            FixedPoint.multiply(FixedPoint.toFixed(180L), FixedPoint.parse(radians)),
            FixedPoint.PI);
    }
}
