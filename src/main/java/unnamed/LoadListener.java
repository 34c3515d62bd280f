package unnamed;

/**
 * Told by PageView once its documents are open and the pages are shown.
 */
public interface LoadListener {

    void onLoaded();
}
