package com.zenrivex.android.error;

/**
 * ZENRIVEX email message exception.
 *
 */
public class ZenrivexEmailMsgException extends ZenrivexException {

    /**
     * ZENRIVEX email message exception
     */
    public ZenrivexEmailMsgException() {
        // Fixed English text, used when no specific message is supplied.
        super("Email Message is empty."); //$NON-NLS-1$
    }
    
    /**
     * Exception
     * @param message - exception message
     */
    public ZenrivexEmailMsgException(String message) {
        super(message);
    }

}
