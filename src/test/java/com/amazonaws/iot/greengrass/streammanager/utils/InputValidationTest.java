/*
 * Calls InputValidation.validateRequest directly on an update request and a read request. Two
 * helpers build them valid except for the values a test passes in. assertRefused checks only the
 * leading field path of the message, so the wording after it can change without breaking these
 * tests.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.ReadMessagesOptions;
import com.amazonaws.greengrass.streammanager.model.StrategyOnFull;
import com.amazonaws.greengrass.streammanager.model.export.ExportDefinition;
import com.amazonaws.greengrass.streammanager.model.export.HTTPConfig;
import com.amazonaws.greengrass.streammanager.protocol.ReadMessagesRequest;
import com.amazonaws.greengrass.streammanager.protocol.UpdateMessageStreamRequest;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The request rules as the handlers apply them: a refused request becomes a BadRequestException whose message names
 * the field, nested objects and list elements included.
 */
class InputValidationTest {

    /**
     * The other fields hold values that goodRequestsPass shows are accepted, so a refusal comes
     * from name or httpBatchSize.
     */
    private static UpdateMessageStreamRequest update(String name, long httpBatchSize) {
        return new UpdateMessageStreamRequest().withRequestId("r1").withDefinition(new MessageStreamDefinition()
                .withName(name).withStrategyOnFull(StrategyOnFull.RejectNewData).withStreamSegmentSize(1024L)
                .withExportDefinition(new ExportDefinition().withHttp(List.of(new HTTPConfig()
                        .withIdentifier("h").withUri("http://127.0.0.1/").withBatchSize(httpBatchSize)))));
    }

    private static ReadMessagesRequest read(String streamName, Long maxMessageCount) {
        return new ReadMessagesRequest().withRequestId("r2").withStreamName(streamName).withReadMessagesOptions(
                new ReadMessagesOptions().withMinMessageCount(1L).withMaxMessageCount(maxMessageCount));
    }

    private static void assertRefused(Object request, String field) {
        final String message = assertThrows(BadRequestException.class,
                () -> InputValidation.validateRequest(request)).getMessage();
        // The trailing space keeps a path such as definition.name from matching a longer field
        // name that starts with it.
        assertTrue(message.startsWith(field + " "), message);
    }

    @Test
    void goodRequestsPass() {
        // Spaces, hyphens and dots inside a name are accepted.
        assertDoesNotThrow(() -> InputValidation.validateRequest(update("Sensor data-1.v2", 10)));
        // A leading underscore passes, while a leading dot, as in .hidden below, does not.
        assertDoesNotThrow(() -> InputValidation.validateRequest(read("_s", 10L)));
    }

    @Test
    void missingStreamNameIsRefused() {
        assertRefused(update(null, 10), "definition.name");
    }

    @ParameterizedTest
    @ValueSource(strings = {"", ".", "..", "../up", "a/b", "a\\b", ".hidden"})
    void unsafeFolderNameIsRefused(String name) {
        // Empty and dot-only names, either kind of path separator and a leading dot are all
        // refused under streamName.
        assertRefused(read(name, 10L), "streamName");
    }

    @Test
    void zeroCountsAreRefusedInNestedObjectsAndLists() {
        assertRefused(read("s", 0L), "readMessagesOptions.maxMessageCount");
        // List elements are named by their index in brackets after the list's path.
        assertRefused(update("s", 0), "definition.exportDefinition.http[0].batchSize");
    }
}
