// Stand-in for the download manager library's retry policy (no registry serves that library);
// written for PageDownloader's calls.
package unnamed;

/**
 * How long one attempt may wait, how many times a failed download is tried again, and how much
 * the wait grows each time: attempt n waits timeoutMs * (1 + backoff)^n.
 */
public class RetryPolicy {
    private final int timeoutMs;
    private final int retries;
    private final float backoff;

    public RetryPolicy(int timeoutMs, int retries, float backoff) {
        this.timeoutMs = timeoutMs;
        this.retries = retries;
        this.backoff = backoff;
    }

    int getTimeoutMs() {
        return timeoutMs;
    }

    int getRetries() {
        return retries;
    }

    float getBackoff() {
        return backoff;
    }
}
