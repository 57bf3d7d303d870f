// Stand-in for the host runtime's telemetry client (com.amazonaws.greengrass.common), which hands
// telemetry to the host. Here each event becomes one JSON line written through the host logger.
package com.amazonaws.greengrass.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes telemetry events as JSON lines through a {@link GreengrassLogger}.
 */
public class GreengrassTelemetryClient {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final GreengrassLogger logger;

    public GreengrassTelemetryClient(GreengrassLogger logger) {
        this.logger = logger;
    }

    /**
     * Writes the event as one JSON line at INFO level.
     *
     * @param event the event to emit
     * @throws JsonProcessingException if the event cannot be written as JSON
     */
    public void emitTelemetry(TelemetryEvent event) throws JsonProcessingException {
        logger.log(LogLevel.INFO, MAPPER.writeValueAsString(event));
    }
}
