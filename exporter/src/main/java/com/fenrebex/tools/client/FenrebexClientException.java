/*
 * Checked root of the client's exception hierarchy, carrying a message and an optional cause. The
 * authentication exceptions here derive from it.
 */
package com.fenrebex.tools.client;

public class FenrebexClientException extends Exception {

    private static final long serialVersionUID = 4763017042478963911L;

    public FenrebexClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public FenrebexClientException(String message) {
        super(message);
    }

}
