package com.fenrebex.tools.client;

import java.net.URL;

/**
 * Thrown when the server did not return the access cookie on login.
 *
 */
public class FenrebexMissingCookieException extends FenrebexAuthenticationException {

    /**
     * The serial identifier.
     */
    private static final long serialVersionUID = -1896391593845331950L;

    /**
     * Constructor.
     *
     * @param url The URL from which no valid cookie was returned.
     */
    public FenrebexMissingCookieException(URL url) {
        // The URL is joined by string concatenation, so a null url shows as the text "null" in the
        // message.
        super("Invalid username or password, or for some other reason I didn't get a valid cookie from " + url);
    }
}
