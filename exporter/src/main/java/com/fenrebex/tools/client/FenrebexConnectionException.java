/*
 * Wraps a failure to reach the server, naming the URL and the cause's message. The cause must be
 * non-null because its message is read.
 */
package com.fenrebex.tools.client;

import java.net.URL;

public class FenrebexConnectionException extends FenrebexAuthenticationException {
    private static final long serialVersionUID = 4677130924978306829L;

    public FenrebexConnectionException(URL url, Throwable cause) {
        super("Couldn't connect to " + url + ".  (" + cause.getLocalizedMessage() + ")", cause);
    }
}
