// Stand-in for the cloud SDK's IoT SiteWise entry: the values of one asset property.
package com.amazonaws.services.iotsitewise.model;

import java.util.List;

import lombok.Data;

@Data
public class PutAssetPropertyValueEntry {
    private String entryId;
    private String assetId;
    private String propertyId;
    private String propertyAlias;
    private List<AssetPropertyValue> propertyValues;
}
