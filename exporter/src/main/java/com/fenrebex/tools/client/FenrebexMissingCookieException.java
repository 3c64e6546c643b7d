package com.fenrebex.tools.client;

import java.net.URL;

public class FenrebexMissingCookieException extends FenrebexAuthenticationException {
    private static final long serialVersionUID = -1896391593845331950L;

    public FenrebexMissingCookieException(URL url) {
        // Raised when login finds no access cookie for the login URL. Wrong credentials are one
        // cause, and the URL appears in the message.
        super("Invalid username or password, or for some other reason I didn't get a valid cookie from " + url);
    }
}
