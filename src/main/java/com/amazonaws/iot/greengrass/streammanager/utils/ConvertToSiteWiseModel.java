package com.amazonaws.iot.greengrass.streammanager.utils;

import com.amazonaws.services.iotsitewise.model.AssetPropertyValue;
import com.amazonaws.services.iotsitewise.model.PutAssetPropertyValueEntry;
import com.amazonaws.services.iotsitewise.model.TimeInNanos;
import com.amazonaws.services.iotsitewise.model.Variant;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to convert the Stream Manager SiteWise model to the AWS SiteWise SDK model.
 */
public final class ConvertToSiteWiseModel {

    private ConvertToSiteWiseModel() { }

    /**
     * Convert a {@link com.amazonaws.greengrass.streammanager.model.sitewise.Variant}
     * to {@link com.amazonaws.services.iotsitewise.model.Variant}.
     *
     * @param smModel Stream Manager model for the data type to be sent to sitewise.
     * @return SiteWise model to be used with the AWS SiteWise SDK.
     */
    public static Variant convertToSiteWiseVariantModel(com.amazonaws.greengrass.streammanager.model.sitewise.Variant smModel) {
        // The source getters are not null-checked, so a null smModel throws NullPointerException,
        // while null fields are copied as null.
        final Variant siteWiseVariant = new Variant();
        siteWiseVariant.setBooleanValue(smModel.getBooleanValue());
        siteWiseVariant.setDoubleValue(smModel.getDoubleValue());
        // The source integer type is narrowed with intValue(), so values outside the int range
        // wrap rather than fail.
        if (smModel.getIntegerValue() != null) {
            siteWiseVariant.setIntegerValue(smModel.getIntegerValue().intValue());
        } else {
            siteWiseVariant.setIntegerValue(null);
        }
        siteWiseVariant.setStringValue(smModel.getStringValue());
        return siteWiseVariant;
    }

    /**
     * Convert a {@link com.amazonaws.greengrass.streammanager.model.sitewise.AssetPropertyValue}
     * to {@link com.amazonaws.services.iotsitewise.model.AssetPropertyValue}.
     *
     * @param smModel Stream Manager model for the data type to be sent to sitewise.
     * @return SiteWise model to be used with the AWS SiteWise SDK.
     */
    public static AssetPropertyValue convertToSiteWiseAssetPropertyValue(com.amazonaws.greengrass.streammanager.model.sitewise.AssetPropertyValue smModel) {
        final AssetPropertyValue siteWiseAssetValue = new AssetPropertyValue();
        // The value and timestamp are converted without null checks, so a source value missing
        // either throws NullPointerException.
        final Variant siteWiseVariant = convertToSiteWiseVariantModel(smModel.getValue());
        final TimeInNanos siteWiseTimeInNanos = convertToSiteWiseTimeInNanos(smModel.getTimestamp());
        // Quality is optional; when absent, the SDK field stays unset rather than being set to a
        // string.
        if (smModel.getQuality()!=null) {
            siteWiseAssetValue.setQuality(smModel.getQuality().value());
        }
        siteWiseAssetValue.setTimestamp(siteWiseTimeInNanos);
        siteWiseAssetValue.setValue(siteWiseVariant);
        return siteWiseAssetValue;
    }

    /**
     * Convert a {@link com.amazonaws.greengrass.streammanager.model.sitewise.TimeInNanos}
     * to {@link com.amazonaws.services.iotsitewise.model.TimeInNanos}.
     *
     * @param smModel Stream Manager model for the data type to be sent to sitewise.
     * @return SiteWise model to be used with the AWS SiteWise SDK.
     */
    public static TimeInNanos convertToSiteWiseTimeInNanos(com.amazonaws.greengrass.streammanager.model.sitewise.TimeInNanos smModel) {
        final TimeInNanos siteWiseTimeInNanos = new TimeInNanos();
        if (smModel.getOffsetInNanos() != null) {
            // The offset is narrowed to int the same way as the integer variant value.
            siteWiseTimeInNanos.setOffsetInNanos(smModel.getOffsetInNanos().intValue());
        } else {
            siteWiseTimeInNanos.setOffsetInNanos(null);
        }
        siteWiseTimeInNanos.setTimeInSeconds(smModel.getTimeInSeconds());
        return siteWiseTimeInNanos;
    }

    /**
     * Convert a {@link com.amazonaws.greengrass.streammanager.model.sitewise.PutAssetPropertyValueEntry}
     * to {@link com.amazonaws.services.iotsitewise.model.PutAssetPropertyValueEntry}.
     *
     * @param smModel Stream Manager model for the data type to be sent to sitewise.
     * @return SiteWise model to be used with the AWS SiteWise SDK.
     */
    public static PutAssetPropertyValueEntry convertSiteWiseModel(com.amazonaws.greengrass.streammanager.model.sitewise.PutAssetPropertyValueEntry smModel) {
        final PutAssetPropertyValueEntry siteWiseModel = new PutAssetPropertyValueEntry();
        siteWiseModel.setAssetId(smModel.getAssetId());
        siteWiseModel.setEntryId(smModel.getEntryId());
        siteWiseModel.setPropertyAlias(smModel.getPropertyAlias());
        siteWiseModel.setPropertyId(smModel.getPropertyId());

        final List<AssetPropertyValue> valuelist = new ArrayList<>();
        // Entries are converted in order, so the output list keeps the source order; a null
        // property list throws NullPointerException.
        for (com.amazonaws.greengrass.streammanager.model.sitewise.AssetPropertyValue smAssetModel : smModel.getPropertyValues()) {
            final AssetPropertyValue siteWiseAssetValue = convertToSiteWiseAssetPropertyValue(smAssetModel);
            valuelist.add(siteWiseAssetValue);
        }
        siteWiseModel.setPropertyValues(valuelist);
        return siteWiseModel;
    }
}
