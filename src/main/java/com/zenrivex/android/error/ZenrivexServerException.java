package com.zenrivex.android.error;

/**
 * ZENRIVEX server exception 500.
 *
 *
 */
public class ZenrivexServerException extends ZenrivexException {

    /**
     * ZENRIVEX server exception
     */
    public ZenrivexServerException() {
        // The default message is the code 50000 as the string "50000".
        super(String.valueOf(50000));
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexServerException(String message) {
        super(message);
    }

}
