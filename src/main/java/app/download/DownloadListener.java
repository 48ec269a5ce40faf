/*
 * Callbacks a download reports through for start, progress, file verification and errors.
 */
package app.download;

import java.io.File;

public interface DownloadListener {

    void onStart();

    void onProgress(float progress, long bytes);

    boolean verify(File file);

    void onError(Throwable throwable);
}
