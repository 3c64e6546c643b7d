package com.fenrebex.tools.client;

/**
 * Base exception for Fenrebex client exceptions.
 *
 */
public class FenrebexClientException extends Exception {

    /**
     * The serial identifier.
     */
    private static final long serialVersionUID = 4763017042478963911L;

    /**
     * Constructor.
     *
     * @param message The error detail message.
     * @param cause The underlying exception.
     */
    public FenrebexClientException(String message, Throwable cause) {
        // A checked exception, so callers must catch or declare it. The authentication and
        // connection exceptions are subtypes of this one.
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param message The error detail message.
     */
    public FenrebexClientException(String message) {
        super(message);
    }
}
