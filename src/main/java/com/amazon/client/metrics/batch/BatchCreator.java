/*
 * add runs on the caller's thread and the open-time check runs on the pipeline looper. Both take
 * the instance lock, so the open batch's entries, byte count and opening time change under a
 * single lock. The constructor posts the check, which reposts itself until shutdown. closeBatch
 * wraps the entries with device facts read at close time, adds the bytes to the queue, and then
 * always starts an empty batch.
 */
package com.amazon.client.metrics.batch;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.MetricEntry;
import com.amazon.client.metrics.batch.queue.ByteArrayQueue;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.device.utils.DeviceUtil;
import com.amazon.dp.logger.DPLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Collects one priority's entries into a batch and closes it into the queue when it holds the
 * configured number of entries, when the next entry would pass the configured size, or when it
 * has been open for the configured time. A batch is encoded as UTF-8 JSON holding the device facts
 * and the entries.
 */
public class BatchCreator {
    private static final DPLogger log = new DPLogger("BatchCreator");

    private final BatchPipelineConfiguration mConfiguration;
    private final DeviceUtil mDeviceUtil;
    private final ByteArrayQueue mQueue;
    private final Handler mHandler;
    private JSONArray mOpenEntries = new JSONArray();
    /**
     * Counts only the UTF-8 sizes of the encoded entries; the device facts and JSON wrapper added
     * at close are not counted, so a closed batch can exceed the configured byte size.
     */
    private long mOpenSizeBytes;
    /**
     * Measured with elapsedRealtime, which keeps running through sleep and ignores wall-clock
     * changes. It is set when a batch's first entry arrives.
     */
    private long mOpenedAtMillis;

    private final Runnable mCheckOpenTimeRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BatchCreator.this) {
                // An overdue batch may wait up to one more check period. With a 10-minute open
                // limit and a 1-minute check, a batch closes 10 to 11 minutes after its first
                // entry.
                if (mOpenEntries.length() > 0
                        && SystemClock.elapsedRealtime() - mOpenedAtMillis >= mConfiguration.getMaxBatchOpenTimeMillis()) {
                    closeBatch();
                }
            }
            // Reposted outside the lock every check period, whether or not a batch closed.
            mHandler.postDelayed(this, mConfiguration.getCheckBatchOpenTimeMillis());
        }
    };

    public BatchCreator(BatchPipelineConfiguration configuration, DeviceUtil deviceUtil, ByteArrayQueue queue,
                        Looper looper) {
        mConfiguration = configuration;
        mDeviceUtil = deviceUtil;
        mQueue = queue;
        mHandler = new Handler(looper);
        mHandler.postDelayed(mCheckOpenTimeRunnable, mConfiguration.getCheckBatchOpenTimeMillis());
    }

    public synchronized void add(MetricEntry entry) {
        JSONObject encodedEntry;
        try {
            encodedEntry = encodeEntry(entry);
        } catch (JSONException e) {
            log.error("add", "Dropping an entry that cannot be encoded.", "program", entry.getProgram(), e);
            return;
        }
        // Size is taken from the entry's UTF-8 bytes, so a non-ASCII character counts as more than
        // one byte.
        long sizeBytes = encodedEntry.toString().getBytes(StandardCharsets.UTF_8).length;
        // Closing first keeps a non-empty batch within the byte limit. For example, with a limit
        // of 65536, 65000 bytes open and a 600-byte entry, 65600 exceeds the limit, so the batch
        // closes and the entry starts a new one. Because the batch must be non-empty, an entry
        // larger than the limit still goes into an empty batch.
        if (mOpenEntries.length() > 0 && mOpenSizeBytes + sizeBytes > mConfiguration.getMaxSizePerBatchBytes()) {
            closeBatch();
        }
        // Only a batch's first entry starts its open-time clock.
        if (mOpenEntries.length() == 0) {
            mOpenedAtMillis = SystemClock.elapsedRealtime();
        }
        mOpenEntries.put(encodedEntry);
        mOpenSizeBytes += sizeBytes;
        // Checked after adding, so a batch never holds more than the maximum: with a maximum of
        // 100, the 100th entry closes the batch.
        if (mOpenEntries.length() >= mConfiguration.getMaxNumEntriesPerBatch()) {
            closeBatch();
        }
    }

    /**
     * Stops the open-time check and closes the open batch into the queue.
     */
    public synchronized void shutdown() {
        mHandler.removeCallbacks(mCheckOpenTimeRunnable);
        if (mOpenEntries.length() > 0) {
            closeBatch();
        }
    }

    private void closeBatch() {
        try {
            JSONObject batch = new JSONObject();
            batch.put("deviceType", mDeviceUtil.fetchDeviceType());
            batch.put("deviceSerialNumber", mDeviceUtil.fetchDeviceSerialNumberOrAnonymous());
            batch.put("isSerialNumberAnonymous", mDeviceUtil.isDeviceSerialNumberAnonymous());
            batch.put("countryOfResidence", mDeviceUtil.fetchCountryOfResidence());
            batch.put("preferredMarketplace", mDeviceUtil.fetchPreferredMarketplace());
            batch.put("language", mDeviceUtil.fetchDeviceLanguage());
            batch.put("deviceMode", mDeviceUtil.fetchDeviceMode());
            batch.put("settingsGroup", mDeviceUtil.fetchRsmGroupName());
            batch.put("entries", mOpenEntries);
            // Device facts are fetched at each close, so a batch carries the values current when
            // it closed, not when its entries arrived.
            mQueue.add(batch.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            log.error("closeBatch", "Dropping a batch that cannot be encoded.", e);
        }
        // The reset runs even after an encoding failure, so the failed batch's entries are
        // discarded and later entries start clean.
        mOpenEntries = new JSONArray();
        mOpenSizeBytes = 0;
    }

    /**
     * Each entry becomes an object with timestamp, program, source and a dataPoints array, each
     * point holding name, value, samples and type name.
     */
    private static JSONObject encodeEntry(MetricEntry entry) throws JSONException {
        JSONArray dataPoints = new JSONArray();
        for (DataPoint dataPoint : entry.getDataPoints()) {
            dataPoints.put(new JSONObject()
                    .put("name", dataPoint.getName())
                    .put("value", dataPoint.getValue())
                    .put("samples", dataPoint.getSamples())
                    .put("type", dataPoint.getType().name()));
        }
        return new JSONObject()
                .put("timestamp", entry.getTimestamp())
                .put("program", entry.getProgram())
                .put("source", entry.getSource())
                .put("dataPoints", dataPoints);
    }
}
