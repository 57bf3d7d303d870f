/*
 * Carries the instant that namespace evaluators read when expanding expressions. With fluent
 * accessors, instant() and instant(x) stand in for a getter and a setter.
 */
package com.amazonaws.iot.greengrass.streammanager.utils.customkeys.format;

import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A POJO holding data the namespace evaluators may use
 */
@Builder
@EqualsAndHashCode
@Getter
@Setter
@Accessors(fluent = true)
@ToString
public class ExpressionEvaluationInput {
    @NonNull
    private Instant instant;
}
