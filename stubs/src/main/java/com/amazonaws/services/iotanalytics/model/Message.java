// Stand-in for the cloud SDK's IoT Analytics message: an id and a payload.
package com.amazonaws.services.iotanalytics.model;

import java.nio.ByteBuffer;

public class Message {
    private String messageId;
    private ByteBuffer payload;

    public Message withMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public Message withPayload(ByteBuffer payload) {
        this.payload = payload;
        return this;
    }

    public String getMessageId() {
        return messageId;
    }

    public ByteBuffer getPayload() {
        return payload;
    }
}
