/*
 * Collects logcat output into a shared ring of fixed size. start launches one logcat process and a
 * reader thread that feeds every line to add, and stop destroys the process, which ends the
 * reader's loop. The line array, writeIndex and bufferFull are static and public, so code
 * elsewhere reads them directly. While bufferFull is false, only indexes below writeIndex hold
 * lines; once it is true, the oldest line sits at writeIndex.
 */
package com.dorvania.yicamera.util;

import com.syvolin.log.AntsLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Keeps the app's latest logcat lines in a ring buffer of 2000 lines for feedback reports.
 * writeIndex is where the next line goes; bufferFull is set once the buffer has wrapped.
 */
public class LogcatCollector {
    private static final int SIZE = 2000;
    private static LogcatCollector instance;

    public static String[] logLines = new String[SIZE];
    public static int writeIndex;
    public static boolean bufferFull;

    private Process process;

    public static synchronized LogcatCollector getInstance() {
        if (instance == null) {
            instance = new LogcatCollector();
        }
        return instance;
    }

    /** Starts reading "logcat -v time" on a worker thread, unless it is running already. */
    public synchronized void start() {
        if (process != null) {
            return;
        }
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
        } catch (IOException e) {
            AntsLog.e("LogcatCollector", "cannot start logcat: " + e);
            return;
        }
        // The thread keeps its own reference, so stop clearing process, or a later start, does not
        // redirect this reader.
        final Process reading = process;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(reading.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        add(line);
                    }
                } catch (IOException ignored) {
                    // the process was stopped
                }
            }
        }).start();
    }

    private static synchronized void add(String line) {
        logLines[writeIndex] = line;
        writeIndex++;
        // Wrapping at SIZE keeps writeIndex in 0..1999; after the 2000th line it is 0 again, and
        // the next line overwrites the oldest.
        if (writeIndex == SIZE) {
            writeIndex = 0;
            bufferFull = true;
        }
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
