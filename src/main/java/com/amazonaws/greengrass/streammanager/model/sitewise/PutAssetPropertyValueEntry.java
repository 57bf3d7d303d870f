/*
 * Packs one entry of asset property values: a required entry ID, an optional asset ID, property ID
 * and alias, and a list of values, as a mutable bean built by chained with-calls.
 */
package com.amazonaws.greengrass.streammanager.model.sitewise;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Values of one asset property, given as the JSON payload of a message for IoT SiteWise.
 */
@Data
@NoArgsConstructor
public class PutAssetPropertyValueEntry {
    @NotNull
    private String entryId;
    /**
     * None of these three is required here, and nothing checks that at least one of them is set.
     */
    private String assetId;
    private String propertyId;
    private String propertyAlias;
    @NotNull
    @Size(min = 1)
    private List<AssetPropertyValue> propertyValues;

    public PutAssetPropertyValueEntry withEntryId(String entryId) {
        this.entryId = entryId;
        return this;
    }

    public PutAssetPropertyValueEntry withAssetId(String assetId) {
        this.assetId = assetId;
        return this;
    }

    public PutAssetPropertyValueEntry withPropertyId(String propertyId) {
        this.propertyId = propertyId;
        return this;
    }

    public PutAssetPropertyValueEntry withPropertyAlias(String propertyAlias) {
        this.propertyAlias = propertyAlias;
        return this;
    }

    public PutAssetPropertyValueEntry withPropertyValues(List<AssetPropertyValue> propertyValues) {
        this.propertyValues = propertyValues;
        return this;
    }
}
