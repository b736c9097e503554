package com.amazon.client.metrics.logmetrics;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.client.metrics.MetricsService;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.RecordMetricsSettingsObserver;
import com.amazon.device.utils.BackgroundThreadFactory;
import com.amazon.dp.logger.DPLogger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Native Metrics entries received from a {@link LogMetricsSource} are read by {@link LogMetricsProcessor}
 * and recorded to the {@link MetricsService}.
 *
 */
public class LogMetricsProcessor implements Runnable {

    private static final DPLogger log = new DPLogger(LogMetricsProcessor.class.getSimpleName());

    private final LogMetricsSource mLogMetricsSource;

    private final MetricsService mMetricsService;

    private final static String METRIC_NAME_METRIC_ENTRIES_READ = "logMetricsValidEntriesRead";

    private final static String METRIC_NAME_INVALID_ENTRIES_READ = "logMetricsInvalidEntriesRead";

    private final static String METRIC_NAME_IO_EXCEPTION = "logMetricsIOException";

    private final static String METRIC_NAME_PARSING_EXCEPTION = "logMetricsParsingException.";

    private static final int THREAD_POOL_TERMINATION_WAIT_MS = 5000;

    private static final String SHARED_PREFS_FILENAME = "com.amazon.client.metrics";

    private static final String LAST_READ_TIMESTAMP_KEY = "logMetricsLastReadTimestamp";

    /**
     * {@link RecordMetricsSettingsObserver} to tell us whether we should record metrics. Entries
     * are still read but ignored while recording is off.
     */
    private RecordMetricsSettingsObserver mRecordMetricsSettingsObserver;

    /**
     * {@link SharedPreferences} used to save timestamp and do not reinsert old events.
     */
    private SharedPreferences mSharedPreferences;

    private LogMetricsParser mLogMetricsParser;

    private PeriodicMetricReporter mPeriodicMetricReporter;

    private ExecutorService mLogMetricsExecutor;

    /**
     * When true, entries older than the last saved timestamp are ignored. Cleared once an entry
     * with a timestamp that is not in the future has been recorded.
     */
    private boolean mSkippingOldLogs;

    /**
     * Creates a new {@link LogMetricsProcessor} for consuming Native Metrics entries.
     * @param logMetricsSource the log-metrics-source for reading from.
     * @param metricsService the MetricsService to use.
     * @param periodicMetricReporter the PeriodicMetricReporter for reporting the metrics.
     * @param recordMetricsSettingsObserver the RecordMetricsSettingsObserver that tells us whether
     *                                      to process metrics or not.
     * @param context the application context
     */
    public LogMetricsProcessor(final LogMetricsSource logMetricsSource,
                               final MetricsService metricsService,
                               final PeriodicMetricReporter periodicMetricReporter,
                               final RecordMetricsSettingsObserver recordMetricsSettingsObserver,
                               final Context context) {
        if (logMetricsSource == null) {
            throw new IllegalArgumentException(
                    "Invalid constructor parameter. LogMetricsSource is null");
        }

        if (metricsService == null) {
            throw new IllegalArgumentException(
                    "Invalid constructor parameter. MetricsService is null");
        }

        if (periodicMetricReporter == null) {
            throw new IllegalArgumentException(
                    "Invalid constructor parameter. PeriodicMetricReporter is null");
        }

        if (recordMetricsSettingsObserver == null) {
            throw new IllegalArgumentException(
                    "Invalid constructor parameter. RecordMetricsSettingsObserver is null");
        }

        mLogMetricsSource = logMetricsSource;
        mMetricsService = metricsService;
        mPeriodicMetricReporter = periodicMetricReporter;
        mRecordMetricsSettingsObserver = recordMetricsSettingsObserver;
        mLogMetricsParser = new LogMetricsParser();

        mSharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        // Entries older than the saved timestamp are skipped until the first recorded entry whose
        // timestamp is not in the future.
        mSkippingOldLogs = true;

        // This runs last because execute starts run on another thread at once. Every field must
        // already be assigned before that, or the loop could see unset fields.
        mLogMetricsExecutor = Executors.newSingleThreadExecutor(new BackgroundThreadFactory());
        mLogMetricsExecutor.execute(this);
    }

    /**
     * Processes the log metrics entries on the executor thread.
     */
    @Override
    public void run() {
        processEvents();
    }

    /**
     * The main event-loop of the log-metrics processor. Reads and processes each log entry
     * until reading from the source fails.
     */
    private void processEvents() {
        try {
            // Only an IOException from read ends the loop. Exceptions from parsing or recording
            // are counted and reading continues.
            while (true) {
                final String logEntry = mLogMetricsSource.read();

                try {
                    final LogMetricsEntry logMetricsEntry = mLogMetricsParser.parseLogMetricsEntry(logEntry);
                    // Parsing comes before this check, so malformed entries are counted even while
                    // recording is off. Valid entries read while recording is off are dropped, not
                    // kept for later.
                    if (mRecordMetricsSettingsObserver.shouldRecordMetrics()) {
                        if (mSkippingOldLogs) {
                            // The default of 0 means that, with no saved value, no entry with a
                            // non-negative timestamp is skipped.
                            long lastReadTimestamp = mSharedPreferences.getLong(LAST_READ_TIMESTAMP_KEY, 0);
                            // The comparison is strict, so an entry whose timestamp equals the
                            // saved one is recorded again after a restart.
                            if (logMetricsEntry.getTimestamp() < lastReadTimestamp) {
                                log.warn("processEvents", "Ignoring stale log metrics with timestamp " +
                                        logMetricsEntry.getTimestamp());
                                continue;
                            }
                        }

                        mMetricsService.record(logMetricsEntry.getPriority(), logMetricsEntry);
                        mPeriodicMetricReporter.getMetricEvent().
                                incrementCounter(METRIC_NAME_METRIC_ENTRIES_READ, 1);

                        // A future timestamp is never saved. If it were, every entry earlier than
                        // it would be skipped as stale on the next start.
                        if (logMetricsEntry.getTimestamp() <= System.currentTimeMillis()) {
                            // Only timestamps that are not in the future are saved
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            editor.putLong(LAST_READ_TIMESTAMP_KEY, logMetricsEntry.getTimestamp());
                            // apply writes asynchronously, so if the process dies before the write
                            // completes, the previously saved timestamp is used and some entries
                            // may be recorded twice.
                            editor.apply();
                            // Skipping is never turned back on for this instance, so older entries
                            // read later are recorded.
                            mSkippingOldLogs = false;
                        }
                    }
                } catch (final IllegalArgumentException e) {
                    log.verbose("processEvents", "Not a valid metric log entry: ", e.getMessage());
                    mPeriodicMetricReporter.getMetricEvent().
                            incrementCounter(METRIC_NAME_INVALID_ENTRIES_READ, 1);
                } catch (final Exception e) {
                    log.error("processEvents", "Exception occured while parsing logEntry: ", logEntry,
                            " Exception:", e.toString());
                    mPeriodicMetricReporter.getMetricEvent().
                            incrementCounter(METRIC_NAME_PARSING_EXCEPTION + e.getMessage(), 1);
                }
            }
        } catch (final IOException e) {
            log.error("processEvents", "An error occurred while processing the native metric stream.", e);
            mPeriodicMetricReporter.getMetricEvent().incrementCounter(METRIC_NAME_IO_EXCEPTION, 1);
        } finally {
            // shutdown also closes the source, so close can be called twice and must tolerate
            // that.
            mLogMetricsSource.close();
        }
    }

    /**
     * Shuts down the Executor for this processor and closes the LogMetricsSource.
     */
    public void shutdown() {
        log.debug("shutdown", "Stopping log-metrics processor");

        if (mLogMetricsExecutor != null) {
            // shutdown does not interrupt a blocked read. The first wait gives the loop up to 5000
            // ms to finish, then shutdownNow interrupts it and waits another 5000 ms. This method
            // can therefore block for about 10 seconds.
            mLogMetricsExecutor.shutdown();
            try {
                if (!mLogMetricsExecutor.awaitTermination(
                        THREAD_POOL_TERMINATION_WAIT_MS, TimeUnit.MILLISECONDS)) {
                    mLogMetricsExecutor.shutdownNow();
                    if (!mLogMetricsExecutor.awaitTermination(
                            THREAD_POOL_TERMINATION_WAIT_MS, TimeUnit.MILLISECONDS)) {
                        log.error("shutdown", "Thread pool did not terminate.");
                    }
                }
            } catch (InterruptedException e) {
                mLogMetricsExecutor.shutdownNow();
                log.error("shutdown", "Thread pool interrupted on shutdown.", e);
                // The interrupt flag is restored so that callers up the stack still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }

        if (mLogMetricsSource != null) {
            // Closing the source here runs even if the executor did not terminate, which can end a
            // read still blocked on the background thread.
            mLogMetricsSource.close();
        }
    }
}
