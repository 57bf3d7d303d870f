package com.amazonaws.auth.policy.actions;

import com.amazonaws.auth.policy.Action;

/**
 * <p>
 * Actions defined for AWS IoT Analytics service.
 * </p>
 *
 */
public enum IotanalyticsActions implements Action {

    /**
     * Gets iotanalytics:* action, allowing all iotanalytics actions.
     */
    AllIotanalyticsActions("iotanalytics:*"),

    /**
     * Gets iotanalytics:BatchPutMessage action.
     */
    BatchPutMessage("iotanalytics:BatchPutMessage"),

    /**
     * Gets iotanalytics:CancelPipelineReprocessing action.
     */
    CancelPipelineReprocessing("iotanalytics:CancelPipelineReprocessing"),

    /**
     * Gets iotanalytics:CreateChannel action.
     */
    CreateChannel("iotanalytics:CreateChannel"),

    /**
     * Gets iotanalytics:CreateDataset action.
     */
    CreateDataset("iotanalytics:CreateDataset"),

    /**
     * Gets iotanalytics:CreateDatasetContent action.
     */
    CreateDatasetContent("iotanalytics:CreateDatasetContent"),

    /**
     * Gets iotanalytics:CreateDatastore action.
     */
    CreateDatastore("iotanalytics:CreateDatastore"),

    /**
     * Gets iotanalytics:CreatePipeline action.
     */
    CreatePipeline("iotanalytics:CreatePipeline"),

    /**
     * Gets iotanalytics:DeleteChannel action.
     */
    DeleteChannel("iotanalytics:DeleteChannel"),

    /**
     * Gets iotanalytics:DeleteDataset action.
     */
    DeleteDataset("iotanalytics:DeleteDataset"),

    /**
     * Gets iotanalytics:DeleteDatasetContent action.
     */
    DeleteDatasetContent("iotanalytics:DeleteDatasetContent"),

    /**
     * Gets iotanalytics:DeleteDatastore action.
     */
    DeleteDatastore("iotanalytics:DeleteDatastore"),

    /**
     * Gets iotanalytics:DeletePipeline action.
     */
    DeletePipeline("iotanalytics:DeletePipeline"),

    /**
     * Gets iotanalytics:DescribeChannel action.
     */
    DescribeChannel("iotanalytics:DescribeChannel"),

    /**
     * Gets iotanalytics:DescribeDataset action.
     */
    DescribeDataset("iotanalytics:DescribeDataset"),

    /**
     * Gets iotanalytics:DescribeDatastore action.
     */
    DescribeDatastore("iotanalytics:DescribeDatastore"),

    /**
     * Gets iotanalytics:DescribeLoggingOptions action.
     */
    DescribeLoggingOptions("iotanalytics:DescribeLoggingOptions"),

    /**
     * Gets iotanalytics:DescribePipeline action.
     */
    DescribePipeline("iotanalytics:DescribePipeline"),

    /**
     * Gets iotanalytics:GetDatasetContent action.
     */
    GetDatasetContent("iotanalytics:GetDatasetContent"),

    /**
     * Gets iotanalytics:ListChannels action.
     */
    ListChannels("iotanalytics:ListChannels"),

    /**
     * Gets iotanalytics:ListDatasetContents action.
     */
    ListDatasetContents("iotanalytics:ListDatasetContents"),

    /**
     * Gets iotanalytics:ListDatasets action.
     */
    ListDatasets("iotanalytics:ListDatasets"),

    /**
     * Gets iotanalytics:ListDatastores action.
     */
    ListDatastores("iotanalytics:ListDatastores"),

    /**
     * Gets iotanalytics:ListPipelines action.
     */
    ListPipelines("iotanalytics:ListPipelines"),

    /**
     * Gets iotanalytics:ListTagsForResource action.
     */
    ListTagsForResource("iotanalytics:ListTagsForResource"),

    /**
     * Gets iotanalytics:PutLoggingOptions action.
     */
    PutLoggingOptions("iotanalytics:PutLoggingOptions"),

    /**
     * Gets iotanalytics:RunPipelineActivity action.
     */
    RunPipelineActivity("iotanalytics:RunPipelineActivity"),

    /**
     * Gets iotanalytics:SampleChannelData action.
     */
    SampleChannelData("iotanalytics:SampleChannelData"),

    /**
     * Gets iotanalytics:StartPipelineReprocessing action.
     */
    StartPipelineReprocessing("iotanalytics:StartPipelineReprocessing"),

    /**
     * Gets iotanalytics:TagResource action.
     */
    TagResource("iotanalytics:TagResource"),

    /**
     * Gets iotanalytics:UntagResource action.
     */
    UntagResource("iotanalytics:UntagResource"),

    /**
     * Gets iotanalytics:UpdateChannel action.
     */
    UpdateChannel("iotanalytics:UpdateChannel"),

    /**
     * Gets iotanalytics:UpdateDataset action.
     */
    UpdateDataset("iotanalytics:UpdateDataset"),

    /**
     * Gets iotanalytics:UpdateDatastore action.
     */
    UpdateDatastore("iotanalytics:UpdateDatastore"),

    /**
     * Gets iotanalytics:UpdatePipeline action.
     */
    UpdatePipeline("iotanalytics:UpdatePipeline");

    /**
     * The policy string for this constant, in "service:Action" form; only the wildcard constant
     * covers more than one action.
     */
    private final String action;

    /**
     * Default constructor
     *
     * @param action action to use
     */
    IotanalyticsActions(String action) {
        // The string is stored as given; every constant above passes a literal with the
        // "iotanalytics:" prefix.
        this.action = action;
    }

    /**
     * Returns the exact string written into a policy statement, including the "iotanalytics:"
     * prefix.
     */
    @Override
    public String getActionName() {
        return this.action;
    }

    /**
     * Always false, so none of these constants mark an excluded action.
     */
    public boolean isNotType() {
        return false;
    }
}
