/*
 * Bridge contract that reports readiness, parses a TaskInfo from source text, and dispatches text
 * with a MessageCallback.
 */
package app.download2;

import org.json.JSONException;

import app.message.MessageCallback;
import app.task.TaskInfo;

/**
 * 消息传递
 */
public interface MessageBridge {
	boolean isReady();
	TaskInfo parseTask(String source) throws JSONException;
	void dispatch(String source, MessageCallback bridge);
}
