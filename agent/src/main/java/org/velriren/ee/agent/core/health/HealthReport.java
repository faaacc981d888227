/*
 * Models one health report: a name, a set of exit codes parsed from a code spec, and an ordered
 * list of plugins. covers and getCodes say which codes the report handles. execute runs every
 * plugin in order, giving each the report name through setSubdir. It then moves whatever the
 * subdirectory of that name holds up into the temp directory and removes the subdirectory. The
 * temp directory must be set through setContext or setTempDir before execute, because execute
 * reads the field, not its context argument.
 */
package org.velriren.ee.agent.core.health;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.health.plugins.Plugin;
import org.velriren.ee.agent.core.health.util.StringUtils2;

class HealthReport {

	/**
	 * Report name <code>report01</code>
	 */
	String name;
	/**
	 * Script exit code <code>0</code>
	 */
	int code;
	/**
	 * List of CodeRange objects <code>List[CodeRange1, CodeRange2...]</code>
	 */
	List<CodeRange> ranges = new ArrayList<>();
	/**
	 * List of Plugins <code>List[Plugin1, Plugin2...]</code>
	 */
	List<Plugin> plugins = new ArrayList<>();

	/**
	 * Global temp directory
	 */
	File tempDir;
	/**
	 * The raw code spec as passed in. It stays null for a null or empty spec; ranges is then empty
	 * and covers returns false for every code.
	 */
	String errors;
	ReportContext context;

	public HealthReport(String name, String errors) {
		this.name = name;
		if (errors != null && !"".equals(errors)) { //$NON-NLS-1$
			this.errors = errors;
			// For example "1-3|7" yields the ranges 1..3 and 7. A piece that is not an integer or
			// an integer pair makes parseInt throw NumberFormatException out of the constructor.
			String ranges[] = StringUtils2.split(errors, '|');
			for (int i = 0; i < ranges.length; i++) {
				int index = ranges[i].indexOf('-');
				if (index != -1) {
					this.ranges.add(
							new CodeRange(ranges[i].substring(0, index),
									ranges[i].substring(index + 1)));
				} else {
					this.ranges.add(new CodeRange(ranges[i]));
				}
			}
		}
	}

	public final void setContext(ReportContext context) {
		this.context = context;
		this.tempDir = context.getTempDir();
	}

	/**
	 * Concatenates without a separator: name "report01" and code 3 give "report013".
	 */
	public final String nameFor(Integer code) {
		return name + code;
	}

	public final void addPlugin(Plugin plugin) {
		this.plugins.add(plugin);
	}

	@Override
	public final String toString() {
		return this.name;
	}

	public boolean covers(Integer code) {

		for (CodeRange range : this.ranges) {
			if (!range.contains(code))
				continue;
			return true;
		}

		return false;
	}

	public List<Integer> getCodes() {
		ArrayList codes = new ArrayList();
		for (CodeRange range : this.ranges) {
			int[] iter = range.toArray();
			for (int i = 0; i < iter.length; ++i)
				codes.add(new Integer(iter[i]));
		}

		return codes;
	}

	public final void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}

	public final boolean execute(ReportContext context, Map<String, String> input,
			Map<String, String> statusMessage) {

		boolean totalStatus = true;
		StringBuilder sb = new StringBuilder();
		sb.append("Report:").append(name).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("ErrorsReport:").append(this.errors).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("Number of plugins:").append(this.plugins.size()) //$NON-NLS-1$
				.append("\n"); //$NON-NLS-1$
		context.logInfo(sb.toString());
		for (int i = 0; i < plugins.size(); i++) {
			Plugin plugin = plugins.get(i);
			sb.setLength(0);
			sb.append("Plugin:").append(plugin.getName()); //$NON-NLS-1$
			plugin.setSubdir(name);
			plugin.setVariables(input, statusMessage);
			boolean status = plugin.run();
			plugin.clearVariables();
			// Combined after run, so a failing plugin turns the result false while every later
			// plugin still runs.
			totalStatus &= status;
			sb.append(" Status:").append(status ? "OK" : "KO").append("\n"); //$NON-NLS-1$
			context.logInfo(sb.toString());
		}

		context.logInfo("Moving files"); //$NON-NLS-1$
		// A null tempDir makes this resolve to the report name relative to the working directory.
		File subTempDir = new File(tempDir, name);
		File tempFiles[] = subTempDir.listFiles();
		for (int i = 0; tempFiles != null && i < tempFiles.length; i++) {
			tempFiles[i].renameTo(new File(tempDir, tempFiles[i].getName()));
		}
		subTempDir.delete();
		context.logInfo("Finished");
		return totalStatus;
	}

	public int getPluginCount() {
		return this.plugins.size();
	}

	public int getCode() {
		return this.code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getName() {
		return this.name;
	}

	// Single code or inclusive range of codes
	class CodeRange {
		Integer low;
		Integer high;

		public CodeRange(String low) {
			this.low = new Integer(Integer.parseInt(low));
		}

		public CodeRange(String low, String high) {
			this(low);
			this.high = new Integer(Integer.parseInt(high));
		}

		public boolean contains(Integer code) {
			Integer i = code;
			if (high == null) {
				return i.equals(low);
			} else if (low <= i && i <= high) {
				return true;
			} else {
				return false;
			}
		}

		public int[] toArray() {
			if (high == null) {
				return new int[] { low };
			} else {
				// Bounds are inclusive: low 4 and high 6 give capacity 3 and the array [4, 5, 6].
				int capacity = high - low + 1;
				int[] codes = new int[capacity];
				for (int i = low; i <= high; ++i) {
					codes[i - low] = i;
				}
				return codes;
			}
		}
	}

}
