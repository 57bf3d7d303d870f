// Stand-in for the cloud SDK's IoT SiteWise value: a variant, its timestamp and quality.
package com.amazonaws.services.iotsitewise.model;

import lombok.Data;

@Data
public class AssetPropertyValue {
    private Variant value;
    private TimeInNanos timestamp;
    private String quality;
}
