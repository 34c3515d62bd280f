package unnamed;

/**
 * Small numeric helpers for the page renderer.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Returns value limited to the range min..max.
     */
    public static float clamp(float value, float min, float max) {
        // A NaN value stays NaN; if min is above max, min is returned.
        return Math.max(min, Math.min(max, value));
    }
}
