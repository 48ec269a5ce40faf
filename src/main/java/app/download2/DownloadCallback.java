/*
 * Callback contract for one download: start, completion, error, and a result with a success flag,
 * source text, parameters and the session.
 */
package app.download2;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * 下载回调
 */
public interface DownloadCallback {
	void onDownloadComplete();
	void onDownloadError(Throwable cause);
	void onDownloadStart();
	void onDownloadResult(boolean succ, @NonNull String source, @NonNull Map<String, Object> params, @NonNull DownloadSession session);
}
