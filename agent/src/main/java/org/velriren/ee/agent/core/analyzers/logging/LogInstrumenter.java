/*
 * A single shared bridge between logging libraries and the log analyzers. instrument records each
 * analyzer as a listener. For a class recognised as a logging class, only the first analyzer
 * registered wraps it in a LogMethodVisitor, so a class is rewritten once however many analyzers
 * instrument it. The static log overloads pad their arguments to a six-entry list, and dispatch
 * hands that list to every listener.
 */
package org.velriren.ee.agent.core.analyzers.logging;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lib.org.objectweb.asm.ClassVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.agent.core.analyzers.ResultFunction;
import org.velriren.ee.commons.LibraryPackages;

public class LogInstrumenter {

	private static final String slf4jLogger = LibraryPackages.SLF4J.resolve("/Logger");

	private static final String commonsLog =  LibraryPackages.APACHE.resolve("/commons/logging/Log");

	private final List<String> log4jLoggerClasses = Arrays
		.asList(LibraryPackages.APACHE.resolve("/log4j/spi/RootLogger"), LibraryPackages.APACHE.resolve("/log4j/Logger"),
				LibraryPackages.APACHE.resolve("/log4j/Category"));

	private static final String slf4jMarkerBase = LibraryPackages.SLF4J.resolve("/helpers/MarkerIgnoringBase");

	static final LogInstrumenter INSTANCE = new LogInstrumenter();

	public static LogInstrumenter getInstance() { return INSTANCE; }

	/**
	 * Concurrent hash set, so the order in which analyzers are called is unspecified.
	 */
	private final Set<ResultFunction<List<Object>>> listeners = ConcurrentHashMap.newKeySet();

	/**
	 * The first analyzer passed to instrument for a logging class. It is set once under the
	 * instance lock and not changed afterwards.
	 */
	private ResultFunction<List<Object>> activeListener;

	private LogInstrumenter() {
		super();
	}

	public ClassVisitor instrument(ResultFunction<List<Object>> fn, ClassVisitor cv,
                                   InstrumentationHelper helper) {

		if (isLoggingClass(helper) && fn != null) {
			listeners.add(fn);

			synchronized (this) {
				if (this.activeListener == null) {
					this.activeListener = fn;
				}
			}

			// Other analyzers are still added to listeners above and receive calls through
			// dispatch, but they get the visitor back unwrapped.
			if (activeListener.equals(fn)) {

				// Classes implementing the SLF4J Logger or Commons Logging Log interface.
				if ((helper.containsInterface(slf4jLogger) ||
						helper.containsInterface(commonsLog)) &&
						(helper.containsInterface(slf4jLogger) ||
								helper.containsInterface(commonsLog))
						) {
					return new LogMethodVisitor(helper.getClassName(), cv, getClass());
				} else if (
					slf4jMarkerBase.equals(helper.getSuperClassName())
					) {
					// Subclasses of SLF4J's MarkerIgnoringBase.
					return new LogMethodVisitor(helper.getClassName(), cv, getClass());

				} else if (
					log4jLoggerClasses.contains(helper.getSuperClassName()) ||
						log4jLoggerClasses.contains(helper.getInternalClassName())
					) {
					// The log4j Logger, Category or RootLogger, matched either as the class itself
					// or as its direct superclass.
					return new LogMethodVisitor(helper.getClassName(), cv, getClass());

				} else if (
					"java/util/logging/Logger".equals(helper.getInternalClassName())
					) {
					// java.util.logging.Logger itself. getClass() makes LogInstrumenter the owner
					// class given to every LogMethodVisitor.
					return new LogMethodVisitor(helper.getClassName(), cv, getClass());
				}
			}
		}
		// Non-logging classes, a null analyzer and analyzers other than the active one all get the
		// visitor unchanged.
		return cv;
	}

	private boolean isLoggingClass(InstrumentationHelper helper) {
		// Uses the same tests as the branches in instrument, and decides whether the analyzer is
		// registered at all.
		return (helper.containsInterface(slf4jLogger) || helper.containsInterface(commonsLog)) ||
			slf4jMarkerBase.equals(helper.getSuperClassName()) ||
			log4jLoggerClasses.contains(helper.getSuperClassName()) ||
			log4jLoggerClasses.contains(helper.getInternalClassName())
			||
			"java/util/logging/Logger".equals(helper.getInternalClassName())
			;
	}

	/**
	 * The shorter overloads fill missing arguments with null, so log(logger, "msg") reaches
	 * dispatch as [logger, "msg", null, null, null, null].
	 */
	public static void log(Object logger) {
		log(logger, null);
	}

	public static void log(Object logger, Object a) {
		log(logger, a, null);
	}

	public static void log(Object logger, Object a, Object b) {
		log(logger, a, b, null);
	}

	public static void log(Object logger, Object a, Object b, Object c) {
		log(logger, a, b, c, null);
	}

	public static void log(Object logger, Object a, Object b, Object c, Object d) {
		log(logger, a, b, c, d, null);
	}

	public static void log(Object logger, Object a, Object b, Object c, Object d, Object e) {
		LogInstrumenter.getInstance().dispatch(Arrays.asList(logger, a, b, c, d, e));
	}

	private void dispatch(List<Object> value) {
		// The set has no fixed order, and each listener gets the same fixed-size list. An
		// exception thrown by one listener stops the rest.
		for (ResultFunction<List<Object>> fn : listeners) {
			fn.apply(value);
		}
	}

}
