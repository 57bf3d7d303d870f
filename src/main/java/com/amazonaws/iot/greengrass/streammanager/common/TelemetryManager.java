/*
 * Collects telemetry metrics by name in a concurrent map and sends them in batches through the
 * telemetry client. Callers add or merge values with scheduleTelemetry. A repeating task, started
 * in the constructor, empties the map each period, stamps the batch with the clock's millisecond
 * time and the StreamManager namespace, and emits it as one event. Serialization errors are logged
 * rather than thrown, so the repeating task keeps running until shutdown stops the executor.
 */
package com.amazonaws.iot.greengrass.streammanager.common;

import com.amazonaws.greengrass.common.GreengrassTelemetryClient;
import com.amazonaws.greengrass.common.TelemetryEvent;
import com.amazonaws.greengrass.common.TelemetryMetric;
import com.amazonaws.iot.greengrass.streammanager.utils.ExecutorUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.Nullable;

@Log4j2
public class TelemetryManager {

    public static final String NAMESPACE = "StreamManager";

    private final ScheduledExecutorService executor;
    /**
     * Keyed by metric name, so at most one pending metric per name exists between emissions; it is
     * concurrent because callers write while the scheduled task drains it.
     */
    private final Map<String, TelemetryMetric> metrics = new ConcurrentHashMap<>();

    private final GreengrassTelemetryClient telemetryClient;
    private final Clock clock;

    public enum AggregationType {
        SUM,
    }

    public TelemetryManager(final ScheduledExecutorService executorService,
                            final long delay, final TimeUnit timeUnit,
                            final GreengrassTelemetryClient telemetryClient,
                            final Clock clock) {
        this.executor = executorService;
        this.clock = clock;

        this.telemetryClient = telemetryClient;

        // The initial delay is 0, so the first run happens at once; after that, each run starts
        // delay after the previous one finishes.
        this.executor.scheduleWithFixedDelay(() -> {
            if (metrics.isEmpty()) {
                // nothing to emit
                return;
            }
            List<TelemetryMetric> metricArrayList = new ArrayList<>();
            // Removing each entry as it is copied empties the map, so the next period's sums start
            // from zero.
            metrics.keySet().forEach(metricName -> {
                metricArrayList.add(metrics.remove(metricName));
            });
            TelemetryEvent event = new TelemetryEvent(Long.toString(clock.millis()), NAMESPACE, metricArrayList);
            try {
                telemetryClient.emitTelemetry(event);
            } catch (JsonProcessingException e) {
                log.error("Unable to emit Telemetry due to error:", e);
            }
        }, 0, delay, timeUnit);
    }

    public void scheduleTelemetry(@NonNull TelemetryMetric metric,
                                  @Nullable final AggregationType aggregationType) {
        // compute is atomic per key, so concurrent calls for the same name do not lose additions.
        // For example, with a pending value 3 and a new value 5 under SUM, 8 is stored, keeping
        // the new metric's name and unit; with no pending entry or a null aggregation type, the
        // new metric replaces the old one.
        metrics.compute(metric.getN(), (name, m) -> {
            if (m == null || aggregationType == null) {
                return metric;
            } else if (AggregationType.SUM.equals(aggregationType)) {
                return new TelemetryMetric(metric.getN(), metric.getV() + m.getV(), metric.getU());
            } else {
                log.error("Unknown aggregation type {}", aggregationType);
                return metric;
            }
        });
    }

    public void shutdown() {
        ExecutorUtil.shutdown(executor, log);
    }

}
