// Stand-in for the cloud SDK's IoT SiteWise error codes; toString() is the code's text.
package com.amazonaws.services.iotsitewise.model;

public enum BatchPutAssetPropertyValueErrorCode {
    TimestampOutOfRangeException,
    InternalFailureException,
    ServiceUnavailableException,
    ThrottlingException,
    LimitExceededException
}
