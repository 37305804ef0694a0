package com.zenrivex.android.error;

/**
 * ZENRIVEX server exception 503.
 *
 *
 */
public class ZenrivexThirdPartyServerException extends ZenrivexException {

    /**
     * ZENRIVEX third party server exception
     */
    public ZenrivexThirdPartyServerException() {
        // The default message is the code 50300 as the string "50300".
        super(String.valueOf(50300));
    }
    
    /**
     * Exception with message
     * @param message - exception message
     */
    public ZenrivexThirdPartyServerException(String message) {
        super(message);
    }

}
