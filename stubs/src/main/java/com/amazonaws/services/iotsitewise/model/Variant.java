// Stand-in for the cloud SDK's IoT SiteWise variant: one of a string, integer, double or boolean value.
package com.amazonaws.services.iotsitewise.model;

import lombok.Data;

@Data
public class Variant {
    private String stringValue;
    private Integer integerValue;
    private Double doubleValue;
    private Boolean booleanValue;
}
