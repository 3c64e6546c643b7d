/*
 * Checks that MultiPartBody writes a parameter's name and value, and a stream's file name, as
 * UTF-8. It does this by capturing what it writes into an in-memory buffer.
 */
package com.fenrebex.tools.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MultiPartBodyTest
{
    @Test
    void namesValuesAndFileNamesAreSentAsUtf8() throws Exception
    {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Connecting and disconnecting do nothing, so write reaches only the buffer and no
        // network.
        HttpURLConnection connection = new HttpURLConnection(new URL("http://localhost/"))
        {
            @Override
            public OutputStream getOutputStream()
            {
                return sent;
            }

            @Override
            public void connect()
            {
            }

            @Override
            public void disconnect()
            {
            }

            @Override
            public boolean usingProxy()
            {
                return false;
            }
        };
        MultiPartBody body = new MultiPartBody();
        // The accented letters would not decode back as UTF-8 if they were sent in another
        // charset, and the checks below would then fail.
        body.addParameter(NameValuePair.of("città", "Tromsø"));
        body.addStream(new ByteArrayInputStream(new byte[0]), "Kundenübersicht.csv");
        body.write(connection);

        String text = sent.toString(StandardCharsets.UTF_8);
        // The value must follow its header after a blank line, that is CRLF twice, and must end
        // with CRLF.
        assertTrue(text.contains("name=\"città\"\r\n\r\nTromsø\r\n"), text);
        assertTrue(text.contains("filename=\"Kundenübersicht.csv\"\r\n"), text);
    }
}
