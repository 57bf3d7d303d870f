package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.greengrass.streammanager.model.export.HTTPConfig;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPDestination implements Destination {
    private static final String EXPORT_TIMESTAMP_HEADER = "x-amzn-export-timestamp";
    private static final Logger LOGGER = LogManager.getLogger();
    public static final int MAX_BATCH_SIZE = 100;

    private final String uri;
    private final CloseableHttpClient httpClient;

    public HTTPDestination(final CloseableHttpClient httpClient, final String uri) {
        this.httpClient = httpClient;
        this.uri = uri;
    }


    @Override
    public void sendMessage(List<Message> messages) throws ExportDestinationException {
        LOGGER.debug("Sending {} messages to HTTP endpoint", messages.size());
        // Each message is its own POST; if one fails, the rest are not sent, and those already
        // posted stay sent.
        for (Message m : messages) {
            final HttpPost httpPost = new HttpPost(uri);

            HttpEntity entity = new ByteArrayEntity(m.getPayload());
            httpPost.setEntity(entity);
            httpPost.setHeader(EXPORT_TIMESTAMP_HEADER, Long.toString(System.currentTimeMillis()));
            // The response is closed without reading its status, so any reply counts as success;
            // only an IOException fails the send.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

            } catch (IOException e) {
                LOGGER.error("encountered error while posting messages to HTTP endpoint", e);
                throw new ExportDestinationException("Export to destination fails", e);
            }
        }
    }

    /**
     * Null or empty lists pass. A null URI surfaces as NullPointerException and is reported as
     * malformed, like a syntax error.
     */
    public static void validateConfigs(List<HTTPConfig> configs) throws BadRequestException {
        if (configs == null || configs.isEmpty()) {
            return;
        }
        for (HTTPConfig config : configs) {
            try {
                new URI(config.getUri());
            } catch (NullPointerException | URISyntaxException e) {
                throw new BadRequestException("Malformed URI");
            }
        }
    }
}
