/*
 * Sends GET and POST requests relative to one base URL and keeps a session across them through one
 * shared cookie manager. Every request goes through getConnection, which attaches cookies stored
 * from earlier responses. Each do* method then stores the cookies of its own response, so a
 * successful login must come before calls that need the access cookie. login posts the credentials
 * and checks the access cookie's value for role markers, turning each failing case into its own
 * exception. The do* methods return the connection without disconnecting it, leaving reading the
 * response and disconnecting to the caller.
 */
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
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A HTTP Client capable of HTTP GET, POST requests specifically for Fenrebex API HTTP access.
 */
public class FenrebexHttpClient {

    private static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    private static final String HTTP_METHOD_GET = "GET";
    private static final String HTTP_METHOD_POST = "POST";
    private static final String HTTP_URL_ENCODING_CHAR_SET = "UTF-8";
    private static final String HTTP_PARAMETER_SEPARATOR = "&";

    /**
     * Name of the cookie whose value login inspects for role markers.
     */
    private static final String FENREBEX_ACCESS_COOKIE = "fenrebexAccess";
    /**
     * Substrings searched for in the access cookie value: this one signals an expired password,
     * and the next one signals administrator rights.
     */
    private static final String FENREBEX_ROLE_PASSWORD_RESET = "__password__";
    private static final String FENREBEX_ROLE_ADMINISTRATOR = "administrator";

    private static final String DEFAULT_USER_AGENT = "Mozilla/4.0";
    private static final String LOGIN_PATH = "/action/login/validate";
    private static final String LOGOUT_PATH = "/action/logout";

    private final URL baseUrl;
    /**
     * Shared by every request of this client, so cookies from one response are sent with later
     * requests.
     */
    private final CookieManager cookieManager;

    public FenrebexHttpClient(URL baseUrl) {
        this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl");
        cookieManager = new CookieManager();
    }

    public HttpURLConnection doGet(String path) throws IOException {
        Objects.requireNonNull(path, "path");
        return doGet(path, Collections.emptyList());
    }

    public HttpURLConnection doGet(String path, List<NameValuePair> parameters) throws IOException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(parameters, "parameters");

        // The query is appended only when parameters exist, e.g. path "/x" with [a=1, b=2] becomes
        // "/x?a=1&b=2".
        var fullPath = parameters.isEmpty() ? path : path + "?" + toQueryString(parameters);
        var con = getConnection(fullPath);
        con.setRequestMethod(HTTP_METHOD_GET);
        con.setRequestProperty(HTTP_HEADER_USER_AGENT, DEFAULT_USER_AGENT);
        // Reading the response headers here makes the connection send the request, so the returned
        // connection already holds the response.
        storeCookies(con);

        return con;
    }

    public HttpURLConnection doPost(String path, List<NameValuePair> parameters) throws IOException, FenrebexConnectionException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(parameters, "parameters");

        var con = getConnection(path);
        con.setRequestMethod(HTTP_METHOD_POST);
        con.setRequestProperty(HTTP_HEADER_USER_AGENT, DEFAULT_USER_AGENT);

        //Write the url-encoded parameters to the request body
        try (var out = new DataOutputStream(con.getOutputStream())) {
            // writeBytes keeps only the low byte of each char, which is enough because URL-encoded
            // text is plain ASCII.
            out.writeBytes(toQueryString(parameters));
        } catch (ConnectException e) {
            // A refused connection surfaces when the output stream opens, and is rethrown together
            // with the target URL.
            throw new FenrebexConnectionException(con.getURL(), e);
        }
        // Cookies are stored only after the body is written, because reading the headers completes
        // the request.
        storeCookies(con);
        return con;
    }

    public HttpURLConnection doPost(String path, MultiPartBody body) throws IOException, FenrebexConnectionException {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(body, "body");

        var con = getConnection(path);
        con.setRequestMethod(HTTP_METHOD_POST);
        con.setRequestProperty(HTTP_HEADER_USER_AGENT, DEFAULT_USER_AGENT);

        //Write the multi-part body to the request
        try {
            // Sets the multipart Content-Type header before opening the output stream, then writes
            // the parts and closes the stream.
            body.write(con);
        } catch (ConnectException e) {
            throw new FenrebexConnectionException(con.getURL(), e);
        }

        storeCookies(con);
        return con;
    }

    public void login(String username, String password) throws IOException, FenrebexConnectionException, FenrebexMissingCookieException, FenrebexPasswordExpiredException, FenrebexNotAuthorizedException {
        // The credentials travel as a form-encoded POST body rather than in the URL.
        var con = doPost(
                LOGIN_PATH,
                Arrays.asList(NameValuePair.of("username", username), NameValuePair.of("password", password)));
        try {
            HttpCookie fenrebexAccess = null;
            // The store returns every cookie matching the login URL, including ones kept from
            // earlier responses, and the first cookie with the access name is used.
            for (HttpCookie cookie : getCookies(con)) {
                if (FENREBEX_ACCESS_COOKIE.equals(cookie.getName())) {
                    fenrebexAccess = cookie;
                    break;
                }
            }
            if (fenrebexAccess == null) {
                throw new FenrebexMissingCookieException(con.getURL());
            } else if (fenrebexAccess.getValue().indexOf(FENREBEX_ROLE_PASSWORD_RESET) != -1) {
                throw new FenrebexPasswordExpiredException();
            } else if (fenrebexAccess.getValue().indexOf(FENREBEX_ROLE_ADMINISTRATOR) == -1) {
                throw new FenrebexNotAuthorizedException();
            }
        } finally {
            // Runs on every outcome, including each thrown role exception.
            con.disconnect();
        }
    }

    public void logout() throws IOException {
        // doGet has already read the response headers, so the logout request is sent before the
        // disconnect.
        var con = doGet(LOGOUT_PATH);
        con.disconnect();
    }

    public String toQueryString(Collection<NameValuePair> parameters) {
        // An empty collection yields an empty string. For example, name "a b" with value "x&y"
        // gives "a+b=x%26y".
        return parameters.stream().map(this::toUrlParameter).collect(Collectors.joining(HTTP_PARAMETER_SEPARATOR));
    }

    private void applyCookies(HttpURLConnection con) throws IOException {
        URI uri;
        try {
            uri = con.getURL().toURI();
        } catch (URISyntaxException e) {
            throw new IOException("Could not convert " + con.getURL() + " to URI format.", e);
        }
        // CookieManager returns a map of request headers holding all matching cookies. Empty lists
        // are skipped so that no blank header is set.
        for (var header : cookieManager.get(uri, con.getRequestProperties()).entrySet()) {
            if (!header.getValue().isEmpty()) {
                // Several cookie strings are merged into one header value, separated by
                // semicolons.
                con.setRequestProperty(header.getKey(), header.getValue().stream().collect(Collectors.joining(";")));
            }
        }
    }

    private HttpURLConnection getConnection(String path) throws IOException {
        // A null or empty path targets the base URL itself. Otherwise the path is appended as
        // text, so "/action/logout" needs its own leading slash.
        var url = path == null || path.isEmpty() ? baseUrl : new URL(baseUrl + path);
        var con = (HttpURLConnection) url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setAllowUserInteraction(false);
        // Redirects are not followed, so the stored headers belong to the first response itself.
        con.setInstanceFollowRedirects(false);
        applyCookies(con);
        return con;
    }

    private List<HttpCookie> getCookies(HttpURLConnection con) throws IOException {
        URI uri;
        try {
            uri = con.getURL().toURI();
        } catch (URISyntaxException e) {
            throw new IOException("Could not convert " + con.getURL() + " to URI format.", e);
        }
        // Reads the store directly rather than the last response, so it sees every stored cookie
        // matching the URI.
        return cookieManager.getCookieStore().get(uri);
    }

    private void storeCookies(HttpURLConnection con) throws IOException {
        URI uri;
        try {
            uri = con.getURL().toURI();
        } catch (URISyntaxException e) {
            throw new IOException("Could not convert " + con.getURL() + " to URI format.", e);
        }
        // getHeaderFields sends the request if it has not been sent yet. The response's Set-Cookie
        // headers are then recorded for this URI.
        cookieManager.put(uri, con.getHeaderFields());
    }

    private String toUrlParameter(NameValuePair pair) {
        //Outgoing parameters must be url encoded to ensure that e.g. spaces survive the trip
        try {
            // Both name and value are encoded, so an "=" or "&" inside them cannot split a
            // parameter.
            return URLEncoder.encode(pair.getName(), HTTP_URL_ENCODING_CHAR_SET) + "=" + URLEncoder.encode(pair.getValue(), HTTP_URL_ENCODING_CHAR_SET);
        } catch (UnsupportedEncodingException e) {
            //We should never get here. All Java implementations are mandated to support UTF-8
            throw new AssertionError(HTTP_URL_ENCODING_CHAR_SET + " is not supported", e);
        }
    }

}
