package com.zenrivex.android.error;

/**
 * ZENRIVEX empty input exception.
 *
 */
public class ZenrivexInputEmptyError extends ZenrivexException {

    /**
     * ZENRIVEX empty exception
     */
    public ZenrivexInputEmptyError() {
        // Fixed English text, used when no specific message is supplied.
        super("Input is empty."); //$NON-NLS-1$
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexInputEmptyError(String message) {
        super(message);
    }

}
