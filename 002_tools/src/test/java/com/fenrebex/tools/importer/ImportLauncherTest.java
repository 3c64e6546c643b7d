package com.fenrebex.tools.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrebex.stubs.ChildJvm;

import org.junit.jupiter.api.Test;

class ImportLauncherTest
{
    private static ChildJvm importer(String... args) throws Exception
    {
        return ChildJvm.run(ImportLauncher.class, null, args);
    }

    @Test
    void helpListsTheImportTypesAndTheirOptions() throws Exception
    {
        ChildJvm run = importer("--help");
        assertEquals(0, run.exitCode);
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
        assertTrue(run.err.contains("--username, --password, --url and --import are all required"), run.err);
    }
}
