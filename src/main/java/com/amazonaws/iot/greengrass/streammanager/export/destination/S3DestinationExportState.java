/*
 * Mutable, serializable record of an S3 multipart upload's progress: the upload ID, the collected
 * part ETags, the next part number, bytes sent, file size and sequence number, with Lombok
 * generating accessors, equality, toString and both constructors.
 */
package com.amazonaws.iot.greengrass.streammanager.export.destination;

import com.amazonaws.greengrass.streammanager.model.S3ExportTaskDefinition;
import com.amazonaws.services.s3.model.PartETag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class S3DestinationExportState implements Serializable {
    private String initResponseUploadId;
    private List<PartETag> partETags = new ArrayList<>();
    /**
     * S3 part numbers start at 1, so a fresh state begins there.
     */
    private int nextPartNumber = 1;
    private long totalBytesSent = 0;
    private long fileSize = -1;
    private Long sequenceNumber = -1L;
    @Nullable
    private S3ExportTaskDefinition taskDefinition;
}
