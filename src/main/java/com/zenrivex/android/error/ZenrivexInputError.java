package com.zenrivex.android.error;

/**
 * ZENRIVEX Input exception.
 *
 */
public class ZenrivexInputError extends ZenrivexException {

    /**
     * ZENRIVEX Input exception
     */
    public ZenrivexInputError() {
        // Fixed English text, used when no specific message is supplied.
        super("Input is wrong."); //$NON-NLS-1$
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexInputError(String message) {
        super(message);
    }

}
