package com.zenrivex.android.error;

/**
 * ZENRIVEX exception.
 *
 *
 */
public class ZenrivexException extends Exception {

    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexException(String message) {
        // Every Zenrivex exception here extends this class, and the message is the only state it
        // carries.
        super(message);
    }
}
