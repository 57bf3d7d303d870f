// Stand-in for the cloud SDK's S3 client interface.
package com.amazonaws.services.s3;

import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.util.List;

public interface AmazonS3 {
    /**
     * The SDK's putObject returns a PutObjectResult and completeMultipartUpload a
     * CompleteMultipartUploadResult; these return nothing.
     */
    void putObject(PutObjectRequest request);

    InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request);

    UploadPartResult uploadPart(UploadPartRequest request);

    /**
     * The parts uploaded so far, by part number.
     */
    List<PartETag> listParts(ListPartsRequest request);

    void completeMultipartUpload(CompleteMultipartUploadRequest request);

    void abortMultipartUpload(AbortMultipartUploadRequest request);
}
