/*
 * Tests the export tool end to end by running ExportLauncher's main in a child JVM against a
 * FenrebexStubServer that runs inside the test JVM. The setup method starts one server for the
 * whole class, logs in as admin, uploads the CONTACTS file as Contact records and logs out. Every
 * test then relies on the shared url field and on those three records. Each case checks only the
 * exit code, standard output and standard error, as a user of the command line would see them.
 */
package com.fenrebex.tools.exporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrebex.stubs.ChildJvm;
import com.fenrebex.stubs.FenrebexStubServer;
import com.fenrebex.tools.client.FenrebexHttpClient;
import com.fenrebex.tools.client.MultiPartBody;
import com.fenrebex.tools.client.NameValuePair;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportLauncherTest
{
	/**
	 * The three records that exports filter. Both Oslo rows come from this single upload, so an
	 * export that asks for the attachment must write exactly these bytes, and only once.
	 */
	private static final String CONTACTS = "name,city\nAnna,Oslo\nBjorn,Bergen\nCarl,Oslo\n";

	private static FenrebexStubServer server;
	private static String url;

	@BeforeAll
	static void startServerWithContacts() throws Exception
	{
		// Port 0 lets the system pick a free port, and getPort reads it back. The default version
		// is the one the tool matches, so --checkVersion succeeds against this server.
		server = new FenrebexStubServer(0, FenrebexStubServer.DEFAULT_SERVER_VERSION);
		url = "http://localhost:" + server.getPort();
		final FenrebexHttpClient client = new FenrebexHttpClient(new URL(url));
		// Importing needs a logged-in administrator, so the client must log in before it posts the
		// upload.
		client.login("admin", "admin123");
		final MultiPartBody body = new MultiPartBody();
		body.addParameter(NameValuePair.of("importType", "Contact"));
		body.addStream(new ByteArrayInputStream(CONTACTS.getBytes(StandardCharsets.UTF_8)), "contacts.csv");
		// The response is closed without being read, because only the stored records matter here.
		client.doPost("/action/admin/commandLineImport", body).getInputStream().close();
		client.logout();
	}

	@AfterAll
	static void stopServer()
	{
		server.stop();
	}

	private static ChildJvm export(String... args) throws Exception
	{
		// No standard input is given. A separate JVM lets main call System.exit without ending the
		// test run.
		return ChildJvm.run(ExportLauncher.class, null, args);
	}

	@Test
	void helpListsEveryOptionAndExitCode() throws Exception
	{
		ChildJvm run = export("--help");
		assertEquals(0, run.exitCode);
		// The last entry checks that exit code 10 appears in the help text with two spaces on each
		// side of it.
		for (String option : new String[] {"--url", "--username", "--password", "--template", "--criteria", "--file",
			"--attachFile", "--option", "--quiet", "--checkVersion", "--version", "--help", "  10  "})
		{
			// The option is passed as the failure message, so a failing run shows which option the
			// help text leaves out.
			assertTrue(run.err.contains(option), option);
		}
	}

	@Test
	void versionPrintsTheJarVersion() throws Exception
	{
		ChildJvm run = export("--version");
		assertEquals(0, run.exitCode);
		// Trimming lets the check ignore the trailing line break.
		assertEquals("Export Jar Version: 1.0.0", run.out.trim());
	}

	@Test
	void unknownOptionExitsWithOne() throws Exception
	{
		ChildJvm run = export("--bogus");
		assertEquals(1, run.exitCode);
		assertTrue(run.err.contains("--help"), run.err);
	}

	@Test
	void missingArgumentsAreNamed() throws Exception
	{
		ChildJvm run = export("--username", "admin", "--url", "http://localhost:1");
		assertEquals(1, run.exitCode);
		// Username and url are given, so only password and template are reported, in that order,
		// one per line and indented by five spaces.
		assertTrue(run.err.contains("missing:\n     password\n     template\n"), run.err);
	}

	@Test
	void exportWritesTheMatchingRecordsAndTheirAttachment(@TempDir Path dir) throws Exception
	{
		final Path out = dir.resolve("out.csv");
		final Path attach = dir.resolve("attach.bin");
		final ChildJvm run = export("--url", url, "--username", "admin", "--password", "admin123", "--template", "Contact",
			"--criteria", "city=Oslo", "--file", out.toString(), "--attachFile", attach.toString(), "--quiet");
		// Standard error is the failure message, so a failing export shows the tool's own error.
		assertEquals(0, run.exitCode, run.err);
		assertEquals("", run.out);
		assertEquals("name,city\nAnna,Oslo\nCarl,Oslo\n", Files.readString(out));
		assertArrayEquals(CONTACTS.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(attach));
	}

	@Test
	void checkVersionExitsWithTwoOnlyForAnotherServerVersion() throws Exception
	{
		// The same server version gives 0. The second server, at version 0.0, must give 2 and name
		// its own version.
		assertEquals(0, export("--url", url, "--checkVersion").exitCode);
		final FenrebexStubServer other = new FenrebexStubServer(0, "0.0");
		try
		{
			final ChildJvm run = export("--url", "http://localhost:" + other.getPort(), "--checkVersion");
			assertEquals(2, run.exitCode);
			assertTrue(run.err.contains("this server is version 0.0"), run.err);
		}
		finally
		{
			other.stop();
		}
	}

	@Test
	void failuresExitWithTheirCodes() throws Exception
	{
		// Opening and closing a socket on port 0 finds a port where nothing listens, so the export
		// cannot connect and must exit with 4.
		final int freePort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			freePort = socket.getLocalPort();
		}
		assertEquals(4, export("--url", "http://localhost:" + freePort, "--username", "admin", "--password", "admin123",
			"--template", "Contact").exitCode);
		// A bad password, an expired account, a user without enough rights and an unknown template
		// each give their own exit code. Only these codes tell the failures apart.
		assertEquals(6, export("--url", url, "--username", "admin", "--password", "wrong", "--template", "Contact").exitCode);
		assertEquals(7, export("--url", url, "--username", "expired", "--password", "expired123", "--template", "Contact").exitCode);
		assertEquals(8, export("--url", url, "--username", "clerk", "--password", "clerk123", "--template", "Contact").exitCode);
		final ChildJvm unknown = export("--url", url, "--username", "admin", "--password", "admin123", "--template", "Nope");
		assertEquals(10, unknown.exitCode);
		assertTrue(unknown.err.contains("Unknown template: Nope"), unknown.err);
	}
}
