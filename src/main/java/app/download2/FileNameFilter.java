/*
 * Decides whether a file name in a given directory is accepted.
 */
package app.download2;

import java.io.File;

/**
 * 下载过滤
 */
public interface FileNameFilter {
	boolean accept(String name, File dir);
}
