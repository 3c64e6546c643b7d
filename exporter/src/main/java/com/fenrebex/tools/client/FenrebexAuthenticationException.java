/*
 * Marks client failures tied to signing in. The connection, missing-cookie, password-expired and
 * not-authorized exceptions shown here extend it.
 */
package com.fenrebex.tools.client;

public class FenrebexAuthenticationException extends FenrebexClientException {
    private static final long serialVersionUID = 421801796478963314L;

    public FenrebexAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FenrebexAuthenticationException(String message) {
        super(message);
    }
}
