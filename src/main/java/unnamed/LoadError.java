package unnamed;

/**
 * Why BitmapCache could not load an image.
 */
public class LoadError extends Exception {

    /**
     * cause holds what stopped the load.
     */
    public LoadError(String message, Throwable cause) {
        super(message, cause);
    }
}
