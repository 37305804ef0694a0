package com.zenrivex.android.error;

/**
 * ZENRIVEX location exception.
 *
 *
 */
public class ZenrivexLocationException extends ZenrivexException {

    /**
     * ZENRIVEX location exception
     */
    public ZenrivexLocationException() {
        // Fixed English text, used when no location-specific message is supplied.
        super("Unable to determine your location."); //$NON-NLS-1$
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexLocationException(String message) {
        super(message);
    }

}
