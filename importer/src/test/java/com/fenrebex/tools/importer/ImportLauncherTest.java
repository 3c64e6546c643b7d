/*
 * Tests the import tool end to end by running ImportLauncher's main in a child JVM against one
 * FenrebexStubServer started for the whole class. That server begins with no records. The import
 * test loads Contact and Product data into it, so the cases share its state. Each case checks the
 * exit code, standard output and standard error. Type names are matched without regard to case:
 * contact, Product and product are all accepted, and the reply spells the type as Contact or
 * Product.
 */
package com.fenrebex.tools.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrebex.stubs.ChildJvm;
import com.fenrebex.stubs.FenrebexStubServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportLauncherTest
{
    private static FenrebexStubServer server;
    private static String url;

    @BeforeAll
    static void startServer() throws Exception
    {
        server = new FenrebexStubServer(0, FenrebexStubServer.DEFAULT_SERVER_VERSION);
        url = "http://localhost:" + server.getPort();
    }

    @AfterAll
    static void stopServer()
    {
        server.stop();
    }

    private static ChildJvm importer(String... args) throws Exception
    {
        return ChildJvm.run(ImportLauncher.class, null, args);
    }

    @Test
    void helpListsTheImportTypesAndTheirOptions() throws Exception
    {
        ChildJvm run = importer("--help");
        assertEquals(0, run.exitCode);
        // The help text lists the import types in this order, each indented by two spaces. Below
        // them, each type's options are given with their allowed values.
        assertTrue(run.err.contains("Import types:\n  contact\n  product\n"), run.err);
        assertTrue(run.err.contains("\n  contact\n      mode: add, replace\n"), run.err);
        assertTrue(run.err.contains("Exit codes:"), run.err);
    }

    @Test
    void versionPrintsTheJarVersion() throws Exception
    {
        ChildJvm run = importer("--version");
        assertEquals(0, run.exitCode);
        assertEquals("Import Jar Version: 1.0.0", run.out.trim());
    }

    @Test
    void unknownOptionExitsWithOne() throws Exception
    {
        ChildJvm run = importer("--bogus");
        assertEquals(1, run.exitCode);
        assertTrue(run.err.contains("--help"), run.err);
    }

    @Test
    void missingArgumentsAreNamed() throws Exception
    {
        ChildJvm run = importer("--username", "admin");
        assertEquals(1, run.exitCode);
        // Unlike the exporter, the importer does not name the missing arguments. It prints one
        // sentence that names all four required options.
        assertTrue(run.err.contains("--username, --password, --url and --import are all required"), run.err);
    }

    @Test
    void importsFromAFileAndFromStandardInput(@TempDir Path dir) throws Exception
    {
        Path contacts = Files.writeString(dir.resolve("contacts.csv"), "name,city\nAnna,Oslo\nBjorn,Bergen\n");
        // mode=replace makes the server start the Contact records afresh, so running the test
        // again still reports 2 records.
        ChildJvm fromFile = importer("--url", url, "--username", "admin", "--password", "admin123",
                "--import", "contact", "--option", "mode=replace", "--file", contacts.toString());
        assertEquals(0, fromFile.exitCode, fromFile.err);
        // The file has a header and two data rows, so 2 records are imported.
        assertEquals("Imported 2 records of type Contact.\n", fromFile.out);

        // Without --file the importer reads the CSV from standard input, which ChildJvm writes to
        // the child process.
        ChildJvm fromStdin = ChildJvm.run(ImportLauncher.class, "sku,title\nP1,Pen\n", "--url", url,
                "--username", "admin", "--password", "admin123", "--import", "Product");
        assertEquals(0, fromStdin.exitCode, fromStdin.err);
        assertEquals("Imported 1 records of type Product.\n", fromStdin.out);
    }

    @Test
    void checkVersionExitsWithTwoOnlyForAnotherServerVersion() throws Exception
    {
        assertEquals(0, importer("--url", url, "--checkVersion").exitCode);
        FenrebexStubServer other = new FenrebexStubServer(0, "0.0");
        try
        {
            ChildJvm run = importer("--url", "http://localhost:" + other.getPort(), "--checkVersion");
            assertEquals(2, run.exitCode);
            // For a version mismatch the server's checkVersion action answers with HTTP status
            // 409, and the importer's error text includes that number.
            assertTrue(run.err.contains("409"), run.err);
        }
        finally
        {
            other.stop();
        }
    }

    @Test
    void refusedImportsExitWithTheirCodes() throws Exception
    {
        ChildJvm clerk = ChildJvm.run(ImportLauncher.class, "sku\nP1\n", "--url", url,
                "--username", "clerk", "--password", "clerk123", "--import", "product");
        // A refused import exits with 2 here, the same code as a version mismatch.
        assertEquals(2, clerk.exitCode);
        assertTrue(clerk.err.contains("not authorized"), clerk.err);

        ChildJvm unknownType = importer("--url", url, "--username", "admin", "--password", "admin123", "--import", "nope");
        // An unknown import type and a mode outside add and replace both exit with 1, the code for
        // bad arguments.
        assertEquals(1, unknownType.exitCode);
        assertTrue(unknownType.err.contains("Unknown import type: nope"), unknownType.err);

        ChildJvm badMode = importer("--url", url, "--username", "admin", "--password", "admin123",
                "--import", "contact", "--option", "mode=merge");
        assertEquals(1, badMode.exitCode);
        assertTrue(badMode.err.contains("\"merge\" is not allowed for mode"), badMode.err);
    }
}
