/*
 * Command-line entry point. It reads help texts and version strings from a properties resource and
 * parses long options with GNU getopt. It then prints help or the jar version, runs a server
 * version check, or logs in, runs one export and logs out. Outcomes map to exit codes via
 * System.exit: 1 for bad or missing arguments, 0 for help and version, 2 when the server reports
 * incompatibility, 4, 6, 7 and 8 for the client's connection, cookie, expired-password and
 * authorization exceptions, and 10 when the export reported errors.
 */
package com.fenrebex.tools.exporter;

import com.fenrebex.tools.client.NameValuePair;
import com.fenrebex.tools.client.FenrebexConnectionException;
import com.fenrebex.tools.client.FenrebexMissingCookieException;
import com.fenrebex.tools.client.FenrebexNotAuthorizedException;
import com.fenrebex.tools.client.FenrebexPasswordExpiredException;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Launcher class for the command line exporter.
 * 
 */
public final class ExportLauncher
{

	/**
	 * getResourceAsStream resolves this name relative to this class's package.
	 */
	private static final String PROPS_FILENAME = "Export.properties";

	private ExportLauncher()
	{
		super();
	}

	public static void main(final String[] args) throws Exception
	{
		// Both version strings are sent to the server by Export on every request.
		final Properties properties = loadProperties(PROPS_FILENAME);
		final String jarVersion = properties.getProperty("jar.version");
		final String servletVersion = properties.getProperty("fenrebex.server_version_match");
		final Configuration config = Configuration.parse(args);

		// Checks run in a fixed precedence: parse error, help, version display, version check,
		// then export; each earlier branch exits before the later ones.
		if (config.error)
		{
			System.err.println(properties.getProperty("help.1"));
			System.exit(1);
		}
		if (config.showHelp)
		{
			System.err.print(properties.getProperty("help.0"));
			System.exit(0);
		}
		if (config.displayVersion)
		{
			System.out.println("Export Jar Version: " + jarVersion);
			System.exit(0);
		}
		if (config.checkVersion)
		{
			// The version check needs only a URL and does not log in.
			if (config.url == null)
			{
				System.err.print(properties.getProperty("error.missing_argument"));
				System.err.println("     url");
				printShortHelp(properties, 1);
			}
			else
			{
				final Export exp = new Export(config.url, jarVersion, servletVersion, config.quiet);
				try
				{
					// Exit code 2 means incompatible; a compatible server lets main return
					// normally.
					if (!exp.checkVersion())
					{
						System.exit(2);
					}
				}
				catch (final FenrebexConnectionException fce)
				{
					System.err.println(fce.getLocalizedMessage());
					System.exit(4);
				}
			}
		}
		else if (config.username != null &&
			config.password != null &&
			config.url != null &&
			config.template != null)
		{
			// Copies the parsed options so the configuration list is not changed. User --option
			// values come first, then template and criteria; Export places its own parameters
			// ahead of all of these.
			final List<NameValuePair> options = new ArrayList<>(config.userOptions);
			options.add(NameValuePair.of("template", config.template));

			if (config.criteria != null)
			{
				options.add(NameValuePair.of("criteria", config.criteria));
			}
			final Export exp = new Export(config.url, jarVersion, servletVersion, config.quiet);
			try
			{
				exp.login(config.username, config.password);
				// A true result means the reply contained error lines, which turns into exit code
				// 10 below.
				final boolean hasError = exp.runExport(config.file, config.attachFile, options);
				exp.logout();
				if (hasError)
				{
					System.exit(10);
				}
			}
			catch (final FenrebexConnectionException fce)
			{
				System.err.println(fce.getLocalizedMessage());
				System.exit(4);
			}
			catch (final FenrebexMissingCookieException fmce)
			{
				System.err.println(fmce.getLocalizedMessage());
				System.exit(6);
			}
			catch (final FenrebexPasswordExpiredException fpee)
			{
				System.err.println(fpee.getLocalizedMessage());
				System.exit(7);
			}
			catch (final FenrebexNotAuthorizedException fnae)
			{
				System.err.println(fnae.getLocalizedMessage());
				System.exit(8);
			}
		}
		else
		{
			// Lists every missing required argument, one per line, before printing the short help
			// and exiting with 1.
			System.err.print(properties.getProperty("error.missing_argument"));
			if (config.username == null)
			{
				System.err.println("     username");
			}
			if (config.password == null)
			{
				System.err.println("     password");
			}
			if (config.url == null)
			{
				System.err.println("     url");
			}
			if (config.template == null)
			{
				System.err.println("     template");
			}
			printShortHelp(properties, 1);
		}
	}

	private static Properties loadProperties(final String filename) throws IOException
	{
		final InputStream in = ExportLauncher.class.getResourceAsStream(filename);
		try
		{
			final Properties props = new Properties();
			props.load(in);

			return props;
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Prints the short help text, then ends the process with the given code; it never returns.
	 */
	private static void printShortHelp(final Properties properties, final int rc)
	{
		System.err.println();
		System.err.println(properties.getProperty("help.1"));
		System.err.println();
		System.exit(rc);
	}

	/**
	 * Mutable holder filled by parse; fields left unset stay null or false, and main treats null
	 * as "not supplied".
	 */
	private static class Configuration
	{
		private File file;
		private File attachFile;
		private String username;
		private String password;
		private URL url;
		private String template;
		private String criteria;
		private boolean displayVersion;
		private boolean checkVersion;
		private boolean error;
		private boolean quiet;
		private boolean showHelp;
		/**
		 * Filled by --option, which may be repeated; every occurrence is kept, in order.
		 */
		private final List<NameValuePair> userOptions = new ArrayList<>();

		static Configuration parse(final String[] args) throws MalformedURLException
		{
			final Configuration config = new Configuration();
			final LongOpt[] longopts =
			{
				new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
				new LongOpt("file", LongOpt.REQUIRED_ARGUMENT, null, 'f'),
				new LongOpt("attachFile", LongOpt.REQUIRED_ARGUMENT, null, 'a'),
				new LongOpt("password", LongOpt.REQUIRED_ARGUMENT, null, 'p'),
				new LongOpt("url", LongOpt.REQUIRED_ARGUMENT, null, 'u'),
				new LongOpt("username", LongOpt.REQUIRED_ARGUMENT, null, 'n'),
				new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'v'),
				new LongOpt("checkVersion", LongOpt.NO_ARGUMENT, null, 'c'),
				new LongOpt("quiet", LongOpt.NO_ARGUMENT, null, 'q'),
				new LongOpt("option", LongOpt.REQUIRED_ARGUMENT, null, 'o'),
				new LongOpt("template", LongOpt.REQUIRED_ARGUMENT, null, 't'),
				new LongOpt("criteria", LongOpt.REQUIRED_ARGUMENT, null, 's')
			};
			// The empty short-option string means only long options such as --url are accepted;
			// getopt returns the character given in each LongOpt.
			final Getopt g = new Getopt("Export", args, "", longopts);

			int c;
			// Parsing stops at the first error, so later arguments are not examined.
			while (!config.error && (c = g.getopt()) != -1)
			{
				switch (c)
				{
					case 'f':
					{
						config.file = new File(g.getOptarg());
						break;
					}
					case 'a':
					{
						config.attachFile = new File(g.getOptarg());
						break;
					}
					case 'n':
					{
						config.username = g.getOptarg();
						break;
					}
					case 'p':
					{
						config.password = g.getOptarg();
						break;
					}
					case 'u':
					{
						// A malformed URL throws MalformedURLException out of parse and out of
						// main, rather than setting the error flag.
						config.url = new URL(g.getOptarg());
						break;
					}
					case 't':
					{
						config.template = g.getOptarg();
						break;
					}
					case 's':
					{
						config.criteria = g.getOptarg();
						break;
					}
					case 'h':
					{
						config.showHelp = true;
						break;
					}
					case 'v':
					{
						config.displayVersion = true;
						break;
					}
					case 'c':
					{
						config.checkVersion = true;
						break;
					}
					case 'q':
					{
						config.quiet = true;
						break;
					}
					case 'o':
					{
						// The raw argument text is converted by NameValuePair.valueOf.
						config.userOptions.add(NameValuePair.valueOf(g.getOptarg()));
						break;
					}
					// Getopt returns '?' for an unknown option or a missing required argument;
					// main then prints the short help and exits with 1.
					case '?':
					{
						config.error = true;
						break;
					}
					default:
					{
						break;
					}
				}
			}

			return config;
		}
	}

}
