import app.fixed.FixedPoint;

/**
 * Conversions between degrees and radians in fixed-point format.
 */
public class Trigonometry {

    /**
     * Convert degrees to radians: result = (PI / 180) * degrees.
     */
    public static long fromDegrees(long degrees) {
        // Takes whole degrees. fromDegrees(180) gives FixedPoint.PI.
        return FixedPoint.multiply(
            FixedPoint.divide(FixedPoint.PI, FixedPoint.toFixed(180L)),
            FixedPoint.toFixed(degrees));
    }

    /**
     * Convert a degree string directly to radians.
     */
    public static long fromDegrees(String degrees) {
        // Same as fromDegrees(long), but the degrees may be fractional text.
        return FixedPoint.multiply(
            FixedPoint.divide(FixedPoint.PI, FixedPoint.toFixed(180L)),
            FixedPoint.parse(degrees));
    }

    /**
     * Convert radians to degrees: result = (180 / PI) * radians.
     */
    public static long toDegrees(long radians) {
        // The argument is a whole number of radians, not a fixed-point value. toDegrees(1) gives
        // about 57.3 degrees.
        return FixedPoint.divide(
            FixedPoint.multiply(FixedPoint.toFixed(180L), FixedPoint.toFixed(radians)),
            FixedPoint.PI);
    }

    /**
     * Convert a radian string directly to degrees.
     */
    public static long toDegrees(String radians) {
        // Accepts fractional radians as text.
        return FixedPoint.divide(
            FixedPoint.multiply(FixedPoint.toFixed(180L), FixedPoint.parse(radians)),
            FixedPoint.PI);
    }
}
