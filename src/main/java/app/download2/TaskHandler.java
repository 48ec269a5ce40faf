/*
 * Contract for handling one TaskInfo within a DownloadSession and a TaskEnvironment.
 */
package app.download2;

import androidx.annotation.NonNull;

import app.task.TaskEnvironment;
import app.task.TaskInfo;

/**
 * 任务处理
 */
public interface TaskHandler {
	void handle(@NonNull TaskInfo ctx, @NonNull DownloadSession session, @NonNull TaskEnvironment env);
}
