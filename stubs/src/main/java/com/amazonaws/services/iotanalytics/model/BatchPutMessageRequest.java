// Stand-in for the cloud SDK's IoT Analytics BatchPutMessage request.
package com.amazonaws.services.iotanalytics.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BatchPutMessageRequest {
    private String channelName;
    private List<Message> messages;

    public BatchPutMessageRequest withChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    public BatchPutMessageRequest withMessages(Collection<Message> messages) {
        // A null collection throws NullPointerException here, while the SDK stores null.
        this.messages = new ArrayList<>(messages);
        return this;
    }

    public String getChannelName() {
        return channelName;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
