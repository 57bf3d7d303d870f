package com.amazonaws.iot.greengrass.streammanager.export.filter;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStream;
import com.amazonaws.iot.greengrass.streammanager.export.LastExportState;
import com.amazonaws.iot.greengrass.streammanager.export.upload.UploadStatus;

import java.util.function.Predicate;

public class InProgressUploadPredicate implements Predicate<ExportStream> {

    /**
     * Exclude already in progress uploads.
     * @param exportStream the export stream
     * @return whether the input stream should be processed
     */
    @Override
    public boolean test(final ExportStream exportStream) {
        final LastExportState lastExportState = exportStream.getStates();
        // Any status other than IN_PROGRESS passes, including FAILURE; a null status throws here
        // rather than counting as idle.
        return !lastExportState.getUploadStatus().equals(UploadStatus.IN_PROGRESS);
    }
}
