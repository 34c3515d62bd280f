// Stand-in for the download manager library's listener (no registry serves that library);
// written for PageDownloader's calls.
package unnamed;

/**
 * Called on the main thread; each request ends in exactly one onComplete or onFailure.
 * A request cancelled by DownloadQueue.clear fails with error code 1008.
 */
public interface DownloadListener {
    void onComplete(DownloadRequest request);

    void onFailure(DownloadRequest request, int errorCode, String errorMessage);

    void onProgress(DownloadRequest request, long totalSize, long read, int progress);
}
