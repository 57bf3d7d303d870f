/*
 * Mutable holder of a stream name and an export identifier, with Lombok-made accessors, equality,
 * hash code and string form.
 */
package com.amazonaws.iot.greengrass.streammanager.export;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Identity of one export stream: the message stream it reads and the identifier of the export
 * config. It is the key of the persisted export states, so equality and hash code follow the two
 * values only.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ExportStreamIdentifierV1 {
    /**
     * Changing either field of an object already used as a map key changes its hash code, so the
     * map can no longer find that entry.
     */
    private String streamName;
    private String exportIdentifier;
}
