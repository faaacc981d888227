/*
 * Sends agent log messages to SLF4J when this class lives in a package containing ".core.";
 * otherwise it sends them to the console and to the trace file managed by LogFile. Levels are
 * java.util.logging integer values held in static fields that every Logger shares. consoleLevel
 * and fileLevel decide each output, and their minimum, effectiveLevel, answers isLoggable. startup
 * resolves the trace file, reads both levels and opens the file only when the file level changed.
 * Loggers are cached per name, and file records carry a timestamp that is formatted once per time
 * slot.
 */
package org.velriren.ee.commons.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.ClassUtils;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.ConfigUpdateListener;

public class Logger {

    /**
     * Decided from this class's own fully qualified name when the class loads.
     */
    private static final boolean runningOutsideCore = !Logger.class.getName().contains(".core.");

    /**
     * Set by startup; until then, reportThrowable writes to stderr any throwable that was not
     * printed to the console.
     */
    private static boolean started = false;

    /**
     * One Logger per name, guarded by synchronizing on the map itself.
     */
    private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

    // Configuration

    static final long maxFileSize = Long.getLong("hdiv.log.file.size", 100 * 1024 * 1024);

    static File traceFile;

    /**
     * Start of the last formatted time slot, reused with cachedTimestamp until the slot changes.
     */
    private static long cachedTimeSlot;

    private static String cachedTimestamp;

    /**
     * Until startup reads the configured levels, the console gets SEVERE only and the file gets
     * nothing.
     */
    private static int consoleLevel = Level.SEVERE.intValue();

    /**
     * File contents.
     */
    private static LogFile logFile;

    static int fileLevel = Level.OFF.intValue();

    private static Thread.UncaughtExceptionHandler uncaughtHandler;

    /**
     * Computed here from the initial values and recomputed wherever either level changes.
     */
    static int effectiveLevel = Math.min(fileLevel, consoleLevel);

    static LogDateFormat dateFormat = LogDateFormat.DATE_TIME;

    /**
     * Slot length in milliseconds, read from the configuration in the static block.
     */
    private static final int timeGranularity;

    public static final String TRACE_FILE_NAME = "hdivAgentLog.hlg";

    //@formatter:off
    private static String[] levelPrefixes = {
        "",                 // 0
        "",                 // 100
        "",                 // 200
        " [FINS] ",         // 300
        " [FINR] ",         // 400
        " [FINE] ",         // 500
        "",                 // 600
        " [CONF] ",         // 700
        " [INFO] ",         // 800
        " [WARN] ",         // 900
        " [ERROR] "         // 1000
    };
    //@formatter:on

    private final String abbreviatedName;

    /**
     * Full name, passed to SLF4J; file records use the abbreviated, width-fitted form.
     */
    private final String name;

    /**
     * Width of the logger name column.
     */
    static final int NAME_WIDTH;

    /**
     * Its length sets NAME_WIDTH, so fitToWidth can always take the padding it needs from it.
     */
    private static final String PADDING = "                                 ";

    static {
        // Silence stderr output while SLF4J initializes
        PrintStream err = System.err;
        // The original stream is restored right after; SLF4J sets itself up during this getLogger
        // call while its stderr output is discarded.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        LoggerFactory.getLogger(Logger.class);
        System.setErr(err);
        // Runs after maxFileSize is set, because static initializers run in text order.
        logFile = new LogFile(maxFileSize);
        timeGranularity = ConfigProperty.LOG_GRANULARITY.getIntValue();
        NAME_WIDTH = PADDING.length();
    }

    public static File getTrace() {
        // Resolved once: a configured location wins, otherwise the default name in the
        // configuration directory is used.
        if (traceFile == null) {
            final String locationProperty = ConfigProperty.LOG_FILE_LOCATION.getValue();
            traceFile = locationProperty != null ? new File(locationProperty) : ConfigProperty.fileOnConfigDir(TRACE_FILE_NAME);
        }
        return traceFile;
    }

    public static String fileToString() {
        return logFile.fileToString();
    }

    public static void startup() {

        try {
            logFile.file(getTrace());
            started = true;
            if (runningOutsideCore) {
                // Level.parse accepts level names or numbers and throws for other text, which the
                // generic catch below prints.
                final Level newConsoleLevel = Level.parse(ConfigProperty.TRACE_CONSOLE_LEVEL.getValue());
                final Level newFileLevel = Level.parse(ConfigProperty.TRACE_FILE_LEVEL.getValue());
                // The file is opened only when the file level actually changed; a change to the
                // console level alone just updates consoleLevel.
                if ((consoleLevel != newConsoleLevel.intValue()) || (newFileLevel.intValue() != fileLevel)) {
                    consoleLevel = newConsoleLevel.intValue();
                    final boolean fileActiavationChanged = newFileLevel.intValue() != fileLevel;
                    fileLevel = newFileLevel.intValue();
                    if (fileActiavationChanged) {
                        logFile.startup();
                    }
                }
            } else {
                // Inside core, log sends messages to SLF4J, so only the level is set and no file
                // is opened.
                fileLevel = Level.FINER.intValue();
            }
            effectiveLevel = Math.min(fileLevel, consoleLevel);

        } catch (FileNotFoundException e) {
            System.out.println("Error opening Agent traces file: " + getTrace().getAbsolutePath());
            System.out.println("Msg: " + e.getMessage());
            System.out.println("Using console logger instead of file.");
            // The console takes over the level meant for the file, and file output is switched
            // off.
            consoleLevel = fileLevel;
            fileLevel = Level.OFF.intValue();
            effectiveLevel = Math.min(fileLevel, consoleLevel);
        } catch (Exception e) {
            System.out.println("Error opening Agent traces file: " + getTrace().getAbsolutePath());
            e.printStackTrace();
        }

    }

    /**
     * Log factory.
     * @param name String
     * @return Logger
     */
    public static Logger getLogger(final String name) {

        // Repeated calls with the same name return the same instance.
        synchronized (loggers) {
            Logger logger = loggers.get(name);
            if (logger == null) {
                logger = new Logger(name);
                loggers.put(name, logger);
            }
            return logger;
        }
    }

    public static void setUncaughExceptionHandler(final Thread.UncaughtExceptionHandler handler) {
        uncaughtHandler = handler;
    }

    private Logger(final String name) {
        // ClassUtils shortens the name, then fitToWidth pads or cuts it to exactly NAME_WIDTH
        // characters so the columns of records line up.
        abbreviatedName = fitToWidth(ClassUtils.abbreviate(name, NAME_WIDTH));
        this.name = name;
    }

    static String fitToWidth(final String name) {
        // A name that is too long keeps its last NAME_WIDTH characters. A shorter one is padded on
        // the left, so a 3-character name gets NAME_WIDTH minus 3 spaces in front.
        if (name.length() > NAME_WIDTH) {
            return name.substring(name.length() - NAME_WIDTH, name.length());
        }
        return PADDING.substring(0, NAME_WIDTH - name.length()) + name;
    }

    public boolean isLoggable(final Level level) {
        // True when at least one output might accept the level; log still checks each output
        // separately.
        return level.intValue() >= effectiveLevel;
    }

    public void log(final Level level, final String msg) {
        log(level, msg, null);
    }

    public void log(final Level level, final String msg, final Throwable t) {
        if (runningOutsideCore) {
            boolean logedToConsole = false;
            final int intLEvel = level.intValue();
            // A level can reach the console, the file, both or neither. With console at SEVERE
            // (1000) and file at FINE (500), INFO (800) goes only to the file.
            if (intLEvel >= consoleLevel) {
                logToConsole(level, msg, t);
                logedToConsole = true;
            }

            if (intLEvel >= fileLevel) {
                try {
                    logFile.write(formatRecord(intLEvel, msg, t));
                } catch (Exception e) {
                    // could not append but should not stop because of this
                    e.printStackTrace();
                }
            }
            // Throwables also go to the handler, even when neither output accepted the level.
            if (t != null) {
                reportThrowable(msg, t, logedToConsole);
            }
        } else {
            logToSlf4j(level, name, msg, t);
        }
    }

    private void reportThrowable(String msg, Throwable t, boolean logedToConsole) {
        if (uncaughtHandler != null) {
            uncaughtHandler.uncaughtException(Thread.currentThread(), t);
        }
        if (!started && !logedToConsole) {
            // not started yet and not shown on console, so print it
            System.err.println(msg);
            t.printStackTrace();
        }
    }

    private void logToConsole(final Level level, String msg, final Throwable t) {
        PrintStream out = System.out;
        // Only SEVERE goes to stderr; other levels go to stdout.
        if (level == Level.SEVERE) {
            out = System.err;
        }

        out.println(msg);
        if (t != null) {
            t.printStackTrace(out);
        }
    }

    private void logToSlf4j(final Level level, final String loggerName, final String msg, final Throwable t) {

        final lib.org.slf4j.Logger log;

        log = LoggerFactory.getLogger(loggerName);
        // Levels are compared by identity, and any level other than these four, such as CONFIG,
        // FINER or FINEST, is logged at trace.
        if (level == Level.SEVERE) {
            log.error(msg, t);
        } else if (level == Level.WARNING) {
            log.warn(msg, t);
        } else if (level == Level.INFO) {
            log.info(msg, t);
        } else if (level == Level.FINE) {
            log.debug(msg, t);
        } else {
            log.trace(msg, t);
        }

    }

    /**
     * Format a log line with timestamp, logger name, level and message, followed by the stack trace if any.
     * @param level int
     * @param msg String
     * @param t Throwable
     * @return byte[]
     */
    private byte[] formatRecord(final int level, final String msg, final Throwable t) {
        final StringBuilder sb = new StringBuilder();
        // levelPrefixes is indexed by the level divided by 100; WARNING at 900 gives index 9 and "
        // [WARN] ".
        sb.append(currentTimestamp()).append(' ').append(abbreviatedName).append(levelPrefixes[level / 100]).append(msg).append('\n');
        // time level message exception*\n
        if (t != null) {
            appendStackTrace(sb, t);
        }

        // Encoded as UTF-8 whatever the platform charset is.
        return sb.toString().getBytes(Charset.forName("UTF-8"));

    }

    private void appendStackTrace(final StringBuilder sb, final Throwable t) {
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        sb.append(sw);
    }

    /**
     * Return the formatted timestamp of the current time slot, cached per slot.
     * @return String
     */
    private String currentTimestamp() {
        final long now = System.currentTimeMillis();

        // Rounds down to the start of the slot. With a granularity of 1000 ms, a time of 12345 ms
        // falls in the slot starting at 12000, so all records in that second share one formatted
        // string.
        final long curTS = now - (now % timeGranularity);
        if (curTS != cachedTimeSlot) {
            // SimpleDateFormat is not thread-safe, so formatting happens while holding the shared
            // format holder.
            synchronized (dateFormat) {
                cachedTimeSlot = curTS;
                cachedTimestamp = dateFormat.getFormat().format(new Date(cachedTimeSlot));
            }
        }
        return cachedTimestamp;
    }

    public static ConfigUpdateListener getDateFormatUpdater() {
        return new ConfigUpdateListener() {

            @Override
            public void onConfigUpdate() {
                // Replacing the static dateFormat changes the timestamp text for all loggers from
                // the next new time slot on.
                dateFormat = LogDateFormat.parse(ConfigProperty.LOG_DATE_FORMAT.getValue());
            }
        };
    }

    public enum LogDateFormat {
        DATE_TIME("yyyy-MM-dd HH:mm:ss,SSS"),
        TIME("HH:mm:ss,SSS"),
        CUSTOM(null);

        private SimpleDateFormat format;

        /**
         * CUSTOM has no pattern, so its format stays null until parse sets one.
         */
        LogDateFormat(final String pattern) {
            if (pattern != null) {
                this.format = new SimpleDateFormat(pattern);
            }
        }

        /**
         * The name of one of the constants selects that constant; anything else is treated as a
         * SimpleDateFormat pattern and stored in CUSTOM. CUSTOM is a single shared constant whose
         * format is set only while it is still null, so the first custom pattern stays in use for
         * later calls.
         */
        public static LogDateFormat parse(final String value) {
            try {
                return LogDateFormat.valueOf(value);
            } catch (Exception e) {
                final LogDateFormat result = CUSTOM;
                if (result.getFormat() == null) {
                    result.setFormat(new SimpleDateFormat(value));
                }
                return result;
            }
        }

        public SimpleDateFormat getFormat() {
            return format;
        }

        public void setFormat(final SimpleDateFormat format) {
            this.format = format;
        }

    }

}
