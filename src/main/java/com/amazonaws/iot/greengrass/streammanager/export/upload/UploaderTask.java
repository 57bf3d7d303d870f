/*
 * Describes one unit of export work: it names its export stream and may produce an upload result.
 * Implementations that don't override upload throw UnsupportedOperationException when it is
 * called.
 */
package com.amazonaws.iot.greengrass.streammanager.export.upload;

import com.amazonaws.iot.greengrass.streammanager.export.ExportStreamIdentifierV1;

public interface UploaderTask {
    /**
     * Use a default implementation since an UploaderTask can optionally implement the upload method.
     *
     * @return the upload task result
     */
    default UploadTaskResult upload() {
        throw new UnsupportedOperationException("Method not implemented");
    }

    /**
     * Get the identifier for a uploader task.
     *
     * @return the export stream identifier
     */
    ExportStreamIdentifierV1 getExportStreamIdentifier();
}
