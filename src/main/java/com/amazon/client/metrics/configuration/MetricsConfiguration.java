package com.amazon.client.metrics.configuration;

import amazon.communication.identity.EndpointIdentity;

import com.amazon.client.metrics.Priority;
import com.amazon.dcp.settings.SettingString;

import java.util.Map;

/**
 * The whole configuration: network, codec, HTTP and one pipeline per priority.
 */
public class MetricsConfiguration {

    /**
     * Setting naming the TComm endpoint as "host:port".
     */
    private static final String TCOMM_ENDPOINT_KEY = "MetricsTCommEndpoint";
    private static final String DEFAULT_TCOMM_ENDPOINT = "localhost:4430";

    private final NetworkConfiguration mNetworkConfiguration;
    private final CodecConfiguration mCodecConfiguration;
    private final HttpConfiguration mHttpConfiguration;
    private final Map<Priority, BatchPipelineConfiguration> mPipelineConfigurations;

    public MetricsConfiguration(NetworkConfiguration networkConfiguration, CodecConfiguration codecConfiguration,
            HttpConfiguration httpConfiguration, Map<Priority, BatchPipelineConfiguration> pipelineConfigurations) {
        mNetworkConfiguration = networkConfiguration;
        mCodecConfiguration = codecConfiguration;
        mHttpConfiguration = httpConfiguration;
        mPipelineConfigurations = pipelineConfigurations;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return mNetworkConfiguration;
    }

    public CodecConfiguration getCodecConfiguration() {
        return mCodecConfiguration;
    }

    public HttpConfiguration getHttpConfiguration() {
        return mHttpConfiguration;
    }

    /**
     * @return the priority's pipeline, or null when it has none.
     */
    public BatchPipelineConfiguration getPipelineConfiguration(Priority priority) {
        return mPipelineConfigurations.get(priority);
    }

    /**
     * @return the TComm endpoint, read from settings on each call.
     */
    public EndpointIdentity getEndpointIdentity() {
        return new EndpointIdentity(new SettingString(TCOMM_ENDPOINT_KEY, DEFAULT_TCOMM_ENDPOINT).getValue());
    }
}
