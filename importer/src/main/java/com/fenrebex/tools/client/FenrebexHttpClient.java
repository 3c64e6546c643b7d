package com.fenrebex.tools.client;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The client-side API of the Fenrebex/AWS Web server.
 *
 */
public class FenrebexHttpClient {

    /**
     * HTTP header for setting the user agent.
     */
    private static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    /**
     * HTTP GET method.
     */
    private static final String HTTP_METHOD_GET = "GET";
    /**
     * HTTP POST method.
     */
    private static final String HTTP_METHOD_POST = "POST";
    /**
     * The HTTP character set for URL-encoding.
     */
    private static final String HTTP_URL_ENCODING_CHAR_SET = "UTF-8";
    /**
     * The character separating two name-value pairs.
     */
    private static final String HTTP_PARAMETER_SEPARATOR = "&";
    /**
     * The server cookie that holds the administrative access role value.
     */
    private static final String FENREBEX_ACCESS_COOKIE = "fenrebexAccess";
    /**
     * If this role string is encountered in the cookie role value, the provided credentials must be rejected because
     * the user's password has expired.
     */
    private static final String FENREBEX_ROLE_PASSWORD_RESET = "__password__";
    /**
     * The Fenrebex Server role that permits non-read-only access.
     */
    private static final String FENREBEX_ROLE_ADMINISTRATOR = "administrator";
    /**
     * Mozilla 4.0+ is a good safe bet for the client identifier. THIS user-agent string sometimes matters to
     * some servers.
     */
    private static final String DEFAULT_USER_AGENT = "Mozilla/4.0";
    /**
     * (AWS) Fenrebex login path.
     */
    private static final String LOGIN_PATH  = "/action/login/validate";
    /**
     * (AWS) Fenrebex logout path.
     */
    private static final String LOGOUT_PATH = "/action/logout";
    /**
     * The base AWS server URL (e.g. http://host/fenrebex). Services/actions/resources are appended to this string.
     */
    private final URL baseUrl;
    /**
     * The container of client-side cookies.
     */
    private final CookieManager cookieManager;

    /**
     * Constructor that establishes the base AWS server connection URL.
     *
     * @param baseUrl The base AWS server URL (e.g. http://host/fenrebex). Services/actions/resources are appended
     *      to this string.
     */
    public FenrebexHttpClient(URL baseUrl) {

        this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl");
        // One cookie store per client. The login cookie reaches later requests only through this
        // instance, so login, export and logout must share the same client.
        this.cookieManager = new CookieManager();
    }

    /**
     * Initiates a connection to the given (relative-path) {@code path}.
     *
     * @param path The (server resource) path to execute GET against.
     * @return The open (unread/unwritten) connection to the server.
     * @throws IOException If a new connection to a server could not be made.
     * @see #doGet(String, List)
     */
    public HttpURLConnection doGet(String path) throws IOException {

        Objects.requireNonNull(path, "path");
        return doGet(path, Collections.emptyList());
    }

    /**
     * Initiates a GET connection to the given {@code path}, appending {@code parameters} as a query string.
     *
     * @param path The (server resource) path to execute GET against.
     * @param parameters The query parameters, maybe empty.
     * @return The open (unread/unwritten) connection to the server.
     * @throws IOException If the GET operation could not be initiated without error.
     */
    public HttpURLConnection doGet(String path, List<NameValuePair> parameters) throws IOException {

        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(parameters, "parameters");

        if (!parameters.isEmpty()) {

            // Only the parameters are URL-encoded; the path is used as given.
            path += '?' + toQueryString(parameters);
        }

        HttpURLConnection connection = getConnection(path);

        connection.setRequestMethod(HTTP_METHOD_GET);
        connection.setRequestProperty(HTTP_HEADER_USER_AGENT, DEFAULT_USER_AGENT);

        // storeCookies calls getHeaderFields, which sends the request and reads the response
        // headers. The returned connection has therefore already been sent.
        storeCookies(connection);

        return connection;
    }

    /**
     * Posts {@code parameters} as a URL-encoded body to the resource at the given {@code path}.
     *
     * @param path The (server resource) path to execute POST against.
     * @param parameters The parameters to send in the request body.
     * @return The open (read-able) client-side connection to the server POST response.
     * @throws IOException If the POST operation could not be executed without error.
     * @throws FenrebexConnectionException If a connection to the given URL could not be established for any reason.
     */
    public HttpURLConnection doPost(String path, List<NameValuePair> parameters) throws IOException, FenrebexConnectionException {

        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(parameters, "parameters");

        HttpURLConnection connection = getConnection(path);

        connection.setRequestMethod(HTTP_METHOD_POST);
        connection.setRequestProperty(HTTP_HEADER_USER_AGENT, DEFAULT_USER_AGENT);

        // The URL-encoded string is pure ASCII, so writeBytes loses nothing.
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            out.writeBytes(toQueryString(parameters));
        }
        catch (ConnectException e) {

            // Only ConnectException, for example when nothing listens on the port, becomes
            // FenrebexConnectionException. Other IOExceptions pass through unchanged.
            throw new FenrebexConnectionException(connection.getURL(), e);
        }

        // This must come after the body is closed, because reading the headers completes the
        // request.
        storeCookies(connection);

        return connection;
    }

    /**
     * Uploads the multi-part {@code body} to the resource at the given {@code path}.
     *
     * @param path The path to an existing resource on the Fenrebex server (e.g. {@code "/action/...."}).
     * @param body The object model for the multi-part message body to emit.
     * @return The open (read-able) client-side connection to the server POST response.
     * @throws IOException If the POST operation could not be executed without error.
     * @throws FenrebexConnectionException If a connection to the given URL could not be established for any reason.
     */
    public HttpURLConnection doPost(String path, MultiPartBody body) throws IOException, FenrebexConnectionException  {

        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(body, "body");

        HttpURLConnection connection = getConnection(path);

        connection.setRequestMethod(HTTP_METHOD_POST);
        connection.setRequestProperty(HTTP_HEADER_USER_AGENT, DEFAULT_USER_AGENT);

        try {

            // The body sets its own multipart Content-Type before opening the stream.
            body.write(connection);
        }
        catch (ConnectException e) {

            throw new FenrebexConnectionException(connection.getURL(), e);
        }

        storeCookies(connection);

        return connection;
    }

    /**
     * Method that actually attempts the login request based on the user-name and password parameters and the
     * configured server URL.  The magic cookie with the name "fenrebexAccess" is searched for in the resulting HTTP
     * cookie list.
     *
     * @param username The Fenrebex user name.
     * @param password The Fenrebex user password.
     * @throws IOException If the operation could not be completed without error.
     * @throws FenrebexConnectionException  If the server cannot be accessed for any reason.
     * @throws FenrebexMissingCookieException If the access cookie was not returned by the server.
     * @throws FenrebexPasswordExpiredException If the cookie indicates that the user's current password has expired.
     * @throws FenrebexNotAuthorizedException If the valid administrative access token was not present in the server cookies.
     */
    public void login(String username, String password) throws IOException, FenrebexConnectionException, FenrebexMissingCookieException, FenrebexPasswordExpiredException, FenrebexNotAuthorizedException {

        /**
         * Parameters to validate the user's identity as an administrator.
         */
        List<NameValuePair> parameters = Arrays.asList(NameValuePair.of("username", username), NameValuePair.of("password", password));
        // doPost has already stored the response cookies, so the access cookie, if sent, is in the
        // store now.
        HttpURLConnection connection = doPost(LOGIN_PATH, parameters);

        try {

            /**
             * Find the access cookie by name.
             */
            HttpCookie accessCookie = null;
            // The store holds the cookies matching the login URL. The first one with the access
            // name wins.
            for (final HttpCookie cookie : getCookies(connection)) {

                if (FENREBEX_ACCESS_COOKIE.equals(cookie.getName())) {

                    accessCookie = cookie;
                    break;
                }
            }

            if (accessCookie == null) {

                throw new FenrebexMissingCookieException(connection.getURL());
            }

            // The reset check comes before the role check, so a value holding both markers still
            // means an expired password. Both checks are substring matches on the value.
            if (accessCookie.getValue().indexOf(FENREBEX_ROLE_PASSWORD_RESET) != -1) {

                /**
                 * The role value marks the password as requiring a reset.
                 */
                throw new FenrebexPasswordExpiredException();
            }

            if (accessCookie.getValue().indexOf(FENREBEX_ROLE_ADMINISTRATOR) == -1) {

                throw new FenrebexNotAuthorizedException();
            }
        }
        finally {

            // Runs even when one of the exceptions above is thrown.
            connection.disconnect();
        }
    }

    /**
     * Method that attempts a request to the AWS logout path.
     *
     * @throws IOException If the client fails to provide a sufficient logout request to the server or otherwise
     *      close/release the server connection.
     */
    public void logout() throws IOException {

        // doGet has already sent the request and stored any cookies from the response.
        HttpURLConnection connection = doGet(LOGOUT_PATH);

        /**
         * Disconnection releases connection resources.
         */
        connection.disconnect();
    }

    /**
     * Joins the URL-encoded {@code parameters} into a query string separated by ampersands.
     *
     * @param parameters The name-value pairs to encode.
     * @return The URL-encoded query string.
     */
    public String toQueryString(Collection<NameValuePair> parameters) {

        // Keeps the input order. An empty collection gives "". For example, pairs a=1 and b=x y
        // give "a=1&b=x+y".
        return parameters.stream().map(this::toUrlParameter).collect(Collectors.joining(HTTP_PARAMETER_SEPARATOR));
    }

    /**
     * Applies the current set of cookies to the header properties of {@code connection}.
     *
     * @param connection The newly opened HTTP connection.
     * @throws IOException If the URI reference of the connection's URL cannot be formed (unlikely).
     */
    private void applyCookies(HttpURLConnection connection) throws IOException {

        URI uri;
        try {

            uri = connection.getURL().toURI();
        }
        catch (URISyntaxException e) {

            throw new IOException("Could not convert " + connection.getURL() + " to URI format.", e);
        }

        // The map goes from header name to values. Empty lists are skipped so no empty header is
        // set, and multiple values share one header joined by ";".
        for (Map.Entry<String, List<String>> pair :
                cookieManager.get(uri, connection.getRequestProperties())
                        .entrySet()) {

            if (!pair.getValue().isEmpty()) {

                final String cookieHeaderValue =
                        pair.getValue()
                                .stream()
                                .collect(Collectors.joining(";"));

                connection.setRequestProperty(pair.getKey(), cookieHeaderValue);
            }
        }
    }

    /**
     * Establishes a client connection to the specified hierarchical sub-path of the Fenrebex server.
     *
     * @param path The sub-path to attach to the server base path.
     * @return A new, fully-servicible client-side connection.
     * @throws IOException If the configured base URL and the given parameter sub-path cannot be combined into a
     *      exception-free {@link java.net.URL URL}.
     */
    private HttpURLConnection getConnection(String path) throws IOException {

        URL      url = (path == null || path.isEmpty()) ? baseUrl : new URL(baseUrl + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setAllowUserInteraction(false);
        // Redirects are returned as they are, and their Set-Cookie headers are stored under the
        // requested URL.
        connection.setInstanceFollowRedirects(false);

        // Cookies must be applied here, before the connection opens, because request properties
        // cannot be set after that.
        applyCookies(connection);

        return connection;
    }

    /**
     * Method that extracts the cookies from the given connection.
     *
     * @param connection The connection that (ideally) will return cookies through HTTP header fields.
     * @return The list of cookies available at the server end of the given {@code connection}.
     * @throws IOException If the connection label cannot be converted to a universal resource identifier
     *      (unlikely).
     */
    private List<HttpCookie> getCookies(HttpURLConnection connection) throws IOException {

        URI uri;
        try {

            uri = connection.getURL().toURI();
        }
        catch (URISyntaxException e) {

            throw new IOException("Could not convert " + connection.getURL() + " to URI format.", e);
        }

        // Returns only the stored cookies whose domain and path match this URI.
        return cookieManager.getCookieStore().get(uri);
    }

    /**
     * Method that stores any HTTP supplied Set-Cookie header values in the local client CookieManager under the
     * response URI.
     *
     * @param connection The connection to the server through which cookie values have been produce in HTTP header
     *      fields.
     * @throws IOException If the URL could not be converted to a URI reference without error.
     */
    private void storeCookies(HttpURLConnection connection) throws IOException {

        URI uri;
        try {

            uri = connection.getURL().toURI();
        }
        catch (URISyntaxException e) {

            throw new IOException("Could not convert " + connection.getURL() + " to URI format.", e);
        }
        // Calling getHeaderFields sends the request if it has not been sent yet.
        cookieManager.put(uri, connection.getHeaderFields());
    }

    /**
     * Returns a URL-encoded, name-value pair in the form of <code>name=value</code>, using the HTTP recommended
     * character set.
     *
     * @param nameValuePair The pair to turn into a URL-encoded string.
     * @return The URL-parameter format of the given {@code nameValuePair}.
     */
    private String toUrlParameter(NameValuePair nameValuePair) {

        try {

            return
                URLEncoder.encode(nameValuePair.getName(), HTTP_URL_ENCODING_CHAR_SET) + '=' +
                URLEncoder.encode(nameValuePair.getValue(), HTTP_URL_ENCODING_CHAR_SET);
        }
        catch (UnsupportedEncodingException e) {

            // Every JVM must support UTF-8, so this cannot be reached.
            throw new AssertionError(HTTP_URL_ENCODING_CHAR_SET + " is not supported", e);
        }
    }
}
