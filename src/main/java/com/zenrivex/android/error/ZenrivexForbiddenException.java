package com.zenrivex.android.error;

/**
 * ZENRIVEX forbidden exception 403.
 *
 *
 */
public class ZenrivexForbiddenException extends ZenrivexException {

    /**
     * ZENRIVEX forbidden exception
     */
    public ZenrivexForbiddenException() {
        // The default message is the code 40300 as the string "40300".
        super(String.valueOf(40300));
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexForbiddenException(String message) {
        super(message);
    }

}
