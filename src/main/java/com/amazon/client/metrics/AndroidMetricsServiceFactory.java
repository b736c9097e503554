/*
 * Plugs Android-specific parts into the hooks of BaseMetricsServiceFactory: a TComm transport, DCP
 * request signers, a trigger evaluator backed by SettingsCache, NOS and urgent batch transmitters,
 * and a configuration whose network and pipeline parts are wrapped in remote-settings-based
 * versions. Each override switches on a value from mMetricsConfiguration and builds its own
 * component for the cases it knows. Every other case is passed to the base implementation.
 * createMetricsService builds the service through the base class, then broadcasts a request that
 * registers the service with NOS. shutdown stops the static NosMetricsBroadcastReceiver state
 * before the base shutdown runs.
 */
package com.amazon.client.metrics;

import amazon.communication.CommunicationBaseException;
import amazon.communication.DeviceConnectionPolicyBuilder;
import amazon.communication.authentication.RequestSigner;
import amazon.communication.connection.ConnectionPolicy;
import amazon.communication.identity.EndpointIdentity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.amazon.client.metrics.batch.queue.ByteArrayQueue;
import com.amazon.client.metrics.batch.transmitter.BatchTransmitter;
import com.amazon.client.metrics.batch.transmitter.NosMetricsBroadcastReceiver;
import com.amazon.client.metrics.batch.transmitter.NosPeriodicBatchTransmitter;
import com.amazon.client.metrics.batch.transmitter.UploadResultBroadcaster;
import com.amazon.client.metrics.batch.transmitter.UrgentBatchTransmitter;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.client.metrics.configuration.MetricsConfiguration;
import com.amazon.client.metrics.configuration.MetricsConfigurationException;
import com.amazon.client.metrics.configuration.NetworkType;
import com.amazon.client.metrics.configuration.RemoteSettingsBasedNetworkConfiguration;
import com.amazon.client.metrics.configuration.RemoteSettingsBasedPipelineConfiguration;
import com.amazon.client.metrics.configuration.TransportType;
import com.amazon.client.metrics.transport.MetricsTransport;
import com.amazon.client.metrics.transport.TCommMetricsTransport;
import com.amazon.client.metrics.trigger.MetricEntryTriggerEvaluator;
import com.amazon.client.metrics.trigger.SettingsCacheBackedTriggerRuleDataSource;
import com.amazon.client.metrics.trigger.SettingsCacheBackedTriggerRuleId;
import com.amazon.client.metrics.trigger.TriggerAction;
import com.amazon.client.metrics.trigger.TriggerEvaluator;
import com.amazon.client.metrics.trigger.TriggerExpressionCodec;
import com.amazon.client.metrics.trigger.TriggerRuleDataSource;
import com.amazon.client.metrics.trigger.TriggerRuleId;
import com.amazon.client.metrics.trigger.UploadLogsTriggerAction;
import com.amazon.communication.authentication.DcpOAuthRequestSigner;
import com.amazon.communication.authentication.DcpRequestSigner;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.device.utils.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for initializing components required to construct {@link MetricsService} and their connections in android.
 */
public class AndroidMetricsServiceFactory extends BaseMetricsServiceFactory {

    /**
     * Minutes in which we’re planning to send every period all measurements that occurred over the current period.
     */
    protected static final int PERIODIC_METRIC_REPORTER_PERIOD_MINS = 15;


    public AndroidMetricsServiceFactory(Context context, DeviceUtil deviceUtil) throws MetricsConfigurationException {
        super(context, deviceUtil);
    }

    /**
     * Both constructors only pass their arguments to the base factory; this one lets the caller
     * supply a MetricsConfiguration instead of one loaded from the context.
     */
    public AndroidMetricsServiceFactory(Context context, DeviceUtil deviceUtil, MetricsConfiguration metricsConfiguration) throws MetricsConfigurationException {
        super(context, deviceUtil, metricsConfiguration);
    }

    @Override
    public MetricsService createMetricsService() {
        MetricsService metricsService = super.createMetricsService();

        // The broadcast is sent from a new thread, so the service is returned without waiting for
        // sendBroadcast. setComponent makes the intent explicit, so it is delivered only to
        // NosMetricsBroadcastReceiver in this package.
        Thread metricsBroadcastThread = new Thread(new Runnable() {

            @Override
            public void run() {
                log.info("createMetricsService", "Sending ACTION_REGISTER_METRICS_SERVICE_WTIH_NOS intent.");
                mContext.sendBroadcast(
                        new Intent("com.amazon.intent.action.REGISTER_METRICS_SERVICE_WTIH_NOS")
                        .setComponent(new ComponentName(mContext, NosMetricsBroadcastReceiver.class)));
            }

        });
        metricsBroadcastThread.start();
        return metricsService;
    }

    @Override
    protected MetricsTransport createMetricsTransport() {
        MetricsTransport metricsTransport;
        // Only TCOMM is handled here; every other transport type falls through to the base
        // factory's transport.
        switch (mMetricsConfiguration.getNetworkConfiguration().getTransportType()) {
        case TCOMM:
            try {
                metricsTransport = createTCommMetricsTransport();
            } catch (CommunicationBaseException e) {
                log.error("createMetricsTransport", "postInitialize failed", e);
                throw new RuntimeException(e);
            }
            break;
        default:
            metricsTransport = super.createMetricsTransport();
            break;
        }
        return metricsTransport;
    }





    @SuppressWarnings("WeakerAccess")
    public TCommMetricsTransport createTCommMetricsTransport() throws CommunicationBaseException {
        try {
            // The connection needs Wi-Fi unless WAN is an allowed network type. It never roams and
            // is long-lived, and it is not limited to request/response.
            ConnectionPolicy connectionPolicy = new DeviceConnectionPolicyBuilder().setIsWiFiNecessary(isWiFiNecessaryForTComm())
                    .setIsRoamingAllowed(false).setIsShortLived(false).setIsLowLatencyNecessary(false).setIsRequestResponseOnly(false)
                    .build();
            EndpointIdentity monitoringServiceIdentity = mMetricsConfiguration.getEndpointIdentity();

            return new TCommMetricsTransport(mContext, monitoringServiceIdentity, connectionPolicy, 106);
        } catch (IllegalAccessException e) {
            throw new CommunicationBaseException(e);
        }
    }

    private boolean isWiFiNecessaryForTComm() {
        // For example, a network type set without WAN gives true, so TComm waits for Wi-Fi; any
        // set that contains WAN gives false.
        return (!mMetricsConfiguration.getNetworkConfiguration().getNetworkTypes().contains(NetworkType.WAN));
    }

    @Override
    protected RequestSigner createRequestSigner() {

        RequestSigner requestSigner;
        // DCP and DCP_OAUTH get signers built on the Android context; any other signer type uses
        // the base factory's signer.
        switch (mMetricsConfiguration.getHttpConfiguration().getHttpRequestSignerType()) {
        case DCP:
            requestSigner = new DcpRequestSigner(mContext);
            break;
        case DCP_OAUTH:
            requestSigner = new DcpOAuthRequestSigner(mContext);
            break;
        default:
            requestSigner = super.createRequestSigner();
            break;
        }
        return requestSigner;
    }

    @Override
    protected TriggerEvaluator createTriggerEvaluator() {
        TriggerExpressionCodec triggerExpressionCodec = new TriggerExpressionCodec();
        // Trigger rules are read through SettingsCache.getInstance(), so SettingsCache must
        // already have a context; AndroidMetricsServiceAdapter.onCreate sets one before it builds
        // this factory.
        TriggerRuleDataSource triggerRuleDataSource = new SettingsCacheBackedTriggerRuleDataSource(SettingsCache.getInstance());
        TriggerRuleId triggerRuleId = new SettingsCacheBackedTriggerRuleId();
        // A matching trigger rule starts a log upload. The evaluator also receives
        // mPeriodicMetricReporter, which it can use to report its own counts.
        TriggerAction triggerAction = new UploadLogsTriggerAction(mContext);
        return new MetricEntryTriggerEvaluator(triggerExpressionCodec, triggerRuleDataSource, triggerRuleId, triggerAction, mPeriodicMetricReporter);
    }

    @Override
    protected BatchTransmitter createBatchTransmitter(ByteArrayQueue batchQueue, MetricsTransport metricsTransport,
            UploadResultBroadcaster uploadResultBroadcaster, BatchPipelineConfiguration batchPipelineConfiguration) {

        BatchTransmitter batchTransmitter;

        // Both transmitters built here get the configured period combined with
        // mTransmissionOffsetMillis through addOffset. The base fallback receives only the
        // configuration.
        long transmissionPeriod = addOffset(batchPipelineConfiguration.getTransmissionPeriodMillis(),
                mTransmissionOffsetMillis);
        // if it's streaming, then it needs to be urgent batch
        if (mMetricsConfiguration.getNetworkConfiguration().getTransportType().equals(TransportType.OUTPUT_STREAM)) {
            batchTransmitter = new UrgentBatchTransmitter(
                    batchQueue,
                    metricsTransport,
                    uploadResultBroadcaster,
                    batchPipelineConfiguration,
                    mPeriodicMetricReporter,
                    transmissionPeriod);
        } else {
            switch (batchPipelineConfiguration.getBatchTransmitterType()) {
            // With a non-streaming transport, NOS pipelines use the periodic NOS transmitter;
            // other transmitter types are built by the base factory.
            case NOS:
                batchTransmitter = new NosPeriodicBatchTransmitter(batchQueue, metricsTransport,
                                                                   uploadResultBroadcaster, batchPipelineConfiguration, mPeriodicMetricReporter,
                                                                   transmissionPeriod);
                break;
            default:
                batchTransmitter = super.createBatchTransmitter(batchQueue, metricsTransport, uploadResultBroadcaster,
                        batchPipelineConfiguration);
                break;
            }
        }
        return batchTransmitter;
    }

    /**
     * Overrides {@link BaseMetricsServiceFactory#getMetricsConfiguration(android.content.Context)} to return an {@link MetricsConfiguration} that can change during the lifetime
     * of the {@link MetricsService}.
     *
     * @param context Android context
     */
    @Override
    protected MetricsConfiguration getMetricsConfiguration(Context context) throws MetricsConfigurationException {

        // The static configuration is loaded first. Its parts then seed wrappers whose values can
        // change while the service runs.
        MetricsConfiguration metricsConfiguration = super.getMetricsConfiguration(context);

        RemoteSettingsBasedNetworkConfiguration rsmNetworkConfiguration = new RemoteSettingsBasedNetworkConfiguration(
                metricsConfiguration.getNetworkConfiguration());
        Map<Priority, BatchPipelineConfiguration> pipelineConfigurationMap = new HashMap<Priority, BatchPipelineConfiguration>();

        for (Priority priority : Priority.values()) {
            BatchPipelineConfiguration batchPipelineConfiguration = metricsConfiguration.getPipelineConfiguration(priority);
            // A priority without a pipeline is left out of the map, so the returned configuration
            // also has no pipeline for it.
            if (batchPipelineConfiguration == null) {
                log.debug("loadMetricsConfiguration", "Skipping as no batch pipeline for priority " + priority);
            } else {
                RemoteSettingsBasedPipelineConfiguration rsmBatchPipelineConfiguration = new RemoteSettingsBasedPipelineConfiguration(
                        priority, metricsConfiguration.getPipelineConfiguration(priority));
                pipelineConfigurationMap.put(priority, rsmBatchPipelineConfiguration);
            }
        }

        // Codec and HTTP configurations are passed through unchanged; only the network and
        // pipeline parts become settings-based.
        return new MetricsConfiguration(rsmNetworkConfiguration, metricsConfiguration.getCodecConfiguration(),
                metricsConfiguration.getHttpConfiguration(), pipelineConfigurationMap);
    }

    @Override
    public void shutdown() {
        // The receiver's static state is shut down before the base factory releases the rest of
        // the components.
        NosMetricsBroadcastReceiver.shutdown();
        super.shutdown();
    }

}
