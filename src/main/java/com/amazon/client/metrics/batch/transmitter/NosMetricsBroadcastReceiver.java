/*
 * Bridges NOS network-transfer callbacks to the metrics service. A static list holds one entry per
 * pipeline, and each entry's position in the list is the registration id sent to NOS. A boot or
 * register-request broadcast registers every entry using its initial period. A NOS transfer
 * callback looks up its entry by id; when both result and detail are 1, it wakes the service and
 * notifies the listener. It then re-registers that entry with the configured period. An unknown id
 * asks the service to start. Entries must be added before a register-all broadcast, or they stay
 * unregistered until the next one.
 */
package com.amazon.client.metrics.batch.transmitter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.client.metrics.AndroidMetricsServiceAdapter;
import com.amazon.client.metrics.MetricsBroadcastReceiver;
import com.amazon.client.metrics.UploadIntentListener;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.device.nos.GenericNetworkOptimizationManagerImpl;
import com.amazon.device.nos.NetworkOptimizationManager;
import com.amazon.device.nos.TransferCriteria;
import com.amazon.device.nos.TransferCriteriaBuilder;
import com.amazon.dp.logger.DPLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BroadcastReceiver for intents received from NOS and the system.
 */
public class NosMetricsBroadcastReceiver extends MetricsBroadcastReceiver {
    private static final DPLogger log = new DPLogger("NosMetricsBroadcastReceiver");

    /**
     * Estimated size, in kilobytes, of the metrics data passed to NOS in the transfer criteria.
     */
    public static final int METRICS_DATA_SIZE_KB = 500;

    /**
     * Upload intent listeners registered with NOS. Static, since a new receiver instance is
     * created for each broadcast.
     */
    private static List<NosRegistration> sNosRegistrationList = new ArrayList<NosRegistration>();

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = (intent == null ? null : intent.getAction());
        log.verbose("onReceive", "NosMetricsBroadcastReceiver received an intent : " + intent.toString());

        // Boot and the explicit register request take the same path, so every stored entry is
        // registered again with NOS.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            log.info("onReceive", "ACTION_BOOT_COMPLETED received.");
            registerAllNosRegistrations(context);
        } else if ("com.amazon.intent.action.REGISTER_METRICS_SERVICE_WTIH_NOS".equals(action)) {
            log.info("onReceive", "ACTION_REGISTER_METRICS_SERVICE_WTIH_NOS received.");
            registerAllNosRegistrations(context);
        } else if ("com.amazon.intent.action.NOS_DATA_TRANSFER".equals(action)) {
            // Missing extras default to -1; a -1 registration id fails the range check and leads
            // to the start-service branch.
            int nosResultCode = intent.getIntExtra("extra_result_code",-1);
            int nosDetailCode = intent.getIntExtra("extra_detail_code",-1);
            int nosRegistrationId=intent.getIntExtra("extra_registration_id",-1);
            log.verbose("onReceive", "Received result and detail codes.", " result: ", nosResultCode, " detail: ", nosDetailCode, "registrationId: ", nosRegistrationId);

            // Ids are list positions assigned by insertion order in addNosRegistration. With two
            // entries, ids 0 and 1 are valid, while -1 or 2 are not.
            if (nosRegistrationId >= 0 && nosRegistrationId < getNosRegistrationList().size()) {
                NosRegistration nosRegistration = getNosRegistrationList().get(nosRegistrationId);
                // Result 1 with detail 1: criteria met under ideal conditions
                if (nosResultCode == 1
                        && nosDetailCode == 1) {
                    log.info("onReceive", "NOS criteria met and conditions are ideal. Notifying listeners.");

                    // The service is woken before the listener is notified, so the listener runs
                    // after the wake request has been issued.
                    Intent metricsServiceIntent=new Intent("com.amazon.client.metrics.ACTION_WAKEUP_METRICS");
                    metricsServiceIntent.setClass(context, AndroidMetricsServiceAdapter.class);
                    log.verbose("onReceive", "Sending WAKE intent to service");
                    context.startService(metricsServiceIntent);

                    nosRegistration.getUploadIntentListener().onUploadIntentReceived();
                } else {
                    log.info("onReceive", "NOS conditions are not ideal. Not notifying " +
                            "listeners.");
                }

                log.verbose("onReceive", "Re-registering with NOS.");
                // Re-registration happens after every valid callback, whatever the result. It uses
                // the pipeline configuration's period rather than the initial one, which is used
                // only on register-all.
                registerWithNos(context, nosRegistrationId,
                        nosRegistration.getBatchPipelineConfiguration().getTransmissionPeriodMillis());
            } else {
                // An out-of-range id also occurs after shutdown clears the list, because NOS still
                // holds the old ids.
                log.warn("onReceive", " Invalid NOS registration id. Metrics service may have stopped running.", nosRegistrationId);

                // Ask the metrics service to start
                Intent metricsServiceIntent=new Intent("com.amazon.client.metrics.ACTION_START_METRICS_SERVICE");
                metricsServiceIntent.setClass(context, AndroidMetricsServiceAdapter.class);
                log.verbose("onReceive", "Sending ACTION_START_METRICS_SERVICE intent to service");
                context.startService(metricsServiceIntent);
            }
        } else {
            // Actions not handled here are passed to the parent receiver.
            super.onReceive(context, intent);
        }
    }

    /**
     * Registers every stored NosRegistration with NOS, using its initial transmission period.
     *
     * @param context Application context.
     */
    private void registerAllNosRegistrations(final Context context) {
        // A single try wraps the whole loop, so an IllegalStateException at index i leaves the
        // entries after i unregistered until the next register broadcast.
        try {
            log.info("registerAllNosRegistrations", "Registering all NosRegistrations. Num of " +
                    "registrations:", getNosRegistrationList().size());
            // The loop index becomes the registration id, which keeps NOS ids aligned with list
            // positions.
            for (int i = 0; i < getNosRegistrationList().size(); ++i) {
                registerWithNos(context, i,
                        getNosRegistrationList().get(i).getInitialTransmissionPeriodMillis());
            }
        } catch(IllegalStateException e) {
            log.warn("registerAllNosRegistrations", "IllegalStateException occured. NOS may not have started up yet.", e);
        }
    }

    /**
     * Read-only view over the static list; later add or clear calls remain visible through it.
     */
    protected List<NosRegistration> getNosRegistrationList() {
        return Collections.unmodifiableList(sNosRegistrationList);
    }

    /**
     * Performs sending registration to nos
     *
     * @param context              Application context.
     * @param registrationId       registrationId identifier of the nosRegistration
     * @param transmissionPeriodMillis maximum transfer delay, in ms, passed to NOS
     */
    protected void registerWithNos(Context context, int registrationId, long transmissionPeriodMillis) {
        log.verbose("registerWithNos", "RegistrationId", registrationId, "Period", transmissionPeriodMillis);

        // Points NOS callbacks back at this receiver class, which is why onReceive handles the
        // transfer action.
        ComponentName componentName = new ComponentName(context, NosMetricsBroadcastReceiver.class);
        TransferCriteriaBuilder tcBuilder = new TransferCriteriaBuilder();
        // Each registration declares a fixed 500 KB size, the given maximum delay, and the id that
        // onReceive later uses as a list index.
        tcBuilder.setComponentName(componentName).setDataSizeKB(METRICS_DATA_SIZE_KB).
            setMaxTransferDelayMillis(transmissionPeriodMillis).setAllowAnyNetwork(false).setRegistrationId(registrationId);

        TransferCriteria transferCriteria = tcBuilder.build();
        NetworkOptimizationManager networkOptimizationManager =
            (NetworkOptimizationManager) context.getSystemService("com.amazon.device.nos.NetworkOptimizationManager");

        // When the system does not provide the NOS service, the generic singleton implementation
        // is used instead.
        if (networkOptimizationManager == null) {
            networkOptimizationManager = GenericNetworkOptimizationManagerImpl.getInstance(context);
        }

        // registerAllNosRegistrations catches IllegalStateException raised on this path; the
        // re-register call in onReceive does not.
        networkOptimizationManager.register(transferCriteria);

        log.verbose("registerWithNos", "Registration successful. Transfer Criteria = " + transferCriteria);
    }

    /**
     * Add a {@link com.amazon.client.metrics.UploadIntentListener} to receive callbacks from NOS.
     *
     * @param uploadIntentListener The {@code UploadIntentListener} to be notified of upload intents
     *                             from NOS.
     * @param batchPipelineConfiguration {@link com.amazon.client.metrics.configuration.BatchPipelineConfiguration}
     *                                    for this registration.
     * @param initialTransmissionPeriodMillis Initial time, in ms, between data transmissions to NOS.
     */
    public static void addNosRegistration(final UploadIntentListener uploadIntentListener,
                                          BatchPipelineConfiguration batchPipelineConfiguration,
                                          long initialTransmissionPeriodMillis) {
        // Appends without checking for duplicates, so adding the same listener twice yields two
        // ids and two NOS registrations.
        sNosRegistrationList
            .add(new NosRegistration(uploadIntentListener, batchPipelineConfiguration,
                    initialTransmissionPeriodMillis));
    }

    public static void shutdown() {
        // Clearing the list invalidates every id held by NOS, so their callbacks fall into the
        // start-service branch.
        sNosRegistrationList.clear();
    }

    /**
     * Bundle up the needed data for a NosRegistration so that we can recreate the registration when
     * re-registering.
     */
    static class NosRegistration {
        /**
         * Notified only when a callback reports result 1 with detail 1.
         */
        private UploadIntentListener mUploadIntentListener;
        /**
         * Supplies the transmission period used on every re-registration after a callback.
         */
        private BatchPipelineConfiguration mBatchPipelineConfiguration;
        /**
         * Used only when all entries are registered together on boot or a register request.
         */
        private long mInitialTransmissionPeriodMillis;

        public NosRegistration(UploadIntentListener uploadIntentListener,
                               BatchPipelineConfiguration batchPipelineConfiguration,
                               long initialTransmissionPeriodMillis) {
            mUploadIntentListener = uploadIntentListener;
            mBatchPipelineConfiguration = batchPipelineConfiguration;
            mInitialTransmissionPeriodMillis = initialTransmissionPeriodMillis;
        }

        public UploadIntentListener getUploadIntentListener() {
            return mUploadIntentListener;
        }

        public BatchPipelineConfiguration getBatchPipelineConfiguration() {
            return mBatchPipelineConfiguration;
        }

        public long getInitialTransmissionPeriodMillis() {
            return mInitialTransmissionPeriodMillis;
        }
    }
}
