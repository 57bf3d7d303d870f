package com.amazonaws.iot.greengrass.streammanager.utils;

import com.amazonaws.greengrass.streammanager.model.MessageStreamDefinition;
import com.amazonaws.greengrass.streammanager.model.Persistence;
import com.amazonaws.greengrass.streammanager.util.BadValidationAnnotation;
import com.amazonaws.greengrass.streammanager.util.CachingValidator;
import com.amazonaws.iot.greengrass.streammanager.exceptions.BadRequestException;
import com.amazonaws.iot.greengrass.streammanager.export.ExportManager;
import com.amazonaws.iot.greengrass.streammanager.store.Store;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class allows validation of annotations denoting parameter requirements.
 */
public final class InputValidation {
    /**
     * One shared validator backs the single-argument overload so its cache is reused across
     * requests.
     */
    private static final CachingValidator VALIDATOR = new CachingValidator();
    private static final Logger LOGGER = LogManager.getLogger();

    private InputValidation() {
    }

    /**
     * Validates the given input and throws and exception if validation fails.
     *
     * @param request                the input to validate
     * @param validator the validator
     * @param <T>       the type of request
     * @throws BadRequestException if the validation fails
     */
    public static <T> void validateRequest(T request, CachingValidator validator) throws BadRequestException {
        try {
            // Violations come back as one message, which becomes the BadRequestException text.
            Optional<String> violations = validator.validate(request);
            if (violations.isPresent()) {
                throw new BadRequestException(violations.get());
            }
        } catch (BadValidationAnnotation e) {
            // An invalid validation annotation is reported to the caller as a bad request too, not
            // as an internal error.
            throw new BadRequestException(e.getMessage());
        }

    }

    /**
     * Validates the given input using default validator and throws and exception if validation fails.
     *
     * @param request                the input to validate
     * @param <T>       the type of request
     * @throws BadRequestException if the validation fails
     */
    public static <T> void validateRequest(T request) throws BadRequestException {
        validateRequest(request, VALIDATOR);
    }

    /**
     * Validates the given {@link MessageStreamDefinition}, logging warnings for questionable settings.
     *
     * @param definition definition to check
     * @param store store to check
     * @throws BadRequestException if the export definition is invalid
     */
    public static void validateMessageStreamDefinition(MessageStreamDefinition definition, Store store) throws BadRequestException {
        // -1 is passed when there is no newest sequence number to check export definitions
        // against.
        validateMessageStreamDefinition(definition, -1, store);
    }

    /**
     * Validates the given {@link MessageStreamDefinition}, logging warnings for questionable settings,
     * and validates its export definition against the newest sequence number of the stream.
     *
     * @param definition definition to check
     * @param newestSeqNum newest sequence number in the stream
     * @param store store to check
     * @throws BadRequestException if the export definition is invalid
     */
    public static void validateMessageStreamDefinition(MessageStreamDefinition definition, long newestSeqNum,
                                                       Store store)
            throws BadRequestException {
        // These checks only log warnings; they never reject the definition.
        if (definition.getFlushOnWrite() != null && Persistence.Memory.equals(definition.getPersistence())) {
            LOGGER.warn("Setting flushOnWrite with persistence set to memory has no effect.");
        }
        if (definition.getMaxSize() != null && definition.getStreamSegmentSize() != null) {
            // A warning is logged only when both sizes are set and the max size is strictly
            // smaller than the segment size.
            if (definition.getMaxSize().longValue() < definition.getStreamSegmentSize().longValue()) {
                LOGGER.warn("Setting Segment Size greater than Max Size is not recommended.");
            }
        }
        if (definition.getExportDefinition() != null) {
            // Only the export definition can fail validation here, and only when one is present.
            ExportManager.validateDefs(definition.getExportDefinition(), newestSeqNum, store);
        }
    }
}
