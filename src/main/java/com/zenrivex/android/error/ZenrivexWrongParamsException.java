package com.zenrivex.android.error;

/**
 * ZENRIVEX Wrong parameter exception 400.
 *
 *
 */
public class ZenrivexWrongParamsException extends ZenrivexException {

    /**
     * ZENRIVEX wrong parameter exception
     */
    public ZenrivexWrongParamsException() {
        // The default message is the code 40000 as the string "40000".
        super(String.valueOf(40000));
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexWrongParamsException(String message) {
        super(message);
    }

}
