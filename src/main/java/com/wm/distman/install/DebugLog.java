/*
 * Keeps one process-wide debug log in static state: init sets the file, the threshold and console
 * echo, and debug then filters, timestamps and appends each message. Before init the threshold is
 * 15 and there is no file or echo, so messages are dropped. init and debug are synchronized, so
 * lines from several threads are written one at a time.
 */
package com.wm.distman.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Locale;

/**
 * The installer's debug log. Severities run from 12 (error) to 16 (verbose); a message is written
 * when its severity is at most the debug level set with -debugLvl.
 */
public class DebugLog {

    private static final int LOWEST_SEVERITY = 12;
    private static final String[] SEVERITY_NAMES = {"error", "warning", "info", "debug", "verbose"};
    /**
     * Default threshold, debug, in force until init sets another.
     */
    private static int debugLevel = 15;
    private static File debugLogFile;
    private static boolean debugOut;

    /**
     * Starts the log of one run in logFile; level is a severity name (the -debugLvl text) or null
     * for "debug", and debugOut also prints every message.
     */
    public static synchronized void init(final File logFile, final String level, final boolean out) {
        debugLogFile = logFile;
        debugOut = out;
        // The name's position in the list is added to 12, e.g. info gives 12 + 2 = 14; an unknown
        // name has index -1, which gives 11 and fails the check below.
        debugLevel = level == null ? 15 : LOWEST_SEVERITY + Arrays.asList(SEVERITY_NAMES).indexOf(level.toLowerCase(Locale.ROOT));
        if (debugLevel < LOWEST_SEVERITY) {
            throw new IllegalArgumentException("Unknown debug level " + level + ", use one of " + Arrays.toString(SEVERITY_NAMES));
        }
        // Creates the log's folder so that the first append can open the file.
        logFile.getParentFile().mkdirs();
    }

    public static File getDebugLogFile() {
        return debugLogFile;
    }

    public static int getDebugLevel() {
        return debugLevel;
    }

    public static String getStringFromSeverity(final int severity, final boolean lowerCase) {
        // Clamps the severity into the name list, so anything below 12 reads as error and anything
        // above 16 as verbose.
        final String name = SEVERITY_NAMES[Math.max(0, Math.min(severity - LOWEST_SEVERITY, SEVERITY_NAMES.length - 1))];
        return lowerCase ? name : name.toUpperCase(Locale.ROOT);
    }

    public static void debug(final String message) {
        debug(15, message);
    }

    public static synchronized void debug(final int severity, final String message) {
        // Higher numbers are chattier; a message passes only when its severity is at most the
        // level, e.g. verbose 16 is dropped at the default 15.
        if (severity > debugLevel) {
            return;
        }
        final String line = LocalDateTime.now() + " " + getStringFromSeverity(severity, false) + " " + message;
        if (debugOut) {
            System.out.println(line);
        }
        if (debugLogFile != null) {
            // Opens the file in append mode for each message, so nothing stays open between calls
            // and lines from earlier runs are kept.
            try (Writer writer = new FileWriter(debugLogFile, true)) {
                writer.write(line + System.lineSeparator());
            } catch (IOException e) {
                // A failed write goes to standard error and does not stop the installation.
                System.err.println("Cannot write the debug log " + debugLogFile + ": " + e);
            }
        }
    }

    public static void printStackTrace(final Throwable throwable) {
        // Stack traces default to error severity 12, which passes at every level.
        printStackTrace(12, throwable);
    }

    public static void printStackTrace(final int severity, final Throwable throwable) {
        final StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        debug(severity, stackTrace.toString());
    }
}
