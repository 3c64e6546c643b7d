package com.fenrebex.tools.client;

public class FenrebexPasswordExpiredException extends FenrebexAuthenticationException {
    private static final long serialVersionUID = 8320439686272652827L;

    public FenrebexPasswordExpiredException() {
        // Raised by login when the access cookie carries the password-reset marker. That marker is
        // checked before the administrator role.
        super("Your password has expired! You must enter a new password from the UI before you can continue.");
    }
}
