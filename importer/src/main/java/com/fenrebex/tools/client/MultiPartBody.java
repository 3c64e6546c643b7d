package com.fenrebex.tools.client;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * <p>A simple model for composing a MIME multi-part HTTP message body.  {@code MultiPartBody} supports binary or
 * text files, input streams, and name value pairs (as discrete parts).</p>
 *
 *
 */
public class MultiPartBody {

    /**
     * HTTP header for setting the content type.
     */
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * The standard buffer size to apply when moving data from files into HTTP messages.
     */
    private static final int DEFAULT_FILE_BUFFER_SIZE = 8196;
    /**
     * Delimiters appear around the message boundary line to indicate the existence of another part of the message.
     */
    private static final String BOUNDARY_DELIMITER = "--";
    /**
     * When writing an HTTP message, MIME requires the use of the 2-char carriage-return/line-feed (CRLF) sequence
     * rather than the means of the current operating system.
     */
    private static final String CRLF = "\r\n";

    /**
     * Model class for a part of an HTTP multi-part message.
     *
     */
    interface BodyPart {

        /**
         * Writes content to {@code out} which all parts have in common.
         *
         * @param out The stream to write content to.
         * @throws IOException If content could not be written to {@code out} without error.
         */
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Multi-part message part for files.
     *
     */
    private class FilePart implements BodyPart {

        final File file;

        /**
         * The file is not opened here; it is read only when the body is written, so it must still
         * exist then.
         */
        private FilePart(File file) {
            this.file = file;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            Objects.requireNonNull(out, "out");
            // Each write opens a fresh stream and closes it afterwards, so the same part can be
            // written more than once.
            try (InputStream fileStream = new FileInputStream(file)) {
                writeStream(out, fileStream, file.getName());
            }
        }
    }

    /**
     * Multi-part message part for a name-value parameter.
     *
     */
    private class ParameterPart implements BodyPart {

        final NameValuePair parameter;

        private ParameterPart(NameValuePair parameter) {
            this.parameter = parameter;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            Objects.requireNonNull(out, "out");
            // writeBytes keeps only the low byte of each char, which is enough for the ASCII
            // boundary and CRLF.
            out.writeBytes(BOUNDARY_DELIMITER + boundary + CRLF);
            // Header text with the parameter name is encoded as UTF-8 instead of writeBytes, so
            // non-ASCII names keep their high bytes.
            out.write(("Content-Disposition: form-data; name=\"" + parameter.getName() + "\"" + CRLF).getBytes(StandardCharsets.UTF_8));
            out.writeBytes(CRLF);
            out.write(parameter.getValue().getBytes(StandardCharsets.UTF_8));
            // This CRLF ends the value; the next part's delimiter or the close delimiter follows
            // directly.
            out.writeBytes(CRLF);
        }
    }

    /**
     * Multi-part message part for any input stream.  The stream should have been opened for reading before being
     * supplied to this part model.  It is the user's responsibility to close or abort the stream -- this part
     * model will leave the stream open after writing to {@code out}.
     *
     */
    private class StreamPart implements BodyPart {

        final String filename;
        final InputStream input;

        private StreamPart(InputStream input, String filename) {
            this.input = input;
            this.filename = filename;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            Objects.requireNonNull(out, "out");
            // The stream is read to its end but never closed here; the caller keeps ownership of
            // it.
            writeStream(out, input, filename);
        }
    }

    /**
     * The boundary string used for multi-part messages.  This value should be unique (or very improbable) within
     * the bodies of individual parts.
     */
    private final String boundary = "---------------------------" + System.currentTimeMillis();
    /**
     * The sequence of parts composing this message.
     */
    private final List<BodyPart> parts = new ArrayList<>();

    /**
     * Adds a part, which when written into the body, will read the specified binary/text file and add its content to
     * the body.
     *
     * @param file The file to read into the body of the message.
     */
    public void addFile(File file) {
        Objects.requireNonNull(file, "file");
        parts.add(new FilePart(file));
    }

    /**
     * Adds a part, which when written into the body, emits the given name-value pair as a form field.
     *
     * @param parameter A name-value pair for this part.
     */
    public void addParameter(NameValuePair parameter) {
        Objects.requireNonNull(parameter, "parameter");
        parts.add(new ParameterPart(parameter));
    }

    /**
     * Adds a sequence of named parameters to the body.
     *
     * @param parameters The name-value pairs to introduce into the body.
     */
    public void addParameters(Collection<NameValuePair> parameters) {
        Objects.requireNonNull(parameters, "parameters");
        // Order follows the collection's iterator; a null element fails in addParameter after the
        // earlier elements were already added.
        parameters.forEach(this::addParameter);
    }

    /**
     * Adds a sequence of named parameters to the body.
     *
     * @param parameter The first parameter to introduce into the body.
     * @param otherParameters The remaining parameters, maybe empty.
     */
    public void addParameters(NameValuePair parameter, NameValuePair... otherParameters) {
        addParameter(parameter);
        // forEachOrdered keeps the varargs order; an empty varargs array adds only the first
        // parameter.
        Arrays.stream(otherParameters).forEachOrdered(this::addParameter);
    }

    /**
     * Adds a part, which when written into the body, will read the given stream and pass it to the HTTP client.
     *
     * @param input The stream to read.
     * @param filename The name to include in metadata.
     */
    public void addStream(InputStream input, String filename) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(filename, "filename");
        parts.add(new StreamPart(input, filename));
    }

    /**
     * Writes (emits) the HTTP message body.
     *
     * @param connection The connection to the HTTP server.
     * @throws IOException If the body content could not be written without error.
     */
    public void write(HttpURLConnection connection) throws IOException {

        // The header must be set before getOutputStream connects, because request properties
        // cannot be changed after that.
        connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);

        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {

            // Parts are emitted in the order they were added.
            for (BodyPart part : parts) {

                part.write(out);
            }
            /**
             * The boundary value, surrounded by boundary delimiters, is the "end-of-message" indicator.
             */
            out.writeBytes(BOUNDARY_DELIMITER + boundary + BOUNDARY_DELIMITER + CRLF); // post-pad close-delimiter
        }
    }

    /**
     * Transfers all bytes from the input stream to the output stream.
     *
     * @param in The input stream.
     * @param out The output stream.
     * @throws IOException If content could not be transferred without error.
     */
    private void transfer(InputStream in, OutputStream out) throws IOException {

        byte[] buffer = new byte[DEFAULT_FILE_BUFFER_SIZE];
        int i;
        // read returns the number of bytes actually filled, which can be fewer than the buffer
        // size, and -1 at end of stream; only that count is written.
        while ((i = in.read(buffer)) != -1) {
            out.write(buffer, 0, i);
        }
    }

    /**
     * Uploads a file by streaming its content.
     *
     * @param out The writer pointing to the message output.
     * @param input The stream to read contents from.
     * @param filename The name to include in the part's metadata.
     * @throws IOException If the content could not be written to the message output without error.
     */
    private void writeStream(DataOutputStream out, InputStream input, String filename) throws IOException {

        out.writeBytes(BOUNDARY_DELIMITER + boundary + CRLF); // pre-pend the b-delim to the msg boundary
        // Every file or stream part uses the form field name "filename"; only the filename
        // attribute differs between them.
        out.write(("Content-Disposition: form-data; name=\"filename\"; filename=\"" + filename + "\"" + CRLF).getBytes(StandardCharsets.UTF_8));
        out.writeBytes(CRLF);
        // content here

        transfer(input, out);

        out.writeBytes(CRLF); // end the body
    }
}
