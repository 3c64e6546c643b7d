package com.fenrebex.tools.client;

import java.text.MessageFormat;
import java.util.Objects;

/**
 * Class that represents a name and its associated value, for example a request parameter or a command-line
 * option in the form {@code name=value}.
 *
 */
public final class NameValuePair {

    /**
     * The name or key for the single command-line option entry.
     */
    private final String name;
    /**
     * The value for the option entry (non-null, may be empty).
     */
    private final String value;

    /**
     * Returns a new instance of this class with the given name and value.
     *
     * @param name The name or key of the pair.
     * @param value The value aspect of the pair (may be empty), but non-null.
     * @return A new instance of this class.
     * @throws NameValueFormatException if {@code name} is empty.
     */
    public static NameValuePair of(String name, String value) throws NameValueFormatException {

        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(value, "value");

        // Only the name is checked for emptiness. The error message shows the untrimmed input so
        // surrounding whitespace is visible.
        String trimmedName = name.trim();
        if (trimmedName.isEmpty()) {
            throw new NameValueFormatException("Name must be non-empty and consist of at least one non-whitespace character: \"" + name + "\"");
        }

        // The value is trimmed too and may end up empty, for example of("a", "  ") gives value "".
        return new NameValuePair(trimmedName, value.trim());
    }

    /**
     * If the input string {@code s} is non-empty and contains an equal sign, return a new instance of this class with
     * the text before the equal sign and text after the equal sign.
     *
     * @param s The non-empty, {@link java.lang.String String} representation of a parameter in the form of
     *      {@code name=value}.
     * @return A new instance of this class.
     * @throws NameValueFormatException if {@code s} is empty or does not contain an '=' character.
     */
    public static NameValuePair valueOf(String s) throws NameValueFormatException {

        Objects.requireNonNull(s, "s");
        // Splits at the first '=' only, so "a=b=c" gives name "a" and value "b=c".
        int equalsIndex = s.indexOf('=');
        if (equalsIndex == -1) {
            // The exception extends IllegalArgumentException, so it is unchecked even though it is
            // declared.
            throw new NameValueFormatException(MessageFormat.format(
                    "Invalid option \"{0}\". Options must include an equal sign, for example: name=value", s));
        }

        // A missing name such as "=v" fails inside of(). The trimming is repeated there, so " k =
        // v " yields "k" and "v".
        return of(s.substring(0, equalsIndex).trim(), s.substring(equalsIndex + 1).trim());
    }

    /**
     * Private constructor for a name-value pair.
     *
     * @param name The name of the property (non-null).
     * @param value The value of the property (non-null).
     */
    private NameValuePair(String name, String value) {

        // Trimming is done by the factories; this constructor stores the strings exactly as given.
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
    }

    /**
     * Returns the name (or key) of {@code this} pair.
     *
     * @return The name of {@code this} pair.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the value of {@code this} pair.
     *
     * @return The value of {@code this} pair.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the name (key) and value (nominally as {@code name}={@code value}).
     *
     * @return The identity and definition of {@code this} pair.
     */
    @Override
    public String toString() {
        // Nothing is escaped. of("a=b", "c") prints "a=b=c", which valueOf reads back as name "a"
        // and value "b=c".
        return name + '=' + value;
    }

    /**
     * Exception thrown when a name value pair is provided in an invalid format.
     *
     */
    public static class NameValueFormatException extends IllegalArgumentException {

        /**
         * Serialization ID.
         */
        static final long serialVersionUID = 1017083512212509231L;

        /**
         * Class constructor.
         */
        public NameValueFormatException() {
            super();
        }

        /**
         * Class constructor with detail message.
         *
         * @param msg The error detail message.
         */
        public NameValueFormatException(String msg) {
            super(msg);
        }
    }
}
