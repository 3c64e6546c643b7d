/*
 * Talks to the server over HTTP through one shared client. It offers a version check that posts
 * the jar version and the expected server version, and an import that uploads a file or standard
 * input as a multipart body. The launcher calls login, sendFile and logout in that order on one
 * instance, so all three go through the same client. Every server response is read as text and
 * echoed line by line to standard output.
 */
package com.fenrebex.tools.importer;

import com.fenrebex.tools.client.MultiPartBody;
import com.fenrebex.tools.client.NameValuePair;
import com.fenrebex.tools.client.FenrebexAuthenticationException;
import com.fenrebex.tools.client.FenrebexConnectionException;
import com.fenrebex.tools.client.FenrebexHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class Import
{
    private static final String PATH_CHECK_VERSION = "/action/checkVersion";
    private static final String PATH_IMPORT = "/action/admin/commandLineImport";

    private static final String PARAM_IMPORT_TYPE = "importType";
    private static final String PARAM_IMPORT_PART = "importPart";
    private static final String PARAM_TEXT_ONLY = "textOnly";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_SERVLET_VERSION = "servletVersion";

    /**
     * Both version strings are sent as parameters with the version check and with every import.
     */
    private final String version;
    private final String servletVersion;
    private final FenrebexHttpClient fenrebex;

    Import(URL url, String jarVersion, String serverVersionMatch)
    {
        fenrebex = new FenrebexHttpClient(Objects.requireNonNull(url, "url"));
        this.version = Objects.requireNonNull(jarVersion, "version");
        this.servletVersion = Objects.requireNonNull(serverVersionMatch, "servletVersion");
    }

    public void checkVersion() throws IOException, FenrebexConnectionException
    {
        List<NameValuePair> parameterList = Arrays.asList(NameValuePair.of(PARAM_VERSION, version),
                NameValuePair.of(PARAM_SERVLET_VERSION, servletVersion));
        HttpURLConnection con = fenrebex.doPost(PATH_CHECK_VERSION, parameterList);
        // InputStreamReader without a charset decodes the response with the platform default
        // charset.
        try(InputStreamReader reader = new InputStreamReader(con.getInputStream()))
        {
            processText(reader);
        }
        finally
        {
            // Runs in finally, so the connection is released even when reading the response fails.
            con.disconnect();
        }
    }

    public void login(String username, String password)
            throws FenrebexAuthenticationException, IOException
    {
        fenrebex.login(Objects.requireNonNull(username, "username"),
                Objects.requireNonNull(password, "password"));
    }

    public void logout() throws IOException
    {
        fenrebex.logout();
    }

    public void sendFile(CliImportDefinition definition, File importFile, Collection<NameValuePair> options)
            throws IOException, FenrebexConnectionException
    {
        //Create body
        MultiPartBody body = new MultiPartBody();
        // Fixed form fields come first: textOnly=true and the type derived from the importer name.
        // The full importer name goes separately in the query string of the import request as
        // importPart.
        body.addParameters(NameValuePair.of(PARAM_TEXT_ONLY, Boolean.toString(true)),
                NameValuePair.of(PARAM_IMPORT_TYPE, definition.getFenrebexType()),
                NameValuePair.of(PARAM_VERSION, version),
                NameValuePair.of(PARAM_SERVLET_VERSION, servletVersion));
        // User -o pairs are appended after the fixed fields as given; they were already checked
        // against the definition by the launcher.
        body.addParameters(options);
        if (importFile == null)
        {
            // A null file means the data comes from standard input; the command-line type is used
            // as the name of that upload part.
            body.addStream(System.in, definition.getCommandLineType()); //Dummy filename
        }
        else
        {
            body.addFile(importFile);
        }
        //Do send and handle response
        HttpURLConnection con = fenrebex.doPost(PATH_IMPORT + "?" +
                fenrebex.toQueryString(Arrays.asList(NameValuePair.of(PARAM_IMPORT_PART, definition.getImporter()))), body);
        // The response body is streamed to standard output before the connection is closed.
        try(InputStreamReader reader = new InputStreamReader(con.getInputStream()))
        {
            processText(reader);
        }
        finally
        {
            con.disconnect();
        }
    }

    /**
     * Each line is flushed as soon as it is printed, so server output appears while the response
     * is still arriving. Closing the BufferedReader also closes the wrapped reader.
     */
    private void processText(Reader reader) throws IOException
    {
        try(BufferedReader buffered = new BufferedReader(reader))
        {
            buffered.lines().forEachOrdered(x ->
            {
                System.out.println(x);
                System.out.flush();
            });
        }
    }
}
