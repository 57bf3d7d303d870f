// Stand-in for the host runtime's telemetry library (com.amazonaws.greengrass.common): one event.
package com.amazonaws.greengrass.common;

import java.util.List;

/**
 * The metrics of one emit, with the time (epoch milliseconds as text) and namespace they belong to.
 */
public class TelemetryEvent {
    private final String timestamp;
    private final String namespace;
    private final List<TelemetryMetric> metrics;

    public TelemetryEvent(String timestamp, String namespace, List<TelemetryMetric> metrics) {
        this.timestamp = timestamp;
        this.namespace = namespace;
        this.metrics = metrics;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getNamespace() {
        return namespace;
    }

    public List<TelemetryMetric> getMetrics() {
        return metrics;
    }
}
