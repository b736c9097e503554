package com.amazon.client.metrics.batch.queue;

import android.os.Handler;
import android.os.Looper;

import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.dp.logger.DPLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * FIFO of encoded batches of one priority, held within the configured entries and bytes (the
 * oldest are dropped first); expired batches are purged every purge period. Given a directory, it
 * keeps each batch in a file there, so batches survive a restart.
 */
public class ByteArrayQueue {
    private static final DPLogger log = new DPLogger("ByteArrayQueue");

    private final String mName;
    private final BatchPipelineConfiguration mConfiguration;
    private final File mDirectory;
    private final LinkedList<Batch> mBatches = new LinkedList<Batch>();
    private final Handler mHandler;
    private long mSizeBytes;
    private int mSequence;
    private Runnable mBatchQueuedListener;

    private final Runnable mPurgeRunnable = new Runnable() {
        @Override
        public void run() {
            purgeExpired();
            mHandler.postDelayed(this, mConfiguration.getPurgePeriodMillis());
        }
    };

    /**
     * @param name the queue's name, as the upload result broadcast gives it
     * @param configuration the pipeline's limits
     * @param directory where the batches are kept, or null to keep them in memory only
     * @param looper runs the purge
     */
    public ByteArrayQueue(String name, BatchPipelineConfiguration configuration, File directory, Looper looper) {
        mName = name;
        mConfiguration = configuration;
        mDirectory = directory;
        if (mDirectory != null) {
            loadBatches();
        }
        mHandler = new Handler(looper);
        mHandler.postDelayed(mPurgeRunnable, mConfiguration.getPurgePeriodMillis());
    }

    public String getName() {
        return mName;
    }

    /**
     * Runs the listener after each batch is added.
     */
    public void setBatchQueuedListener(Runnable listener) {
        mBatchQueuedListener = listener;
    }

    public void add(byte[] data) {
        synchronized (this) {
            long createdMillis = System.currentTimeMillis();
            File file = null;
            if (mDirectory != null) {
                file = new File(mDirectory, String.format("%013d-%06d", createdMillis, mSequence++));
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                } catch (IOException e) {
                    log.error("add", "Could not keep the batch in a file.", file, e);
                    file = null;
                }
            }
            mBatches.addLast(new Batch(createdMillis, data, file));
            mSizeBytes += data.length;
            while (!mBatches.isEmpty() && (mBatches.size() > mConfiguration.getMaxBatchQueueEntries()
                    || mSizeBytes > mConfiguration.getMaxBatchQueueCapacityBytes())) {
                log.warn("add", "Queue full, dropping its oldest batch.", "queue", mName);
                drop(mBatches.removeFirst());
            }
        }
        Runnable listener = mBatchQueuedListener;
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * @return the oldest batch, or null when the queue is empty.
     */
    public synchronized byte[] peek() {
        return mBatches.isEmpty() ? null : mBatches.getFirst().mData;
    }

    /**
     * Removes the given batch, if it is still queued.
     */
    public synchronized void remove(byte[] data) {
        for (Iterator<Batch> it = mBatches.iterator(); it.hasNext(); ) {
            Batch batch = it.next();
            if (batch.mData == data) {
                it.remove();
                drop(batch);
                return;
            }
        }
    }

    public void shutdown() {
        mHandler.removeCallbacks(mPurgeRunnable);
    }

    private synchronized void purgeExpired() {
        long oldestKeptMillis = System.currentTimeMillis() - mConfiguration.getExpiryTimeMillis();
        while (!mBatches.isEmpty() && mBatches.getFirst().mCreatedMillis < oldestKeptMillis) {
            log.info("purgeExpired", "Purging an expired batch.", "queue", mName);
            drop(mBatches.removeFirst());
        }
    }

    private void drop(Batch batch) {
        mSizeBytes -= batch.mData.length;
        if (batch.mFile != null && !batch.mFile.delete()) {
            log.warn("drop", "Could not delete the batch file.", batch.mFile);
        }
    }

    private void loadBatches() {
        mDirectory.mkdirs();
        File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        // The names start with the zero-padded creation time, so name order is queue order.
        Arrays.sort(files);
        for (File file : files) {
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                long createdMillis = Long.parseLong(file.getName().substring(0, file.getName().indexOf('-')));
                mBatches.addLast(new Batch(createdMillis, data, file));
                mSizeBytes += data.length;
            } catch (IOException | RuntimeException e) {
                log.error("loadBatches", "Dropping an unreadable batch file.", file, e);
                file.delete();
            }
        }
        log.info("loadBatches", "Loaded batches.", "queue", mName, "count", mBatches.size());
    }

    private static class Batch {
        final long mCreatedMillis;
        final byte[] mData;
        final File mFile;

        Batch(long createdMillis, byte[] data, File file) {
            mCreatedMillis = createdMillis;
            mData = data;
            mFile = file;
        }
    }
}
