package com.fenrebex.tools.client;

/**
 * Thrown when a user fails to authenticate as an administrator.
 *
 */
public class FenrebexAuthenticationException extends FenrebexClientException {

    /**
     * The serial identifier.
     */
    private static final long serialVersionUID = 421801796478963314L;

    /**
     * Constructor.
     *
     * @param message The error detail message.
     * @param cause The underlying exception.
     */
    public FenrebexAuthenticationException(String message, Throwable cause) {
        // Carries the underlying cause. Because this extends FenrebexClientException, handlers for
        // the base type also catch it.
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param message The error detail message.
     */
    public FenrebexAuthenticationException(String message) {
        super(message);
    }
}
