/*
 * Contract for a download session that runs TaskInfo tasks and receives lifecycle events: ready,
 * complete, error and task result. It also parses tasks from text, sends request messages with a
 * MessageCallback, and exposes its context, URL and FileDownloader. getContext is declared
 * nullable, so callers must handle a session without a context.
 */
package app.download2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;

import app.download.DownloadListener;
import app.message.MessageCallback;
import app.task.TaskInfo;

/**
 * 下载会话
 */
public interface DownloadSession {
	void onComplete();
	void onReady();
	void onTaskResult(@NonNull TaskInfo task, @NonNull DownloadSession session);
	void release();
	void reset();
	void execute(@NonNull TaskInfo task, @Nullable DownloadListener listener);
	boolean isRunning();
	/**
	 * Declared to throw JSONException, so callers must handle content that cannot be parsed into a
	 * TaskInfo.
	 */
	TaskInfo parseTask(@NonNull String content) throws JSONException;
	void cancelDownload();
	void request(@NonNull String msg, MessageCallback cb);
	void stop();
	void onError(Throwable cause);
	void start();

	@Nullable
	Context getContext();
	String getUrl();
	FileDownloader getDownloader();
}
