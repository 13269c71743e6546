/*
 * Unchecked exception carrying only a message, with no cause.
 */
package com.tellario.core.exception;

public class DuplicateResourceException extends RuntimeException {

    public DuplicateResourceException(String message) {
        super(message);
    }
}
