/*
 * Contract for one download task: run a TaskInfo with an optional listener, start, stop, cancel,
 * and give its URL.
 */
package app.download2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.download.DownloadListener;
import app.task.TaskInfo;

/**
 * 下载任务
 */
public interface DownloadTask {
	void execute(@NonNull TaskInfo task, @Nullable DownloadListener listener);
	void start();
	void stop();
	void cancelDownload();
	String getUrl();
}
