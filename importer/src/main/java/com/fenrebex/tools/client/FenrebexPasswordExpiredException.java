package com.fenrebex.tools.client;

/**
 * Thrown when the user's password has expired and must be reset before logging in.
 *
 */
public class FenrebexPasswordExpiredException extends FenrebexAuthenticationException {

    /**
     * The serial identifier.
     */
    private static final long serialVersionUID = 8320439686272652827L;

    /**
     * Constructor.
     */
    public FenrebexPasswordExpiredException() {
        // The message is fixed; the password must be changed in the UI, not through this client,
        // before retrying.
        super("Your password has expired! You must enter a new password from the UI before you can continue.");
    }
}
