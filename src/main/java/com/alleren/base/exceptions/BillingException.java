/*
 * Checked exception carrying a caller-supplied message, kept in its own field and returned by
 * getMessage rather than handed to the Exception constructor.
 */
package com.alleren.base.exceptions;

public class BillingException extends Exception {

    private String _message;

    public BillingException(String message) {
        _message = message;
    }

    @Override
    public String getMessage() {
        return _message;
    }

}
