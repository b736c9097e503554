package com.amazon.client.metrics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import com.amazon.client.metrics.configuration.MetricsConfigurationException;
import com.amazon.client.metrics.logmetrics.LogMetricsProcessor;
import com.amazon.client.metrics.logmetrics.LogMetricsSource;
import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.device.utils.AmazonDeviceUtil;
import com.amazon.device.utils.ThreadUtil;
import com.amazon.dp.logger.DPLogger;
import com.amazon.identity.auth.device.api.MAPInit;

import java.util.List;

/**
 * This {@link Service} class initializes the metrics processor for recording
 * metrics.
 * Uses AndroidMetricsServiceFactory for bootstrapping and wiring various metrics
 *  entities.
 */
public class AndroidMetricsServiceAdapter extends Service {

    /**
     * Tag for every log line in this service; record() and the binder methods log through it from
     * binder threads.
     */
    private static final DPLogger log = new DPLogger("MetricsServiceAdapter");

    /**
     * The name of the adapter thread.
     */
    private static final String THREAD_NAME = "MetricsService";

    /**
     * Intent action to start the metrics service
     */
    public static final String ACTION_START_METRICS_SERVICE = "com.amazon.client.metrics.ACTION_START_METRICS_SERVICE";

    /**
     * Public action name for waking the metrics service; nothing in this class reacts to it, since
     * onStartCommand only logs the intent.
     */
    public static final String ACTION_WAKEUP_METRICS = "com.amazon.client.metrics.ACTION_WAKEUP_METRICS";

    /**
     * Counter names on the periodic reporter's event. Each accepted record adds to both
     * "RecordCount" and a per-priority variant, such as "RecordCount_2".
     */
    private static final String RECORD_METRIC_COUNT = "RecordCount";
    private static final String PERMISSION_ERROR_COUNT = "PermissionError";

    /**
     * Blocking keys read from settings have the form "BlockMetrics.<program>" or
     * "BlockMetrics.<program>.<source>".
     */
    private static final String BLACKLIST_METRIC_COUNT = "BlackListCount";
    private static final String BLOCK_METRICS_SETTINGS_KEY_PREFIX = "BlockMetrics";
    private static final String BLOCK_METRICS_SETTINGS_KEY_DELIMITER = ".";

    /**
     * How long onDestroy waits for the handler thread to finish (2 minutes)
     */
    private static final long SHUTDOWN_TIMEOUT_MS = 120000;

    /**
     * Name of the metrics service
     */
    protected static final String SERVICE_NAME = "MetricsService";

    /**
     * Handler thread on which metric entries are recorded.
     */
    private HandlerThread mMainThread;

    /**
     * Handler with which we will receive android.os.Message requests carrying a metric entry.
     * We use this to request processing of a metric entry.
     */
    private Handler mHandler;

    /**
     * Entity responsible for recording metrics
     */
    private MetricsService mMetricsService;

    /**
     * Entity responsible for processing log metrics
     */
    private LogMetricsProcessor mLogMetricsProcessor;

    /**
     * Evaluates the setting to decide whether to record metrics or not
     */
    private RecordMetricsSettingsObserver mRecordMetricsSettingsObserver;

    /**
     * Factory to create the metrics service
     */
    private AndroidMetricsServiceFactory mMetricsServiceFactory;


    /**
     * Boolean if build is debuggable
     */
    private boolean mIsDebuggable = false;

    /**
     * Provides metric counts to metric cloud periodically
     */
    private PeriodicMetricReporter mPeriodicMetricReporter;

    /**
     * Binds interactions between API calls from applications and service.
     */
    protected final IMetricsService mBinder = new IMetricsService.Stub() {

        /**
         * Passes metric requests from the metric API calls from applications to
         * the service. Checks that the caller is allowed to record to the metrics service.
         * <p/>
         * Metrics are dropped if
         * <ol>
         * <li>Metrics are disabled by appropriate flags in settings</li>
         * <li>The program or program.source is blocked in settings</li>
         * </ol>
         *
         * @param programNameString the program name
         * @param sourceString the source name
         * @throws RemoteException required declaration for remotely called
         * methods
         */
        @Override
        public void record(int priorityInt,
                String programNameString,
                String sourceString,
                long timeStamp,
                List<DataPointEnvelope> dataPointEnvelopeList) throws RemoteException {

            // Runs before any other work, so a caller without permission gets a RemoteException
            // and no counter changes.
            permissionCheck("failed permission check for metric Program " + programNameString + ", Source " + sourceString);

           if (mIsDebuggable) {
               log.verbose("record", "Record Metrics", "program", programNameString, "source", sourceString);
           }

            // When recording is turned off, the entry is dropped without touching any counter,
            // unlike a blocked entry.
            if (!mRecordMetricsSettingsObserver.shouldRecordMetrics()) {
                if (mIsDebuggable) {
                    log.verbose("record", "Metrics recording is turned off. Not recording : ", "program", programNameString, "source", sourceString);
                }
            } else {
                // A program-level block covers every source of that program, so it is checked
                // first and short-circuits the program.source check.
                boolean isBlackListed = isContainedInBlacklist(programNameString) || isContainedInBlacklist(programNameString, sourceString);
                if (isBlackListed) {
                    mPeriodicMetricReporter.getMetricEvent().incrementCounter(BLACKLIST_METRIC_COUNT,1);
                    log.debug("record", "The program#source has been blacklisted. Metrics data will be dropped",
                            "program", programNameString, "source", sourceString);
                } else {
                    mPeriodicMetricReporter.getMetricEvent().incrementCounter(RECORD_METRIC_COUNT, 1);
                    mPeriodicMetricReporter.getMetricEvent().incrementCounter(RECORD_METRIC_COUNT + "_" + priorityInt, 1);

                    // Runs on a binder thread. The entry is queued to the single handler thread so
                    // the caller does not wait on recording, and entries are recorded one at a
                    // time in arrival order.
                    Handler handler = getHandler();
                    Message entryMsg = handler.obtainMessage();
                    // arg1 carries the raw priority int; handleMessageForService turns it back
                    // with Priority.fromInt.
                    entryMsg.arg1 = priorityInt;
                    List<DataPoint> dataPoints = DataPointEnvelope.convertFromEnvelopes(dataPointEnvelopeList);
                    entryMsg.obj = new MetricEntry(timeStamp, programNameString, sourceString, dataPoints);
                    handler.sendMessage(entryMsg);
                }
            }
        }

        /**
         * Gets the Record Metrics Setting
         *
         * @return boolean value indicating whether we should record metrics or not
         */
        @Override
        public boolean getRecordMetricsSetting() {
            boolean recordMetricsSetting = mRecordMetricsSettingsObserver.shouldRecordMetrics();
            log.verbose("getRecordMetricsSetting", "Record Metrics Setting has been remotely called.",
                    "recordMetricsSetting", recordMetricsSetting);
            return recordMetricsSetting;
        }

        // Passes if the caller holds either of the two permission names. The RemoteException wraps
        // a SecurityException as its cause.
        private void permissionCheck(String logErrorFormat) throws RemoteException {
            if (getApplicationContext().checkPermission("tyto.permission.COLLECT_METRICS", getCallingPid(),
                    getCallingUid()) == PackageManager.PERMISSION_DENIED
                    && getApplicationContext().checkPermission(Manifest.permission.COLLECT_METRICS, getCallingPid(), getCallingUid()) == PackageManager.PERMISSION_DENIED) {
                log.debug("record", logErrorFormat);
                RemoteException remoteException = new RemoteException();
                remoteException.initCause(new SecurityException("Permission denied"));
                throw remoteException;
            }
        }

        @Override
        public String getClickStreamSessionID() throws RemoteException {

            permissionCheck("failed permission check for getClickStreamSessionID");

            String clickstreamSessionID = mMetricsServiceFactory.getSessionID();
            log.debug("getClickStreamSessionID", "getClickStreamSessionID has been remotely called.",
                    "clickstreamSessionID", clickstreamSessionID);
            return clickstreamSessionID;
        }

    };

    private AmazonDeviceUtil mDeviceUtil;

    @Override
    public void onCreate() {
        log.info("onCreate", "onCreate() - Metrics service");
        super.onCreate();
        // Called before the handler thread and factory exist, so it only affects threads that are
        // already running.
        ThreadUtil.tryToBackgroundAllThreads();

        log.info("onCreate", "Initializing SettingsCache context.");
        // Must run before the settings observer is created and before any SettingBoolean lookup in
        // record().
        SettingsCache.setContext(getApplication().getApplicationContext());

        // initialize MAP as early as possible
        log.info("onCreate", "Initializing MAP.");
        MAPInit.getInstance(this).initialize();

        // The single background thread that records every accepted MetricEntry; its handler has to
        // exist before record() can queue messages.
        mMainThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        mMainThread.start();
        mHandler = new Handler(mMainThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return handleMessageForService(msg);
            }
        });

        // A configuration failure is rethrown unchecked, so service creation fails rather than
        // running without a factory.
        try {
            mMetricsServiceFactory = getAndroidMetricsServiceFactory();
        } catch (MetricsConfigurationException e) {
            throw new RuntimeException(e);
        }
        mMetricsService = mMetricsServiceFactory.createMetricsService();

        // Must be fetched before the LogMetricsProcessor is built, because that processor takes
        // this reporter.
        mPeriodicMetricReporter = mMetricsServiceFactory.getPeriodicMetricReporter();

        mRecordMetricsSettingsObserver = new RecordMetricsSettingsObserver(null, getApplication().getApplicationContext());
        mRecordMetricsSettingsObserver.observe();

        mLogMetricsProcessor = new LogMetricsProcessor(new LogMetricsSource(),
                mMetricsService,
                mPeriodicMetricReporter,
                mRecordMetricsSettingsObserver,
                getApplication().getApplicationContext());

        ApplicationInfo applicationInfo = getApplication().getApplicationContext().getApplicationInfo();
        // Until this line runs, mIsDebuggable stays false and verbose record logging is off.
        mIsDebuggable =  (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));


    }

    protected AndroidMetricsServiceFactory getAndroidMetricsServiceFactory() throws MetricsConfigurationException {
        Context context = getApplication().getApplicationContext();
        mDeviceUtil = new AmazonDeviceUtil(context);
        return new AndroidMetricsServiceFactory(context, mDeviceUtil);
    }

    /**
     * Handles incoming requests to start the service. Logs the request and
     * keeps the service running (sticky).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.info("onStartCommand", "Received start id " + startId + ": " + intent);
        // Sticky, so the system recreates the service after it is killed. On that restart the
        // intent may be null, which the log call tolerates.
        return START_STICKY;
    }

    /**
     * Returns the binder of the local metrics service implementation
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder.asBinder();
    }

    @Override
    public void onDestroy() {
        log.debug("onDestroy", "onDestory() - Metrics service");
        // Stops the producers first, then the factory and settings observers, and only then the
        // handler thread.
        mLogMetricsProcessor.shutdown();

        if (mMetricsService != null) {
            mMetricsService.shutdown();
        }
        mMetricsServiceFactory.shutdown();
        mRecordMetricsSettingsObserver.shutdown();
        mDeviceUtil.shutdown();

        if (mMainThread == null) {
            log.warn("onDestroy", "HandlerThread is null - nothing to do in shutdown.");
        } else {
            // quit() stops the looper; messages still waiting in the queue are not recorded.
            mMainThread.quit();

            try {
                // Waits at most SHUTDOWN_TIMEOUT_MS (120000 ms = 2 min). An interrupt while
                // waiting becomes a RuntimeException.
                mMainThread.join(SHUTDOWN_TIMEOUT_MS);
                log.debug("onDestroy", "Shutting down handler thread");
            } catch (InterruptedException e) {
                throw new RuntimeException("Metrics service shutdown failed", e);
            }
            super.onDestroy();
        }
    }


    protected HandlerThread getMainThread() {
        return mMainThread;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * This callback will be invoked on the main thread of MetricsService i.e. on a thread owned by the Service.
     *
     * @param msg Message to be processed
     * @return true if the message is processed, or false otherwise
     */
    protected boolean handleMessageForService(Message msg) {
        // Any message that is not a MetricEntry, or one that arrives while mMetricsService is
        // null, is logged and reported as unhandled.
        if (msg.obj != null && msg.obj instanceof MetricEntry && mMetricsService != null) {
            Priority priority = Priority.fromInt(msg.arg1);
            MetricEntry entry = (MetricEntry) msg.obj;
            mMetricsService.record(priority, entry);
        } else {
            log.error("handleMessageForService", "Received unknown android.os.Message " + msg);
            // Returning false from a Handler.Callback lets Handler.handleMessage run as well.
            return false;
        }

        return true;
    }

    /**
     * Determines if a particular program is present in the blacklist list specified in the remote settings
     */
    private boolean isContainedInBlacklist(String program) {
        return isContainedInBlacklist(program, null);
    }


    /**
     * Determines if a particular program#source is present in the blacklist list specified in the remote settings
     */
    private boolean isContainedInBlacklist(String program, String source) {
        // check for BlockMetrics.program[.source]
        String keyName = constructBlockMetricsSettingKeyName(program, source);
        // A key that is absent from settings defaults to false, meaning not blocked.
        SettingBoolean blockMetricsByProgramSetting = new SettingBoolean(keyName, false);
        boolean shouldBlockMetrics = blockMetricsByProgramSetting.getValue();
        return shouldBlockMetrics;
    }

    /**
     * Example: program "P" with source "S" gives "BlockMetrics.P.S"; a null source gives
     * "BlockMetrics.P".
     */
    private String constructBlockMetricsSettingKeyName(String program, String source) {
        StringBuilder blockMetricsKeyName = new StringBuilder(BLOCK_METRICS_SETTINGS_KEY_PREFIX);
        blockMetricsKeyName.append(BLOCK_METRICS_SETTINGS_KEY_DELIMITER).append(program);
        if (source != null) {
            blockMetricsKeyName.append(BLOCK_METRICS_SETTINGS_KEY_DELIMITER).append(source);
        }
        return blockMetricsKeyName.toString();
    }
}
