package com.fenrebex.tools.client;

/**
 * Thrown when the logged-in user does not have the administrator role.
 *
 */
public class FenrebexNotAuthorizedException extends FenrebexAuthenticationException {

    /**
     * The serial identifier.
     */
    private static final long serialVersionUID = -5408307119910857066L;

    /**
     * Constructor.
     */
    public FenrebexNotAuthorizedException() {
        // The message is fixed and names no action, so callers cannot add detail through this
        // constructor.
        super("You are not authorized for the action you requested!");
    }
}
