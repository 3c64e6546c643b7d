package com.fenrebex.tools.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrebex.stubs.ChildJvm;

import org.junit.jupiter.api.Test;

class ExportLauncherTest
{
	private static ChildJvm export(String... args) throws Exception
	{
		return ChildJvm.run(ExportLauncher.class, null, args);
	}

	@Test
	void helpListsEveryOptionAndExitCode() throws Exception
	{
		ChildJvm run = export("--help");
		assertEquals(0, run.exitCode);
		for (String option : new String[] {"--url", "--username", "--password", "--template", "--criteria", "--file",
			"--attachFile", "--option", "--quiet", "--checkVersion", "--version", "--help", "  10  "})
		{
			assertTrue(run.err.contains(option), option);
		}
	}

	@Test
	void versionPrintsTheJarVersion() throws Exception
	{
		ChildJvm run = export("--version");
		assertEquals(0, run.exitCode);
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
		assertTrue(run.err.contains("missing:\n     password\n     template\n"), run.err);
	}
}
