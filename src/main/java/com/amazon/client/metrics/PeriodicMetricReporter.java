/*
 * Accumulates the service's own counters in a MetricEvent that other code increments through
 * getMetricEvent. Every period, on the looper's thread, it swaps in a fresh event and records the
 * old counters as one NORMAL-priority entry. start must run before any report happens, and
 * shutdown cancels the pending report.
 */
package com.amazon.client.metrics;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the service's own counters and, every period, records them into the
 * {@link MetricsService} as one entry and starts a fresh count.
 */
public class PeriodicMetricReporter {
    private static final String SOURCE = "PeriodicMetricReporter";

    /**
     * Volatile so that threads incrementing through getMetricEvent see the new event once report
     * swaps it in.
     */
    private volatile MetricEvent mMetricEvent = new MetricEvent();
    private MetricsService mMetricsService;
    private Handler mHandler;
    private long mPeriodMillis;

    private final Runnable mReportRunnable = new Runnable() {
        @Override
        public void run() {
            report();
            // The runnable reposts itself after each report, so reports repeat until shutdown
            // removes the callback.
            mHandler.postDelayed(this, mPeriodMillis);
        }
    };

    public MetricEvent getMetricEvent() {
        return mMetricEvent;
    }

    /**
     * Records the counters into the service every period, on the looper's thread.
     */
    public void start(MetricsService metricsService, Looper looper, long periodMillis) {
        mMetricsService = metricsService;
        mHandler = new Handler(looper);
        mPeriodMillis = periodMillis;
        mHandler.postDelayed(mReportRunnable, periodMillis);
    }

    public void shutdown() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mReportRunnable);
        }
    }

    /**
     * Each counter becomes a CT data point whose value is its sum as text, with a sample count of
     * 1. For example, increments of 2.0 and 3.0 report "5.0". An empty event still records an
     * entry with no data points.
     */
    private void report() {
        MetricEvent reported = mMetricEvent;
        mMetricEvent = new MetricEvent();
        List<DataPoint> dataPoints = new ArrayList<DataPoint>();
        for (Map.Entry<String, Double> counter : reported.getCounters().entrySet()) {
            dataPoints.add(new DataPoint(counter.getKey(), String.valueOf(counter.getValue()), 1, DataPointType.CT));
        }
        mMetricsService.record(Priority.NORMAL, new MetricEntry(System.currentTimeMillis(),
                AndroidMetricsServiceAdapter.SERVICE_NAME, SOURCE, dataPoints));
    }
}
