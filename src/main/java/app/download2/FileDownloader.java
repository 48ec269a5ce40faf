/*
 * Contract for URL transfers: download or post with a parameter map, download to a path and file
 * name while reporting progress, and cancel by URL.
 */
package app.download2;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Map;

/**
 * 文件下载
 */
public interface FileDownloader {
	void cancel(@NonNull String url);
	void download(@NonNull String url, @NonNull Map<String, Object> param, @NonNull DownloadResultCallback cb);
	void downloadWithProgress(@NonNull String url, @NonNull String path, @NonNull String name, @NonNull DownloadProgressListener cb);
	void post(@NonNull String url, @NonNull Map<String, Object> param, @NonNull DownloadResultCallback cb);

	/**
	 * Progress events for downloadWithProgress: start, progress values, the saved file, or an
	 * error.
	 */
	interface DownloadProgressListener {
		void onError(Throwable cause);
		void onFileSaved(File path);
		void onProgress(float f, long progress);
		void onStart();
	}

	/**
	 * Result for download and post: either the returned source text or an error.
	 */
	interface DownloadResultCallback {
		void onError(Throwable cause);
		void onSuccess(String source);
	}
}
