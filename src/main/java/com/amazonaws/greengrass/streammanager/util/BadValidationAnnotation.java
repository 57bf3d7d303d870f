/*
 * A checked exception carrying only a message. CachingValidator throws it for a constraint it
 * cannot apply and for a field it cannot read.
 */
package com.amazonaws.greengrass.streammanager.util;

/**
 * A constraint annotation that the validator cannot apply: an unsupported one, one on a field of a type it
 * does not fit, or a bad pattern.
 */
public class BadValidationAnnotation extends Exception {

    public BadValidationAnnotation(String message) {
        super(message);
    }
}
