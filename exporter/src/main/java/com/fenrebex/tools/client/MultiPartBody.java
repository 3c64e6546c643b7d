/*
 * Builds a multipart/form-data POST body from an ordered list of parts: form parameters, files and
 * caller-supplied streams. Adding a part only records it. write sets the Content-Type header with
 * the boundary, streams each part in insertion order, and ends with the closing boundary line.
 * Files are opened and closed during write, while streams passed to addStream are read to their
 * end but left open for the caller.
 */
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
 * A HTTP request body (multi-part) suitable for a HTTP POST request.
 */
public class MultiPartBody {

    /**
     * Each implementation emits one whole part, starting with its own boundary line.
     */
    interface BodyPart {
        void write(DataOutputStream out) throws IOException;
    }

    private final String boundary;
    private final List<BodyPart> parts;

    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    private static final int DEFAULT_FILE_BUFFER_SIZE = 8196;
    private static final String BOUNDARY_DELIMITER = "--";
    private static final String CRLF = "\r\n";

    public MultiPartBody() {
        // The boundary is fixed per instance, so every part and the closing line use the same
        // value.
        boundary = "---------------------------" + System.currentTimeMillis();
        parts = new ArrayList<>();
    }

    public void addFile(File file) {
        Objects.requireNonNull(file, "file");
        parts.add(new FilePart(file));
    }

    public void addParameter(NameValuePair parameter) {
        Objects.requireNonNull(parameter, "parameter");
        parts.add(new ParameterPart(parameter));
    }

    public void addParameters(Collection<NameValuePair> parameters) {
        Objects.requireNonNull(parameters, "parameters");
        parameters.forEach(this::addParameter);
    }

    /**
     * Requires at least one parameter; the others are added after it in array order.
     */
    public void addParameters(NameValuePair parameter, NameValuePair... others) {
        addParameter(parameter);
        Arrays.stream(others).forEachOrdered(this::addParameter);
    }

    public void addStream(InputStream input, String filename) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(filename, "filename");
        parts.add(new StreamPart(input, filename));
    }

    public void write(HttpURLConnection con) throws IOException {
        // The header must be set before getOutputStream, because an opened connection no longer
        // accepts request properties.
        con.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(con.getOutputStream())) {
            for (BodyPart part : parts) {
                part.write(out);
            }
            // The closing delimiter carries trailing dashes, e.g. boundary B ends the body with
            // "--B--" and a CRLF.
            out.writeBytes(BOUNDARY_DELIMITER + boundary + BOUNDARY_DELIMITER + CRLF);
        }
    }

    private void transfer(InputStream input, OutputStream output) throws IOException {
        int nRead;
        byte[] data = new byte[DEFAULT_FILE_BUFFER_SIZE];
        // Copies in chunks until end of stream, e.g. a 20000-byte file arrives as 8196, 8196 and
        // 3608 bytes.
        while ((nRead = input.read(data)) != -1) {
            output.write(data, 0, nRead);
        }
    }

    private void writeStream(DataOutputStream out, InputStream input, String filename) throws IOException {
        // Headers are encoded as UTF-8 so that non-ASCII file names survive. The field name is
        // always "filename", and a blank line ends the headers.
        out.write((BOUNDARY_DELIMITER + boundary + CRLF + "Content-Disposition: form-data; name=\"filename\"; filename=\"" + filename + "\"" + CRLF + CRLF).getBytes(StandardCharsets.UTF_8));
        transfer(input, out);
        // The trailing CRLF ends the part before the next boundary line.
        out.writeBytes(CRLF);
    }

    private class StreamPart implements BodyPart {
        final InputStream input;
        final String filename;

        private StreamPart(InputStream input, String filename) {
            this.input = input;
            this.filename = filename;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            Objects.requireNonNull(out, "out");
            // The input stream is not closed here, so its owner must close it.
            writeStream(out, input, filename);
        }
    }

    private class FilePart implements BodyPart {
        final File file;

        private FilePart(File file) {
            this.file = file;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            Objects.requireNonNull(out, "out");
            // The file is opened only at write time, so it must exist then, and it is closed
            // afterwards.
            try (InputStream input = new FileInputStream(file)) {
                writeStream(out, input, file.getName());
            }
        }
    }

    private class ParameterPart implements BodyPart {
        final NameValuePair parameter;

        private ParameterPart(NameValuePair parameter) {
            this.parameter = parameter;
        }

        @Override
        public void write(DataOutputStream out) throws IOException {
            Objects.requireNonNull(out, "out");
            out.writeBytes(BOUNDARY_DELIMITER + boundary + CRLF);
            // The name and value go out as UTF-8 bytes, while the boundary uses writeBytes because
            // it is ASCII.
            out.write(("Content-Disposition: form-data; name=\"" + parameter.getName() + "\"" + CRLF).getBytes(StandardCharsets.UTF_8));
            // A blank line separates the part header from its value.
            out.writeBytes(CRLF);
            out.write(parameter.getValue().getBytes(StandardCharsets.UTF_8));
            out.writeBytes(CRLF);
        }
    }
}
