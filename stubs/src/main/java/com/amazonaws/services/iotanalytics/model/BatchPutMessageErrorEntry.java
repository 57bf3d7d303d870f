// Stand-in for the cloud SDK's IoT Analytics error entry: a refused message id and why.
package com.amazonaws.services.iotanalytics.model;

import lombok.Value;

@Value
public class BatchPutMessageErrorEntry {
    String messageId;
    String errorCode;
    String errorMessage;
}
