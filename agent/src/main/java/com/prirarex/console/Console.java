/*
 * Per-session view that a command uses: working directory, path resolution and output.
 */
package com.prirarex.console;

public interface Console {

	String currentDir();

	String resolvePath(String path);

	String changeDir(String newDir);

	void print(String str);

	void close();

}
