/*
 * Static helpers for the agent. They detect an IBM or J9 JVM from system properties read once at
 * class load, escape HTML and shell text through commons libraries, log an agent start failure
 * with the method it came from, and read a class's bytecode from the system class loader.
 */
package org.velriren.ee.agent.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import lib.org.slf4j.LoggerFactory;

import libv.org.apache.commons.lang3.StringEscapeUtils;

import org.velriren.ee.commons.IOUtils;

/**
 * Miscellaneous utilities.
 */
public class AgentUtils {

	private static final String vendor = System.getProperty("java.vendor");

	private static final String vmName = System.getProperty("java.vm.name");

	public static boolean isIBMJVM() {
		// Either property may be missing, so each is checked for null before its contents are
		// tested.
		if (vendor != null && vendor.contains("IBM")) {
			return true;
		}
		if (vmName != null && vmName.contains("J9")) {
			return true;
		}
		return false;
	}

	public static String escapeHtml4(String html) {
		return StringEscapeUtils.escapeHtml4(html);
	}

	public static void trace(Class<?> clazz, Throwable t) {
		String line = "(--)";

		StackTraceElement[] stackTraceElements = t.getStackTrace();
		for (StackTraceElement stackTraceElement : stackTraceElements) {
			// The match must be exact, so frames from nested classes of clazz are not matched. The
			// first matching frame, which is the innermost call, is used. For example, an error
			// raised in clazz's start method gives "(start)", and with no match the text stays
			// "(--)".
			if (stackTraceElement.getClassName().equals(clazz.getName())) {
				line = "(" + stackTraceElement.getMethodName() + ")";
				break;
			}
		}
		LoggerFactory.getLogger("AgentStarter").error("ERROR STARTING AGENT, DISABLED " + line, t);
	}

	/**
	 * Utility method for reading the bytecode for a given class from the system class loader's resources.
	 */
	public static byte[] getBytecodeFromSystem(String clazz) {
		// For example, "a.b.C" becomes the resource "a/b/C.class".
		String name = clazz.replace('.', '/') + ".class";
		final URL resource = ClassLoader.getSystemResource(name);
		if (resource == null) {
			System.err.println("Couldn't find system resource under name '" + name + "'");
			return null;
		}

		InputStream is = null;
		try {
			is = resource.openStream();
			return IOUtils.toByteArray(is);
		}
		catch (final IOException e) {
			System.err.println("Problem reading bytes from disk for " + clazz);
			e.printStackTrace();
			return null;
		}
		finally {
			// This runs on every path, so the stream is closed after both a successful read and an
			// IOException.
			IOUtils.closeQuietly(is);
		}
	}

	public static String escapeShellCommand(String str) {
		// escapeXSI backslash-escapes characters that a Unix shell would treat as special.
		return libv.org.apache.commons.text.StringEscapeUtils.escapeXSI(str);
	}
}
