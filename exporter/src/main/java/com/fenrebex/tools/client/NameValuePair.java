package com.fenrebex.tools.client;

import java.text.MessageFormat;
import java.util.Objects;

/**
 * A name/value pair that is used during parsing command line parameters and for HTTP data and query
 */
public final class NameValuePair {

    /**
     * Thrown to indicate that a Name=Value is malformed.
     */
    public static class NameValueFormatException extends IllegalArgumentException {

        static final long serialVersionUID = 1017083512212509231L;

        /**
         * Constructs a <code>NameValueFormatException</code> with
         * <code>null</code> as its error detail message.
         */
        public NameValueFormatException() {
            super();
        }

        /**
         * Constructs a <code>NameValueFormatException</code> with the
         * specified detail message.
         *
         * @param s the detail message.
         */
        public NameValueFormatException(String s) {
            super(s);
        }
    }

    /**
     * Creates a <code>NameValuePair</code> instance from a Name-value pair String. Throws
     * IllegalArgumentException if the specified Name-value syntax is invalid.
     *
     * @param s Name-value pair String, Format: <code>name=value</code>
     * @throws NameValueFormatException if the specified Name-value syntax is invalid
     */
    public static NameValuePair valueOf(String s) throws NameValueFormatException {
        Objects.requireNonNull(s, "s");

        // Splits at the first '=', so [a=b=c] gives name a and value b=c.
        int idx = s.indexOf('=');
        if (idx == -1) {
            throw new NameValueFormatException(MessageFormat.format("Invalid option \"{0}\". Options must include an equal sign, for example: name=value", s));
        }
        // Both sides are trimmed; [ x = ] yields name x and an empty value, which is allowed.
        return of(s.substring(0, idx).trim(), s.substring(idx + 1).trim());
    }

    /**
     * Creates a <code>NameValuePair</code> instance from the specified name and value.
     *
     * @throws NameValueFormatException if the specified name-value syntax is invalid
     */
    public static NameValuePair of(String name, String value) throws NameValueFormatException {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(value, "value");
        String trimmedName = name.trim();

        // Only the name must be non-blank, so [=v] is rejected here.
        if (trimmedName.isEmpty()) {
            throw new NameValueFormatException("Name must be non-empty and consist of at least one non-whitespace character: \"" + name + "\"");
        }

        return new NameValuePair(trimmedName, value.trim());
    }

    private final String name;
    private final String value;

    /**
     * Reached only through of(), so both fields are always trimmed and the name is never empty.
     */
    private NameValuePair(String name, String value) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
    }

    /**
     * Returns the name of this instance.
     *
     * @return The name of this instance.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the value of this instance.
     *
     * @return The Value of this instance.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns a String representation of this instance.
     *
     * @return The String representation is of the format,<br>
     *         <p>
     *         <code>name=value</code>
     */
    @Override
    public String toString() {
        // Not URL-encoded; HTTP use goes through the client's toQueryString instead.
        return name + "=" + value;
    }
}
