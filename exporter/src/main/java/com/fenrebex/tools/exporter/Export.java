/*
 * Runs one session against the export server through the HTTP client: either a version check, or
 * the export itself, which the launcher wraps in a login and logout. Both checkVersion and
 * runExport post form parameters and pass the reply to processText. That method reads the reply
 * line by line and changes mode on whole-line tags such as <output> or <error>. It sends body
 * lines to the console, to standard error, to an output file, or to an attachment file decoded
 * from hex. Any line inside an error section marks the run as failed. The quiet flag hides
 * informational console text but never error text or output that has no output file.
 */
package com.fenrebex.tools.exporter;

import com.fenrebex.tools.client.NameValuePair;
import com.fenrebex.tools.client.FenrebexAuthenticationException;
import com.fenrebex.tools.client.FenrebexConnectionException;
import com.fenrebex.tools.client.FenrebexHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Primary business class for the Fenrebex Command Line Exporter.
 * 
 */
public final class Export {

	private static final String PATH_CHECK_VERSION = "/action/checkExportJarVersion";
	private static final String PATH_EXPORT = "/action/admin/commandLineExport";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_SERVLET_VERSION = "servletVersion";
	private static final String PARAM_OUTFILE = "outfile";
	private static final String PARAM_ATTACHFILE = "attachFile";
	private static final String DIVIDER = "********************************************************************************";
	/**
	 * Parsing modes for processText; the values only need to be distinct because they are compared
	 * only in its switch. MODE_SKIP matches no case, so lines read in that mode fall to default
	 * and are dropped.
	 */
	private static final int MODE_FILE = 0;
	private static final int MODE_ERR = 2;
	private static final int MODE_OUT = 1;
	private static final int MODE_SKIP = 9;
	private static final int MODE_ATTACH_FILE = 3;

	private final String version;
	private final String servletVersion;
	private final FenrebexHttpClient fenrebex;
	/**
	 * When true, every sysOutPrint helper prints nothing, and the criteria, select and summary
	 * sections are skipped entirely.
	 */
	private final boolean quiet;

	/**
	 * Constructor for the export process.
	 * 
	 * @param url
	 *            base Fenrebex URL
	 * @param version
	 *            current version
	 * @param servletVersion
	 *            Fenrebex server version
	 * @param quiet
	 *            whether to suppress informational console output
	 */
	Export(final URL url, final String version, final String servletVersion, final boolean quiet) {
		// Null arguments fail here, at construction, rather than later during a request.
		this.fenrebex = new FenrebexHttpClient(Objects.requireNonNull(url, "url"));
		this.version = Objects.requireNonNull(version, "version");
		this.servletVersion = Objects.requireNonNull(servletVersion, "servletVersion");
		this.quiet = quiet;
	}

	/**
	 * Checks the version of the underlying Export Jar with respect to the
	 * version of the server.
	 * 
	 * @return whether the export is compatible with the server
	 * @throws IOException
	 * @throws FenrebexConnectionException
	 */
	public boolean checkVersion() throws IOException, FenrebexConnectionException {
		// Sends both versions; the reply uses the same tagged text format as an export, so it is
		// parsed by processText.
		final HttpURLConnection con = fenrebex.doPost(
			PATH_CHECK_VERSION,
			Arrays.asList(
				NameValuePair.of(PARAM_VERSION, this.version),
				NameValuePair.of(PARAM_SERVLET_VERSION, this.servletVersion)
			)
		);

		final boolean compatible;
		try (final InputStreamReader in = new InputStreamReader(con.getInputStream())) {
			// With both files null, any output section goes raw to System.out and attachment lines
			// are dropped. Any line inside an error section makes processText return true, which
			// this method turns into "not compatible".
			compatible = !processText(in, null, null);
		} finally {
			// Runs even if reading fails, so the connection is always released.
			con.disconnect();
		}

		return compatible;
	}

	/**
	 * Logs a user into the server.
	 * 
	 * @param username
	 *            username of user
	 * @param password
	 *            password user
	 * @throws FenrebexAuthenticationException
	 * @throws IOException
	 */
	public void login(final String username, final String password) throws FenrebexAuthenticationException, IOException {
		this.fenrebex.login(
			Objects.requireNonNull(username, "username"),
			Objects.requireNonNull(password, "password")
		);
	}

	/**
	 * Logs the user out of the server.
	 * 
	 * @throws IOException
	 */
	public void logout() throws IOException {
		this.fenrebex.logout();
	}

	/**
	 * Runs the export with the given options.
	 * 
	 * @param outFile
	 *            the file to write the export output
	 * @param attachFile
	 *            the file to write attachments
	 * @param options
	 *            export options
	 * @return whether the export had any errors
	 * @throws IOException
	 * @throws FenrebexConnectionException
	 */
	public boolean runExport(final File outFile, final File attachFile, final List<NameValuePair> options) throws IOException, FenrebexConnectionException {
		// Only the options list is required; either file may be null, which changes how
		// processText routes output and attachments.
		Objects.requireNonNull(options, "options");
		sysOutPrintln(DIVIDER);
		sysOutPrintln("Fenrebex Command Line Export Starting...");
		sysOutPrintln(DIVIDER);
		sysOutPrintln();
		boolean hasError = false;

		// Parameter order is the two versions, then the absolute file paths, then the caller's
		// options. The server receives only the paths, while the files themselves are written
		// locally by processText.
		final List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(NameValuePair.of(PARAM_VERSION, this.version));
		parameters.add(NameValuePair.of(PARAM_SERVLET_VERSION, this.servletVersion));

		if (outFile != null) {
			parameters.add(NameValuePair.of(PARAM_OUTFILE, outFile.getAbsolutePath()));
		}

		if (attachFile != null) {
			parameters.add(NameValuePair.of(PARAM_ATTACHFILE, attachFile.getAbsolutePath()));
		}

		parameters.addAll(options);
		final HttpURLConnection con = fenrebex.doPost(PATH_EXPORT, parameters);
		try (final InputStreamReader in = new InputStreamReader(con.getInputStream())) {
			// The same reader also prints the criteria, SQL and summary sections to the console
			// unless quiet is set.
			hasError = processText(in, outFile, attachFile);
		} finally {
			con.disconnect();
		}

		sysOutPrintln();
		sysOutPrintln(DIVIDER);
		sysOutPrintln("Fenrebex Command Line Export Finished.");
		sysOutPrintln(DIVIDER);
		sysOutPrintln();
		return hasError;
	}

	private boolean processText(final Reader in, final File outFile, final File attachFile) throws IOException {
		PrintWriter out = null;
		FileOutputStream attachOut = null;
		// Starts in MODE_OUT, so untagged text before the first tag is printed indented.
		int mode = MODE_OUT;
		boolean hasError = false;

		try (BufferedReader br = new BufferedReader(in)) {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				// A tag is recognised only when the whole line matches exactly; a line starting
				// with '<' that matches no tag falls through and is handled as data in the current
				// mode.
				if (line.length() > 0 && (line.charAt(0) == '<')) {
					if ("<criteria>".equals(line)) {
						// Under quiet the section body is skipped; the headings below are already
						// suppressed by the quiet-aware helpers.
						mode = quiet ? MODE_SKIP : MODE_OUT;
						sysOutPrintln(DIVIDER);
						sysOutPrintln("Criteria Used by the Export");
						sysOutPrintln(DIVIDER);
						continue;
					} else if ("<select>".equals(line)) {
						mode = quiet ? MODE_SKIP : MODE_OUT;
						sysOutPrintln(DIVIDER);
						sysOutPrintln("Sql generated by the Export");
						sysOutPrintln(DIVIDER);
						continue;
					} else if ("<summary>".equals(line)) {
						mode = quiet ? MODE_SKIP : MODE_OUT;
						sysOutPrintln(DIVIDER);
						sysOutPrintln("Export Summary");
						sysOutPrintln(DIVIDER);
						continue;
					} else if ("<error>".equals(line)) {
						// Error headings and text go straight to System.err, so they appear even
						// when quiet is set.
						mode = MODE_ERR;
						System.err.println();
						System.err.println(DIVIDER);
						System.err.println("Error");
						System.err.println(DIVIDER);
						continue;
					} else if ("<output>".equals(line)) {
						mode = MODE_FILE;
						if (outFile != null) {
							try {
								// Opens the file in truncate mode with auto-flush, so each
								// <output> tag starts the file afresh.
								out = new PrintWriter(new FileWriter(outFile, false), true);
							} catch (IOException ioe) {
								try {
									if (out != null) {
										out.close();
									}
								} catch (Exception e) {
								}
								if (outFile != null) {
									// Failure to open becomes an unchecked exception, which ends
									// the export; the finally block still closes any attachment
									// stream already open.
									throw new RuntimeException("Cannot open output file: " + outFile.getAbsolutePath() + ".", ioe);
								}
							}
						}
						if (out != null) {
							sysOutPrintln(DIVIDER);
							sysOutPrintln("Output being written to file");
							sysOutPrintln(DIVIDER);
							sysOutPrint("     ");
							sysOutPrintln(outFile.getAbsolutePath());
							sysOutPrintln();
						} else {
							sysOutPrintln(DIVIDER);
							sysOutPrintln("Output");
							sysOutPrintln(DIVIDER);
						}
						continue;
					} else if ("<attach>".equals(line)) {
						mode = MODE_ATTACH_FILE;
						if (attachFile != null) {
							try {
								attachOut = new FileOutputStream(attachFile);
							} catch (IOException ioe) {
								try {
									if (attachOut != null) {
										attachOut.close();
									}
								} catch (Exception e) {
								}
								if (attachFile != null) {
									throw new RuntimeException("Cannot open attachment output file: " + attachFile.getAbsolutePath() + ".", ioe);
								}
							}
						}
						if (attachOut != null) {
							sysOutPrintln(DIVIDER);
							sysOutPrintln("Attachments being written to file");
							sysOutPrintln(DIVIDER);
							sysOutPrint("     ");
							sysOutPrintln(attachFile.getAbsolutePath());
							sysOutPrintln();
						} else {
							sysOutPrintln(DIVIDER);
							sysOutPrintln("Attachments NOT being written to file");
							sysOutPrintln(DIVIDER);
							// In this case every line in the attachment section is read and
							// discarded.
							sysOutPrintln("Option attachFile not supplied!\n");
						}
						continue;
					} else if ("</output>".equals(line) || "</attach>".equals(line) ||
								"</error>".equals(line) || "</summary>".equals(line) ||
								"</select>".equals(line) || "</criteria>".equals(line)) {
						// Every closing tag returns to MODE_OUT, not to the previous mode, so text
						// between sections is printed indented.
						mode = MODE_OUT;
						continue;
					}
				}
				switch (mode) {
					case MODE_FILE:
						if (out != null) {
							out.println(line);
							// Flushed after each line so that written lines reach the file even if
							// a later line fails.
							out.flush();
						} else {
							// Printed raw and unindented, bypassing the quiet check.
							System.out.println(line);
							System.out.flush();
						}
						break;
					case MODE_OUT:
						sysOutPrint("     ");
						sysOutPrintln(line);
						break;
					case MODE_ERR:
						// The flag is set only when a line is actually read in this mode, so
						// "<error>" followed directly by "</error>" leaves it false.
						hasError = true;
						System.err.print("     ");
						if (line.length() > 0) {
							// For example, "a<br>b" prints "     a", then a newline and "     b",
							// so continuation lines keep the indent.
							line = line.replace("<br>", "\n     ");
						}
						System.err.println(line);
						break;
					case MODE_ATTACH_FILE:
						if (attachOut != null) {
							// Each line is decoded on its own and must hold an even number of hex
							// digits.
							attachOut.write(decodeHex(line));
							attachOut.flush();
						}
						break;
					default:
						break;
				}
			}
		} finally {
			// Done in finally so file handles are released on both normal end and exception.
			if (out != null) {
				out.flush();
				out.close();
			}
			if (attachOut != null) {
				attachOut.flush();
				attachOut.close();
			}
		}
		return hasError;
	}

	/**
	 * Two hex characters make one byte, and parseInt accepts either letter case; for example,
	 * "0aff" gives {10, -1}, because 0xff cast to byte is -1.
	 */
	private byte[] decodeHex(final String s) {
		final byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < s.length(); i += 2) {
			bytes[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
		}
		return bytes;
	}

	/**
	 * These three helpers are the quiet-aware console writers; direct System.out and System.err
	 * calls elsewhere ignore quiet.
	 */
	private void sysOutPrintln() {
		if (!this.quiet) {
			System.out.println();
		}
	}

	private void sysOutPrintln(final String str) {
		if (!this.quiet) {
			System.out.println(str);
		}
	}
	private void sysOutPrint(final String str) {
		if (!this.quiet) {
			System.out.print(str);
		}
	}

}
