/*
 * Possible states of a stream's last upload, read from its export state.
 */
package com.amazonaws.iot.greengrass.streammanager.export.upload;

public enum UploadStatus {
    IN_PROGRESS,
    SUCCESS,
    FAILURE
}
