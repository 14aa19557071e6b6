/*
 * Collects every warning and debug message the libraries send as text in one shared list, so a
 * test can check what was logged.
 */
package com.jalvoto;

import com.jalvoto.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The Log every library test hands in: each library's Logger copies it once, when it loads.
 */
public final class RecordingLog implements Log {
    private static final RecordingLog INSTANCE = new RecordingLog();
    /**
     * Shared by all tests and never cleared, so tests read the last entry rather than counting
     * entries.
     */
    public final List<String> lines = new ArrayList<>();

    /**
     * Hands the same instance to both libraries on every call and returns it.
     */
    public static RecordingLog handedToLibraries() {
        com.jalvoto.db.Initialization.initializeLogger(INSTANCE);
        com.jalvoto.encryption.Initialization.initializeLogger(INSTANCE);
        return INSTANCE;
    }

    public void warn(String message) { lines.add("warn " + message); }
    public void warn(String message, Throwable t) { lines.add("warn " + message + " " + t); }
    public void debug(String message) { lines.add("debug " + message); }
    public void debug(String message, Throwable t) { lines.add("debug " + message + " " + t); }
}
