/*
 * Pairs the endpoint URL with a request-signer kind, both fixed at construction. The nested enum
 * lists the three signer kinds a configuration can name.
 */
package com.amazon.client.metrics.configuration;

/**
 * Where the HTTP transport posts batches and how it signs them.
 */
public class HttpConfiguration {

    public enum HttpRequestSignerType {
        NONE,
        DCP,
        DCP_OAUTH
    }

    private final String mUrl;
    private final HttpRequestSignerType mHttpRequestSignerType;

    public HttpConfiguration(String url, HttpRequestSignerType httpRequestSignerType) {
        mUrl = url;
        mHttpRequestSignerType = httpRequestSignerType;
    }

    public String getUrl() {
        return mUrl;
    }

    public HttpRequestSignerType getHttpRequestSignerType() {
        return mHttpRequestSignerType;
    }
}
