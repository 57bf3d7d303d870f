/*
 * Posts stream messages to one URI through the given Apache HttpClient in one of two modes.
 * JSON_BATCHED sends the whole list as a single JSON array in one POST. Any other format sends one
 * POST per message with the raw payload as the body. Every request carries an export timestamp
 * header in epoch milliseconds. A non-200 status, an IO failure or a serialization failure becomes
 * ExportDestinationException. Success returns the message count, the payload bytes and the last
 * sequence number. validateConfigs checks URIs and start sequence numbers.
 */
package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.ExportFormat;
import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.greengrass.streammanager.model.export.HTTPConfig;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.exceptions.ExportDestinationException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.export.OnMessagesDeletedResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for Exporting to HTTP destinations.
 */
public class HTTPDestination implements Destination {

    /**
     * Set on each request to System.currentTimeMillis() at the moment the request is built.
     */
    private static final String EXPORT_TIMESTAMP_HEADER = "x-amzn-export-timestamp";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A single static mapper is shared by all instances to serialize message lists; Jackson's
     * ObjectMapper can be shared for writing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final int MAX_BATCH_SIZE = 100;

    private final String uri;
    private ExportFormat exportFormat;

    private final CloseableHttpClient httpClient;

    /**
     * HTTP Destination.
     * @param httpClient CloseableHttpClient
     * @param uri uri
     * @param exportFormat format to use when exporting to destination
     */
    public HTTPDestination(CloseableHttpClient httpClient, String uri, ExportFormat exportFormat) {
        this.httpClient = httpClient;
        this.uri = uri;
        this.exportFormat = exportFormat;
    }

    @Override
    public SendMessageResponse sendMessage(
            List<Message> messages, DestinationContext destinationContext) throws ExportDestinationException {

        LOGGER.debug("Sending {} messages to HTTP endpoint with export format as {}",
                messages.size(), exportFormat);
        // A null exportFormat is not JSON_BATCHED, so it takes the raw per-message path.
        if (ExportFormat.JSON_BATCHED.equals(exportFormat)) {
            return sendMessageAsJsonBatched(messages);
        }
        return sendMessageAsRawNotBatched(messages);
    }

    @Override
    public void validateRequestPayload(byte[] payload) {
        // Pass by default.
    }

    @Override
    public Optional<OnMessagesDeletedResponse> onMessagesDeleted(Long oldestSequenceNumber,
                                                                 DestinationContext destinationContext,
                                                                 String deleteReason) {
        // HTTP Destination doesn't need to know if the message are deleted at the moment
        return Optional.empty();
    }

    /**
     * Sends messages in list order, one request each. The counters and the last sequence number
     * advance only after each request passes the status check. A failure partway through throws,
     * and the counts gathered so far are dropped.
     */
    private SendMessageResponse sendMessageAsRawNotBatched(List<Message> messages) throws ExportDestinationException {
        SendMessageResponse sendMessageResponse = new SendMessageResponse();
        for (Message m : messages) {
            HttpPost httpPost = new HttpPost(uri);
            HttpEntity entity = new ByteArrayEntity(m.getPayload());
            httpPost.setEntity(entity);
            httpPost.setHeader(EXPORT_TIMESTAMP_HEADER, Long.toString(System.currentTimeMillis()));
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                // A null response or null status line counts as success. Any status other than
                // exactly 200 fails, so 201 or 204 also throw.
                if (response != null && response.getStatusLine() != null
                        && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    LOGGER.error("encountered error while posting messages to HTTP endpoint");
                    throw new ExportDestinationException("Export to destination fails");
                }
                sendMessageResponse.setBytesExported(sendMessageResponse.getBytesExported() + m.getPayload().length);
                sendMessageResponse.setMessagesExported(sendMessageResponse.getMessagesExported() + 1);
                sendMessageResponse.setLastExportedSequenceNumber(m.getSequenceNumber());
            } catch (IOException e) {
                LOGGER.error("encountered error while posting messages to HTTP endpoint", e);
                throw new ExportDestinationException("Export to destination fails", e);
            }
        }
        return sendMessageResponse;
    }

    /**
     * Serializes the Message objects themselves with Jackson into one UTF-8 JSON body, so a single
     * status code decides the fate of the whole batch.
     */
    private SendMessageResponse sendMessageAsJsonBatched(List<Message> messages)
            throws ExportDestinationException {
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
        httpPost.setHeader(EXPORT_TIMESTAMP_HEADER, Long.toString(System.currentTimeMillis()));

        SendMessageResponse sendMessageResponse = new SendMessageResponse();
        final String messagesString;
        try {
            messagesString = MAPPER.writeValueAsString(messages);
        } catch (JsonProcessingException ex) {
            LOGGER.error("encountered error while posting messages to HTTP endpoint", ex);
            throw new ExportDestinationException("Export to destination fails", ex);
        }

        final HttpEntity entity = new StringEntity(messagesString, StandardCharsets.UTF_8);
        httpPost.setEntity(entity);

        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            if (response != null && response.getStatusLine() != null
                    && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                LOGGER.error("encountered error while posting messages to HTTP endpoint");
                throw new ExportDestinationException("Export to destination fails");
            }
            // Counts only raw payload bytes, not the size of the JSON body; for example, three
            // 10-byte payloads report 30.
            final int bytesExported = messages.stream().map(m -> m.getPayload().length)
                    .reduce(0, Integer::sum);
            // Takes the sequence number of the last list element, so it needs a non-empty list.
            final long lastExportedSequenceNumber = messages.get(messages.size() - 1).getSequenceNumber();
            sendMessageResponse.setBytesExported(bytesExported);
            sendMessageResponse.setMessagesExported(messages.size());
            sendMessageResponse.setLastExportedSequenceNumber(lastExportedSequenceNumber);
        } catch (IOException e) {
            LOGGER.error("encountered error while posting messages to HTTP endpoint", e);
            throw new ExportDestinationException("Export to destination fails", e);
        }

        return sendMessageResponse;
    }

    /**
     * A null or empty config list passes. Each URI must parse as a java.net.URI; a null URI makes
     * the constructor throw NullPointerException, which is reported as BadRequestException like a
     * syntax error. Each start sequence number is checked against the newest sequence number in
     * the stream.
     */
    public static void validateConfigs(
            List<HTTPConfig> configs, long newestSeqNum) throws BadRequestException {
        if (configs == null || configs.isEmpty()) {
            return;
        }
        for (HTTPConfig config : configs) {
            try {
                new URI(config.getUri());
            } catch (NullPointerException | URISyntaxException e) {
                throw new BadRequestException("Malformed URI");
            }
            ExportManager.validateExportStartSeqNum(config.getStartSequenceNumber(), newestSeqNum);
        }
    }

    @Override
    public String getHumanFriendlyName() {
        return "HTTP";
    }
}
