package org.velriren.ee.agent.core.health.plugins;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * A plugin that writes one file, <code>temp/&lt;subdir&gt;/&lt;name&gt;&lt;suffix&gt;</code>.
 */
public abstract class AbstractOutputPlugin extends Plugin {

	@Override
	public boolean run() {
		OutputStream out = null;
		try {
			File dir = new File(context.getTempDir(), subdir);
			dir.mkdirs();
			out = new FileOutputStream(new File(dir, pluginName + getFileSuffix()));
			return execute(out);
		}
		catch (Exception e) {
			context.logError(e);
			return false;
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception ignore) {
				}
			}
		}
	}

	protected String getFileSuffix() {
		return ".txt";
	}

	/**
	 * Writes the plugin's content; the stream is closed by the caller.
	 */
	public abstract boolean execute(OutputStream out);
}
