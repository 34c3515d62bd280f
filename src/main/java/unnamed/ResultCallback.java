package unnamed;

/**
 * The app's one-shot result callback.
 */
public interface ResultCallback<T> {
    /**
     * Takes the outcome. The interface does not say which thread calls it.
     */
    void onResult(T result);
}
