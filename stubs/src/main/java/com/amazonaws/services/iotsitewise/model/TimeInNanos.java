// Stand-in for the cloud SDK's IoT SiteWise timestamp: seconds and a nanosecond offset.
package com.amazonaws.services.iotsitewise.model;

import lombok.Data;

@Data
public class TimeInNanos {
    private Long timeInSeconds;
    private Integer offsetInNanos;
}
