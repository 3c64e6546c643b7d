/*
 * Command-line entry point. It loads messages from a properties resource and import definitions
 * from a DTD-validated XML resource, then parses long options. It takes the first branch that
 * applies: parse error, help, jar version, server version check, or a full import. Usage problems
 * exit with 1, and failures during the check or the import exit with 2. The import path checks the
 * required arguments, looks up the type, validates options, and then runs login, send and logout
 * on one Import.
 */
package com.fenrebex.tools.importer;

import com.fenrebex.tools.SAXUtil;
import com.fenrebex.tools.client.NameValuePair;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;

public final class ImportLauncher
{
    private static final String PROPS_FILENAME = "Import.properties";
    private static final String IMPORT_DEF_FILENAME = "import.xml";

    public static void main(String[] originalArgs) throws Exception
    {
        // Both resources are loaded before arguments are parsed, because even the error and help
        // branches print text from the properties.
        Properties props = loadProperties(PROPS_FILENAME);
        Map<String, CliImportDefinition> importMap = loadImports();

        String jarVersion = props.getProperty("jar.version");
        String serverVersionMatch = props.getProperty("fenrebex.server_version_match");

        // A malformed --url makes parse throw MalformedURLException, which leaves main as an
        // exception instead of setting the error flag.
        Configuration config = Configuration.parse(originalArgs);
        // Branch order decides precedence: a parse error beats help, help beats --version, and
        // --version beats --checkVersion; for example, "--help --version" prints only the help.
        if(config.error)
        {
            System.err.println();
            System.err.println(props.getProperty("help.3"));
            System.exit(1);
        }
        if(config.showHelp)
        {
            printHelp(props, importMap);
            System.exit(0);
        }
        if(config.displayVersion)
        {
            System.out.println("Import Jar Version: " + jarVersion);
            System.exit(0);
        }
        if(config.checkVersion)
        {
            // The version check needs only the URL; credentials and type are not required here.
            if(config.url == null)
            {
                System.err.print(props.getProperty("error.missing_url"));
                System.err.println();
                System.err.println(props.getProperty("help.3"));
                System.exit(1);
            }
            try
            {
                Import imp = new Import(config.url, jarVersion, serverVersionMatch);
                imp.checkVersion();
            }
            catch(Exception error)
            {
                System.err.println(error.getLocalizedMessage());
                System.err.println();
                System.exit(2);
            }
            // Exits after the check even if import arguments were also given.
            System.exit(0);
        }
        // All four are required for an import; --file is optional, and without it the data is read
        // from standard input.
        if(config.username == null || config.password == null || config.url == null || config.type == null)
        {
            System.err.print(props.getProperty("error.missing_argument"));
            System.err.println();

            System.err.println(props.getProperty("help.3"));
            System.exit(1);
        }

        // config.type was lowercased during parsing, so only definitions whose type attribute is
        // all lower case can be found here.
        CliImportDefinition def = importMap.get(config.type);
        if(def == null)
        {
            System.err.print(MessageFormat.format(props.getProperty("error.invalid_type"),config.type));
            System.err.println();
            System.err.println(props.getProperty("help.3"));
            System.exit(1);
        }

        // Every bad option is reported before exiting, not just the first one.
        if(!validateUserOptions(props, def, config.userOptions))
        {
            System.err.println();
            System.err.println(props.getProperty("help.3"));
            System.exit(1);
        }

        try
        {
            // Any exception from login, upload or logout ends with exit code 2; if sendFile
            // throws, logout is not reached.
            Import imp = new Import(config.url, jarVersion, serverVersionMatch);
            imp.login(config.username, config.password);
            imp.sendFile(def, config.file, config.userOptions);
            imp.logout();
        }
        catch(Exception error)
        {
            System.err.println(error.getLocalizedMessage());
            System.err.println();
            System.exit(2);
        }
    }

    /**
     * Builds the type-to-definition map from the XML resource next to this class. Each import
     * element yields a definition, and its option children yield option names with their optValue
     * texts. A later import with the same type replaces an earlier one.
     */
    private static Map<String, CliImportDefinition> loadImports() throws IOException, JDOMException
    {
        Map<String, CliImportDefinition> retVal = new HashMap<>();

        SAXBuilder sax = SAXUtil.safeSAXBuilder(XMLReaders.DTDVALIDATING);
        Document doc = sax.build(ImportLauncher.class.getResource(IMPORT_DEF_FILENAME));
        Element root = doc.getRootElement();

        for(Element elem : root.getChildren("import"))
        {
            CliImportDefinition def = new CliImportDefinition(elem.getAttributeValue("type"),
                    elem.getAttributeValue("importer"));

            for(Element opt : elem.getChildren("option"))
            {
                List<String> values = new ArrayList<>();
                for(Element value : opt.getChildren("optValue"))
                {
                    // getTextNormalize trims and collapses inner whitespace, so "  a   b " is
                    // stored as "a b".
                    values.add(value.getTextNormalize());
                }
                def.addOption(opt.getAttributeValue("name"), values);
            }

            retVal.put(def.getCommandLineType(), def);
        }
        return retVal;
    }

    private static Properties loadProperties(String propsFileName) throws IOException
    {
        InputStream stream = ImportLauncher.class.getResourceAsStream(propsFileName);
        try
        {
            Properties props = new Properties();
            props.load(stream);
            return props;
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Help goes to standard error in this order: help.0, every type sorted by name, help.1, the
     * options of each type that has any, and help.2. Types are sorted, but options follow the
     * definition's unordered map.
     */
    private static void printHelp(Properties props, Map<String, CliImportDefinition> importMap)
    {
        MessageFormat typeMsg = new MessageFormat(props.getProperty("help.type"));
        MessageFormat optionMsg = new MessageFormat(props.getProperty("help.option"));

        List<CliImportDefinition> sorted = importMap.values().stream()
                .sorted(Comparator.comparing(CliImportDefinition::getCommandLineType))
                .collect(Collectors.toList());

        System.err.print(props.getProperty("help.0"));
        sorted.stream()
                .map(x -> typeMsg.format(new Object[]{x.getCommandLineType()}))
                .forEachOrdered(System.err::print);

        System.err.print(props.getProperty("help.1"));

        for(CliImportDefinition def : sorted)
        {
            if(!def.getOptions().isEmpty())
            {
                System.err.print(typeMsg.format(new Object[]{def.getCommandLineType()}));

                for(CliImportDefinition.CliImportOption opt : def.getOptions())
                {
                    // An option with no listed values prints an empty value list, which matches
                    // isValidValue accepting anything in that case.
                    String values =
                            opt.valueSet().stream().collect(Collectors.joining(", "));
                    System.err.print(optionMsg.format(new Object[]{opt.getName(), values}));
                }
            }
        }
        System.err.print(props.getProperty("help.2"));
    }

    /**
     * Checks each user pair against the chosen definition and prints a message for each failure.
     * An unknown name is reported with the name and the type, and a rejected value with the value
     * and the name.
     */
    private static boolean validateUserOptions(Properties props, CliImportDefinition def, Collection<NameValuePair> options)
    {
        boolean valid = true;
        for(NameValuePair pair : options)
        {
            CliImportDefinition.CliImportOption opt = def.getOption(pair.getName());
            if(opt == null)
            {
                System.err.print(MessageFormat.format(props.getProperty("error.invalid_option"), pair.getName(), def.getCommandLineType()));
                valid = false;
            }
            else if(!opt.isValidValue(pair.getValue()))
            {
                System.err.print(MessageFormat.format(props.getProperty("error.invalid_option"), pair.getValue(), pair.getName()));
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Filled only by parse. For repeated single-valued options the last one wins, while -o pairs
     * accumulate in the order given.
     */
    private static class Configuration
    {
        private File file;
        private String username;
        private String password;
        private URL url;
        private String type;
        private boolean displayVersion;
        private boolean checkVersion;
        private boolean showHelp;
        private boolean error;
        private final List<NameValuePair> userOptions = new ArrayList<>();

        static Configuration parse(String[] originalArgs) throws MalformedURLException
        {
            Configuration result = new Configuration();

            LongOpt[] longOptions =
                    {
                            new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
                            new LongOpt("file", LongOpt.REQUIRED_ARGUMENT, null, 'f'),
                            new LongOpt("password", LongOpt.REQUIRED_ARGUMENT, null, 'p'),
                            new LongOpt("url", LongOpt.REQUIRED_ARGUMENT, null, 'u'),
                            new LongOpt("username", LongOpt.REQUIRED_ARGUMENT, null, 'n'),
                            new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'v'),
                            new LongOpt("checkVersion", LongOpt.NO_ARGUMENT, null, 'c'),
                            new LongOpt("import", LongOpt.REQUIRED_ARGUMENT, null, 'i'),
                            new LongOpt("option", LongOpt.REQUIRED_ARGUMENT, null, 'o')
                    };
            // The empty short-option string means only the long forms listed above are recognized.
            Getopt g = new Getopt("Import", originalArgs, "", longOptions);

            int c;
            // Parsing stops at the first unrecognized option, so later arguments are never read
            // once the error flag is set.
            while(!result.error && (c = g.getopt()) != -1)
            {
                switch(c)
                {
                    case 'h':
                        result.showHelp = true;
                        break;
                    case 'f':
                        result.file = new File(g.getOptarg());
                        break;
                    case 'u':
                        result.url = new URL(g.getOptarg());
                        break;
                    case 'p':
                        result.password = g.getOptarg();
                        break;
                    case 'n':
                        result.username = g.getOptarg();
                        break;
                    case 'v':
                        result.displayVersion = true;
                        break;
                    case 'c':
                        result.checkVersion = true;
                        break;
                    case 'i':
                        // toLowerCase() here uses the default locale.
                        result.type = g.getOptarg().toLowerCase(); //Import ids are case-insensitive
                        break;
                    case 'o':
                        result.userOptions.add(NameValuePair.valueOf(g.getOptarg()));
                        break;
                    case '?':
                        result.error = true;
                        break;
                    // Any other return from getopt is ignored.
                    default:
                        break;
                }
            }
            return result;
        }
    }

    /**
     * Only static members exist, so instances are not needed.
     */
    private ImportLauncher() {}
}
