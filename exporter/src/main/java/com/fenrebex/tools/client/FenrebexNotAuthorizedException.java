package com.fenrebex.tools.client;

public class FenrebexNotAuthorizedException extends FenrebexAuthenticationException {
    private static final long serialVersionUID = -5408307119910857066L;

    public FenrebexNotAuthorizedException() {
        // Raised by login when the access cookie lacks the administrator marker. The message is
        // fixed.
        super("You are not authorized for the action you requested!");
    }
}
