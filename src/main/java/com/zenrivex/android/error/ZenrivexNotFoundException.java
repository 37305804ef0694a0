package com.zenrivex.android.error;

/**
 * ZENRIVEX not found exception.
 *
 *
 */
public class ZenrivexNotFoundException extends ZenrivexException {

    /**
     * ZENRIVEX not found exception
     */
    public ZenrivexNotFoundException() {
        // The default message is the code 50000 as the string "50000".
        super(String.valueOf(50000));
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexNotFoundException(String message) {
        super(message);
    }

}
