package com.zenrivex.android.error;

/**
 * ZENRIVEX parse exception.
 *
 *
 */
public class ZenrivexParseException extends ZenrivexException {

    /**
     * ZENRIVEX parse exception
     */
    public ZenrivexParseException() {
        // Fixed English text, used when no specific message is supplied.
        super("Parse Error."); //$NON-NLS-1$
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexParseException(String message) {
        super(message);
    }

}
