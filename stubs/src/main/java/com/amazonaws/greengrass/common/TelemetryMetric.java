// Stand-in for the host runtime's telemetry library (com.amazonaws.greengrass.common): one metric.
package com.amazonaws.greengrass.common;

/**
 * A named metric value with its unit; the short property names are those of the JSON line.
 */
public class TelemetryMetric {
    private final String n;
    private final long v;
    private final String u;

    public TelemetryMetric(String n, long v, String u) {
        this.n = n;
        this.v = v;
        this.u = u;
    }

    public String getN() {
        return n;
    }

    public long getV() {
        return v;
    }

    public String getU() {
        return u;
    }
}
