package com.fenrebex.tools.client;

import java.net.URL;

/**
 * Extends the authentication exception, so handlers for failed authentication also receive
 * connection failures.
 */
public class FenrebexConnectionException extends FenrebexAuthenticationException {

    /**
     * The serial identifier.
     */
    private static final long serialVersionUID = 4677130924978306829L;

    /**
     * Constructor.
     *
     * @param url The URL to which a connection could not be made.
     * @param cause The underlying exception.
     */
    public FenrebexConnectionException(URL url, Throwable cause) {
        // cause must be non-null, since its message is read here.
        super("Couldn't connect to " + url + ".  (" + cause.getLocalizedMessage() + ")", cause);
    }
}
