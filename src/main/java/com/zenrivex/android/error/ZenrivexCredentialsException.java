package com.zenrivex.android.error;

/**
 * ZENRIVEX credentials exception 401.
 *
 *
 */
public class ZenrivexCredentialsException extends ZenrivexException {

    /**
     * ZENRIVEX credentials exception
     */
    public ZenrivexCredentialsException() {
        // The default message is the code 40100 as the string "40100", not readable text.
        super(String.valueOf(40100));
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexCredentialsException(String message) {
        super(message);
    }

}
