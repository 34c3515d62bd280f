/*
 * Callback that receives each finished page file with a progress count and whether no downloads
 * remain pending.
 */
package unnamed;

import java.io.File;

public interface FileReadyListener {
	public void onFileReady(int progress, File file, boolean isLast);
}
