/*
 * Carries the messages a read returned together with the last StoreException it met, so one result
 * can report both. The builder defaults to an empty list and no error.
 */
package com.amazonaws.iot.greengrass.streammanager.store;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReadMessagesResult {
    @Builder.Default private final List<Message> messages = new ArrayList<>();
    @Builder.Default private StoreException lastError = null;
}
