package unnamed;

/**
 * Told by PageView when a page fails to open or render. pageIndex is 0 for the left page and 1
 * for the right.
 */
public interface ErrorListener {

    /**
     * t is whatever opening or rendering that page threw.
     */
    void onError(int pageIndex, Throwable t);
}
