package unnamed;

/**
 * Told of a single tap. x and y are fractions of the page (0..1) and page is 0 for the left page
 * and 1 for the right. Returns true when the tap was used.
 */
public interface SingleClickListener {

    /**
     * For example, a tap in the middle of the right page gives 0.5, 0.5, 1.
     */
    boolean onSingleClick(float x, float y, int page);
}
