/*
 * STAND-IN for the Fenrebex server, which cannot be had on these machines. It is not the Fenrebex
 * server: it serves just the actions that the command-line exporter and importer call, keeps its data
 * in memory while it runs, and answers in plain text, so that both tools can be run and tested.
 */
package com.fenrebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the Fenrebex server (see the top of this file). Start it with {@code port [serverVersion]}.
 */
public final class FenrebexStubServer {

    /** The server version that the tools' properties files match. */
    public static final String DEFAULT_SERVER_VERSION = "4.2";

    private static final String ACCESS_COOKIE = "fenrebexAccess";
    private static final String ROLE_ADMINISTRATOR = "administrator";
    private static final Set<String> REQUEST_PARAMETERS = Set.of("version", "servletVersion", "outfile", "attachFile");
    private static final int HEX_CHUNK = 48;

    /** The rows of one Fenrebex type, each with the upload that it came from. */
    private record Table(List<String> columns, List<Row> rows) {}

    private record Row(List<String> fields, byte[] upload) {}

    private final HttpServer server;
    private final String serverVersion;
    private final Properties users = new Properties();
    private final Map<String, List<String>> sessions = new HashMap<>();
    private final Map<String, Table> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        FenrebexStubServer stub = new FenrebexStubServer(Integer.parseInt(args[0]),
                args.length > 1 ? args[1] : DEFAULT_SERVER_VERSION);
        System.out.println("Fenrebex stand-in server, version " + stub.serverVersion + ", at http://localhost:" + stub.getPort());
    }

    /**
     * Starts the stand-in on {@code port} of this machine's loopback address (0 for a free port).
     */
    public FenrebexStubServer(int port, String serverVersion) throws IOException {
        this.serverVersion = serverVersion;
        try (InputStream in = FenrebexStubServer.class.getResourceAsStream("users.properties")) {
            users.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/action/login/validate", this::login);
        server.createContext("/action/logout", this::logout);
        server.createContext("/action/checkExportJarVersion", this::checkExportJarVersion);
        server.createContext("/action/checkVersion", this::checkVersion);
        server.createContext("/action/admin/commandLineImport", this::commandLineImport);
        server.createContext("/action/admin/commandLineExport", this::commandLineExport);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String[] entry = users.getProperty(form.getOrDefault("username", ""), "").split(",");
        if (entry[0].isEmpty() || !entry[0].equals(form.get("password"))) {
            reply(exchange, 200, "Invalid username or password.\n");
            return;
        }
        List<String> roles = Arrays.asList(entry).subList(1, entry.length);
        String session = UUID.randomUUID() + ":" + String.join("+", roles);
        sessions.put(session, roles);
        exchange.getResponseHeaders().add("Set-Cookie", ACCESS_COOKIE + "=" + session + "; Path=/");
        reply(exchange, 200, "Logged in as " + form.get("username") + ".\n");
    }

    private void logout(HttpExchange exchange) throws IOException {
        sessions.remove(session(exchange));
        reply(exchange, 200, "Logged out.\n");
    }

    private void checkExportJarVersion(HttpExchange exchange) throws IOException {
        String reason = versionMismatch(form(exchange));
        reply(exchange, 200, reason == null ? compatible() : "<error>\n" + reason + "\n</error>\n");
    }

    private void checkVersion(HttpExchange exchange) throws IOException {
        String reason = versionMismatch(form(exchange));
        reply(exchange, reason == null ? 200 : 409, reason == null ? compatible() : reason + "\n");
    }

    private String versionMismatch(Map<String, String> form) {
        String version = form.get("servletVersion");
        return serverVersion.equals(version) ? null
                : "Version " + form.get("version") + " of the tool is for server version " + version
                        + ", but this server is version " + serverVersion + ".";
    }

    private String compatible() {
        return "Compatible with server version " + serverVersion + ".\n";
    }

    private void commandLineImport(HttpExchange exchange) throws IOException {
        if (!isAdministrator(exchange)) {
            reply(exchange, 403, "An administrator must be logged in.\n");
            return;
        }
        Map<String, String> parts = multipart(exchange);
        String type = parts.get("importType");
        byte[] upload = parts.getOrDefault("filename", "").getBytes(StandardCharsets.ISO_8859_1);
        List<String> lines = new String(upload, StandardCharsets.UTF_8).lines().filter(line -> !line.isBlank()).toList();
        if (lines.isEmpty()) {
            reply(exchange, 200, "Nothing imported: the file is empty.\n");
            return;
        }
        List<String> columns = fields(lines.get(0));
        List<Row> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            List<String> fields = fields(line);
            if (fields.size() != columns.size()) {
                reply(exchange, 200, "Nothing imported: the row \"" + line + "\" has " + fields.size()
                        + " fields, but there are " + columns.size() + " columns.\n");
                return;
            }
            rows.add(new Row(fields, upload));
        }
        Table table = tables.get(type);
        if (table == null || "replace".equalsIgnoreCase(parts.get("mode"))) {
            table = new Table(columns, new ArrayList<>());
            tables.put(type, table);
        } else if (!table.columns().equals(columns)) {
            reply(exchange, 200, "Nothing imported: the columns " + columns + " are not those of " + type + ", "
                    + table.columns() + ".\n");
            return;
        }
        table.rows().addAll(rows);
        reply(exchange, 200, "Imported " + rows.size() + " records of type " + type + ".\n");
    }

    private void commandLineExport(HttpExchange exchange) throws IOException {
        if (!isAdministrator(exchange)) {
            reply(exchange, 403, "An administrator must be logged in.\n");
            return;
        }
        Map<String, String> form = form(exchange);
        StringBuilder text = new StringBuilder("<criteria>\n");
        form.forEach((name, value) -> {
            if (!REQUEST_PARAMETERS.contains(name)) {
                text.append(name).append('=').append(value).append('\n');
            }
        });
        text.append("</criteria>\n");

        String template = form.get("template");
        String criteria = form.get("criteria");
        Table table = tables.get(template);
        int equals = criteria == null ? -1 : criteria.indexOf('=');
        int column = table == null || equals < 0 ? -1 : table.columns().indexOf(criteria.substring(0, equals).trim());
        if (table == null || (criteria != null && column < 0)) {
            String reason = table == null ? "Unknown template: " + template
                    : "The criteria must be column=value, with a column of " + template + " " + table.columns() + ": " + criteria;
            reply(exchange, 200, text + "<error>\n" + reason + "\n</error>\n");
            return;
        }
        String value = criteria == null ? null : criteria.substring(equals + 1).trim();

        text.append("<select>\nSELECT ").append(String.join(", ", table.columns())).append(" FROM ").append(template);
        if (value != null) {
            text.append(" WHERE ").append(table.columns().get(column)).append(" = '").append(value.replace("'", "''")).append('\'');
        }
        text.append("\n</select>\n<output>\n").append(String.join(",", table.columns())).append('\n');
        Set<byte[]> uploads = new LinkedHashSet<>();
        int count = 0;
        for (Row row : table.rows()) {
            if (value == null || row.fields().get(column).equals(value)) {
                text.append(String.join(",", row.fields())).append('\n');
                uploads.add(row.upload());
                count++;
            }
        }
        text.append("</output>\n");
        if (form.containsKey("attachFile")) {
            text.append("<attach>\n");
            for (byte[] upload : uploads) {
                for (int i = 0; i < upload.length; i += HEX_CHUNK) {
                    text.append(HexFormat.of().formatHex(upload, i, Math.min(i + HEX_CHUNK, upload.length))).append('\n');
                }
            }
            text.append("</attach>\n");
        }
        text.append("<summary>\n").append(count).append(" records of ").append(template).append(" exported.\n</summary>\n");
        reply(exchange, 200, text.toString());
    }

    private static List<String> fields(String line) {
        return Arrays.stream(line.split(",", -1)).map(String::trim).toList();
    }

    private boolean isAdministrator(HttpExchange exchange) {
        List<String> roles = sessions.get(session(exchange));
        return roles != null && roles.contains(ROLE_ADMINISTRATOR);
    }

    /** The value of the access cookie that the request sent, or null. */
    private static String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && ACCESS_COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** The URL-encoded form in the request body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The parts of the multipart/form-data body by name, each byte as one ISO-8859-1 character. */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (headersEnd >= 0 && name >= 0 && name < headersEnd) {
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        return parts;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
