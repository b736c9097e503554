/*
 * Builds a MetricsService whose pipelines all run on one background HandlerThread. The constructor
 * settles the configuration, either the one given or one read from settings. createMetricsService
 * then starts the thread and makes a single transport and upload-result broadcaster. For each
 * priority that has a pipeline configuration, it wires a queue, a transmitter and a batch creator
 * to that thread's looper. Subclasses swap pieces by overriding the protected create methods and
 * getMetricsConfiguration. The periodic reporter is handed to every transmitter and is started on
 * the same looper once the service exists.
 */
package com.amazon.client.metrics;

import amazon.communication.authentication.RequestSigner;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.amazon.client.metrics.batch.BatchCreator;
import com.amazon.client.metrics.batch.queue.ByteArrayQueue;
import com.amazon.client.metrics.batch.transmitter.BatchTransmitter;
import com.amazon.client.metrics.batch.transmitter.PeriodicBatchTransmitter;
import com.amazon.client.metrics.batch.transmitter.UploadResultBroadcaster;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.client.metrics.configuration.BatchQueueType;
import com.amazon.client.metrics.configuration.BatchTransmitterType;
import com.amazon.client.metrics.configuration.CodecConfiguration;
import com.amazon.client.metrics.configuration.DefaultBatchPipelineConfiguration;
import com.amazon.client.metrics.configuration.DefaultNetworkConfiguration;
import com.amazon.client.metrics.configuration.HttpConfiguration;
import com.amazon.client.metrics.configuration.MetricsConfiguration;
import com.amazon.client.metrics.configuration.MetricsConfigurationException;
import com.amazon.client.metrics.configuration.NetworkType;
import com.amazon.client.metrics.configuration.TransportType;
import com.amazon.client.metrics.transport.HttpMetricsTransport;
import com.amazon.client.metrics.transport.LogMetricsTransport;
import com.amazon.client.metrics.transport.MetricsTransport;
import com.amazon.client.metrics.trigger.TriggerEvaluator;
import com.amazon.dcp.settings.SettingString;
import com.amazon.device.utils.DeviceUtil;
import com.amazon.dp.logger.DPLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Builds the {@link MetricsService}: per priority a batch creator, a queue and a transmitter,
 * one transport for all, the trigger evaluator and the periodic reporter.
 */
public class BaseMetricsServiceFactory {
    /**
     * Protected so that subclasses log under the same tag.
     */
    protected static final DPLogger log = new DPLogger("MetricsServiceFactory");

    /**
     * Settings key for the upload URL, read in getMetricsConfiguration with DEFAULT_HTTP_URL as
     * the SettingString default.
     */
    private static final String HTTP_URL_KEY = "MetricsUploadHttpUrl";
    private static final String DEFAULT_HTTP_URL = "http://localhost:8080/metrics";
    /**
     * Settings key whose value must be the name of an HttpRequestSignerType constant, such as
     * NONE.
     */
    private static final String HTTP_REQUEST_SIGNER_TYPE_KEY = "MetricsUploadHttpRequestSignerType";
    private static final String QUEUE_DIRECTORY_PREFIX = "metrics_queue_";

    /**
     * Each device's transmissions are moved by a random offset below this, so devices do not all
     * upload at once.
     */
    private static final int MAX_TRANSMISSION_OFFSET_MILLIS = 60000;

    private static final long MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);

    protected final Context mContext;
    protected final DeviceUtil mDeviceUtil;
    protected final MetricsConfiguration mMetricsConfiguration;
    protected final PeriodicMetricReporter mPeriodicMetricReporter = new PeriodicMetricReporter();
    /**
     * Drawn once per factory, in the range 0 to 59999 ms, and added to every pipeline's
     * transmission period by addOffset. For example, an offset of 23000 turns a 900000 ms (15
     * minute) period into 923000 ms.
     */
    protected final long mTransmissionOffsetMillis = new Random().nextInt(MAX_TRANSMISSION_OFFSET_MILLIS);
    /**
     * A fresh random UUID for each factory instance, returned unchanged by getSessionID.
     */
    private final String mSessionID = UUID.randomUUID().toString();
    /**
     * Set only by createMetricsService, so it stays null until then; shutdown checks for that.
     */
    private HandlerThread mPipelineThread;

    public BaseMetricsServiceFactory(Context context, DeviceUtil deviceUtil) throws MetricsConfigurationException {
        this(context, deviceUtil, null);
    }

    /**
     * @param metricsConfiguration the configuration to use, or null for {@link #getMetricsConfiguration}
     */
    public BaseMetricsServiceFactory(Context context, DeviceUtil deviceUtil, MetricsConfiguration metricsConfiguration)
            throws MetricsConfigurationException {
        mContext = context;
        mDeviceUtil = deviceUtil;
        // getMetricsConfiguration is overridable and runs from this constructor, so an override
        // runs before a subclass's own fields are assigned and should rely only on its context
        // argument.
        mMetricsConfiguration = metricsConfiguration != null ? metricsConfiguration : getMetricsConfiguration(context);
    }

    /**
     * The default configuration: HTTP over Wi-Fi or WAN to the URL that settings give, and a
     * pipeline for each priority.
     */
    protected MetricsConfiguration getMetricsConfiguration(Context context) throws MetricsConfigurationException {
        HttpConfiguration.HttpRequestSignerType signerType;
        String signerTypeName = new SettingString(HTTP_REQUEST_SIGNER_TYPE_KEY,
                HttpConfiguration.HttpRequestSignerType.NONE.name()).getValue();
        try {
            // An unknown name throws IllegalArgumentException, caught below so that a bad setting
            // falls back to NONE with a warning instead of failing construction.
            signerType = HttpConfiguration.HttpRequestSignerType.valueOf(signerTypeName);
        } catch (IllegalArgumentException e) {
            log.warn("getMetricsConfiguration", "Invalid rsm HTTP request signer type: ", signerTypeName,
                    "Using defaults.");
            signerType = HttpConfiguration.HttpRequestSignerType.NONE;
        }
        HttpConfiguration httpConfiguration = new HttpConfiguration(
                new SettingString(HTTP_URL_KEY, DEFAULT_HTTP_URL).getValue(), signerType);

        Map<Priority, BatchPipelineConfiguration> pipelineConfigurations =
                new EnumMap<Priority, BatchPipelineConfiguration>(Priority.class);
        // Every Priority value gets an entry, so the default configuration gives each priority a
        // pipeline.
        for (Priority priority : Priority.values()) {
            // The priorities differ only in the last two arguments. HIGH gets 5 minutes where the
            // others get 15, and NORMAL gets the NOS transmitter type while the others get
            // PERIODIC.
            pipelineConfigurations.put(priority, new DefaultBatchPipelineConfiguration(
                    10 * MINUTE_MILLIS,
                    MINUTE_MILLIS,
                    1024 * 1024,
                    100,
                    64 * 1024,
                    100,
                    TimeUnit.DAYS.toMillis(7),
                    60 * MINUTE_MILLIS,
                    (priority == Priority.HIGH ? 5 : 15) * MINUTE_MILLIS,
                    priority == Priority.NORMAL ? BatchTransmitterType.NOS : BatchTransmitterType.PERIODIC));
        }
        return new MetricsConfiguration(
                new DefaultNetworkConfiguration(TransportType.HTTP, EnumSet.of(NetworkType.WIFI, NetworkType.WAN)),
                new CodecConfiguration(), httpConfiguration, pipelineConfigurations);
    }

    public MetricsService createMetricsService() {
        mPipelineThread = new HandlerThread("MetricsPipeline", Process.THREAD_PRIORITY_BACKGROUND);
        mPipelineThread.start();
        // getLooper blocks until the started thread has prepared its looper, so every handler
        // built below is bound to a live looper.
        Looper looper = mPipelineThread.getLooper();

        // One transport and one broadcaster are shared by all the priorities' transmitters.
        MetricsTransport metricsTransport = createMetricsTransport();
        UploadResultBroadcaster uploadResultBroadcaster = new UploadResultBroadcaster(mContext);
        // The log stream needs no network, so only the network transports are held to the
        // allowed networks.
        boolean needsNetwork = mMetricsConfiguration.getNetworkConfiguration().getTransportType()
                != TransportType.OUTPUT_STREAM;

        Map<Priority, BatchCreator> batchCreators = new EnumMap<Priority, BatchCreator>(Priority.class);
        List<ByteArrayQueue> batchQueues = new ArrayList<ByteArrayQueue>();
        List<BatchTransmitter> batchTransmitters = new ArrayList<BatchTransmitter>();
        for (Priority priority : Priority.values()) {
            BatchPipelineConfiguration pipelineConfiguration = mMetricsConfiguration.getPipelineConfiguration(priority);
            // A priority with no pipeline configuration gets no creator, queue or transmitter;
            // MetricsService.record then drops its entries with a warning.
            if (pipelineConfiguration == null) {
                continue;
            }
            // Set-once: a pipeline that already has a queue type or directory keeps it.
            pipelineConfiguration.setBatchQueueType(BatchQueueType.NON_VOLATILE);
            pipelineConfiguration.setDirectoryPrefix(QUEUE_DIRECTORY_PREFIX + priority.name());
            // A NON_VOLATILE queue gets a private app directory named by the prefix, for example
            // metrics_queue_HIGH. Any other type passes null, so that queue keeps its batches in
            // memory only.
            File directory = pipelineConfiguration.getBatchQueueType() == BatchQueueType.NON_VOLATILE
                    ? mContext.getDir(pipelineConfiguration.getDirectoryPrefix(), Context.MODE_PRIVATE) : null;

            // Made before the batch creator, which needs it to close batches into. The queue's
            // purge and the creator's open-time check both run on the pipeline looper.
            ByteArrayQueue batchQueue = new ByteArrayQueue(priority.name(), pipelineConfiguration, directory, looper);
            BatchTransmitter batchTransmitter = createBatchTransmitter(batchQueue, metricsTransport,
                    uploadResultBroadcaster, pipelineConfiguration);
            if (needsNetwork) {
                batchTransmitter.setNetworkConfiguration(mContext, mMetricsConfiguration.getNetworkConfiguration());
            }
            batchQueues.add(batchQueue);
            batchTransmitters.add(batchTransmitter);
            batchCreators.put(priority, new BatchCreator(pipelineConfiguration, mDeviceUtil, batchQueue, looper));
        }

        // createTriggerEvaluator may return null, which MetricsService treats as no evaluation.
        MetricsService metricsService = new MetricsService(createTriggerEvaluator(), batchCreators, batchQueues,
                batchTransmitters, metricsTransport);
        // Started only after the service exists, because every report records into it. The period
        // is AndroidMetricsServiceFactory's constant, given in minutes and converted to
        // milliseconds.
        mPeriodicMetricReporter.start(metricsService, looper,
                TimeUnit.MINUTES.toMillis(AndroidMetricsServiceFactory.PERIODIC_METRIC_REPORTER_PERIOD_MINS));
        return metricsService;
    }

    /**
     * The HTTP transport, signed by {@link #createRequestSigner()}, or the log stream.
     */
    protected MetricsTransport createMetricsTransport() {
        TransportType transportType = mMetricsConfiguration.getNetworkConfiguration().getTransportType();
        // Only HTTP and OUTPUT_STREAM are built here; any other transport type throws
        // IllegalStateException, so a subclass that supports more must override this method.
        switch (transportType) {
        case HTTP:
            return new HttpMetricsTransport(mMetricsConfiguration.getHttpConfiguration().getUrl(),
                    createRequestSigner());
        case OUTPUT_STREAM:
            return new LogMetricsTransport();
        default:
            throw new IllegalStateException("This factory cannot build the transport " + transportType);
        }
    }

    /**
     * @return null: requests go unsigned.
     */
    protected RequestSigner createRequestSigner() {
        return null;
    }

    /**
     * @return null: no trigger rules are evaluated.
     */
    protected TriggerEvaluator createTriggerEvaluator() {
        return null;
    }

    /**
     * Each transmitter reports through the shared periodic reporter and uses the pipeline's
     * transmission period plus this factory's random offset.
     */
    protected BatchTransmitter createBatchTransmitter(ByteArrayQueue batchQueue, MetricsTransport metricsTransport,
            UploadResultBroadcaster uploadResultBroadcaster, BatchPipelineConfiguration batchPipelineConfiguration) {
        return new PeriodicBatchTransmitter(batchQueue, metricsTransport, uploadResultBroadcaster,
                batchPipelineConfiguration, mPeriodicMetricReporter,
                addOffset(batchPipelineConfiguration.getTransmissionPeriodMillis(), mTransmissionOffsetMillis));
    }

    /**
     * Overridable hook that combines period and offset. The base adds them, for example 300000 +
     * 4200 = 304200 ms for a 5-minute pipeline.
     */
    protected long addOffset(long period, long offset) {
        return period + offset;
    }

    public String getSessionID() {
        return mSessionID;
    }

    public PeriodicMetricReporter getPeriodicMetricReporter() {
        return mPeriodicMetricReporter;
    }

    /**
     * Cancels the reporter before quitting the thread. quitSafely lets messages that are already
     * due run, then drops delayed ones still pending. The MetricsService itself is not shut down
     * here.
     */
    public void shutdown() {
        mPeriodicMetricReporter.shutdown();
        if (mPipelineThread != null) {
            mPipelineThread.quitSafely();
        }
    }
}
