/*
 * Application subclass adding nothing to Android's default Application behavior.
 */
package com.amazon.client.metrics;

import android.app.Application;

public class MetricsServiceApplication extends Application {
}
