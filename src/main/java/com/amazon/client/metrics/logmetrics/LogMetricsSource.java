package com.amazon.client.metrics.logmetrics;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the device's metrics log, line by line, through the logcat command, in the format that
 * {@link LogMetricsParser} takes (time format with the year, metrics tag only).
 */
public class LogMetricsSource {
    private static final String[] LOGCAT_COMMAND = {"logcat", "-v", "time", "-v", "year", "-s", "Metrics:*"};

    private Process mProcess;
    private BufferedReader mReader;
    private boolean mClosed;

    /**
     * @return the next line; starts logcat on the first call
     * @throws IOException at the end of the stream, after close, or when logcat cannot run
     */
    public String read() throws IOException {
        BufferedReader reader;
        synchronized (this) {
            if (mClosed) {
                throw new IOException("Log metrics source is closed");
            }
            if (mReader == null) {
                mProcess = new ProcessBuilder(LOGCAT_COMMAND).redirectErrorStream(true).start();
                mReader = new BufferedReader(new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8));
            }
            reader = mReader;
        }
        String line = reader.readLine();
        if (line == null) {
            throw new EOFException("End of the log metrics stream");
        }
        return line;
    }

    /**
     * Stops logcat; safe to call more than once.
     */
    public synchronized void close() {
        mClosed = true;
        if (mProcess != null) {
            mProcess.destroy();
            mProcess = null;
        }
    }
}
