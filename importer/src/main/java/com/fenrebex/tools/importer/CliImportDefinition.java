/*
 * Describes one command-line import type: the name a user types, the server-side importer it maps
 * to, and a set of named options, each with an optional list of permitted values. The launcher
 * builds one instance per entry of its XML definition. It later looks these up by type and option
 * name to check user input before anything is sent.
 */
package com.fenrebex.tools.importer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class CliImportDefinition
{
    private final String commandLineType;
    private final String importer;
    private final String fenrebexType;

    private final Map<String, CliImportOption> options = new HashMap<>();

    public CliImportDefinition(String commandLineType, String importer)
    {
        this.commandLineType = Objects.requireNonNull(commandLineType, "commandLineType");
        this.importer = Objects.requireNonNull(importer, "importer");

        // The type sent to the server is the importer name cut at the first "Part"; for example,
        // "ContactPartImporter" gives "Contact". If "Part" is absent, indexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException.
        fenrebexType = importer.substring(0, importer.indexOf("Part"));
    }

    public String getFenrebexType()
    {
        return fenrebexType;
    }

    public String getCommandLineType()
    {
        return commandLineType;
    }

    public String getImporter()
    {
        return importer;
    }

    public void addOption(String name, Collection<String> validValues)
    {
        CliImportOption option = new CliImportOption(name, validValues);
        // Keyed by option name, so a second option with the same name replaces the first.
        options.put(option.getName(), option);
    }

    public Collection<CliImportOption> getOptions()
    {
        // The read-only view is backed by a HashMap, so its iteration order is not fixed.
        return Collections.unmodifiableCollection(options.values());
    }

    public CliImportOption getOption(String name)
    {
        return options.get(name);
    }

    static class CliImportOption
    {
        private final String name;
        private final Set<String> valueSet;

        CliImportOption(String name, Collection<String> validValues)
        {
            this.name = Objects.requireNonNull(name, "name");
            // The LinkedHashSet drops repeated values and keeps the order they were first seen,
            // which is the order help output lists them in.
            this.valueSet = new LinkedHashSet<>(Objects.requireNonNull(validValues, "validValues"));
        }

        public String getName()
        {
            return name;
        }

        Set<String> valueSet()
        {
            return Collections.unmodifiableSet(valueSet);
        }

        /**
         * An empty value set accepts anything, null included. Otherwise null or "" fails, an exact
         * match is tried first, and then a case-insensitive scan runs; with values {"Yes","No"},
         * "yes" passes and "maybe" fails.
         */
        boolean isValidValue(String value)
        {
            if (valueSet.isEmpty())
            {
                return true;
            }

            if (value == null || value.isEmpty())
            {
                return false;
            }

            if (valueSet.contains(value))
            {
                return true;
            }

            for (String str : valueSet)
            {
                if (value.equalsIgnoreCase(str))
                {
                    return true;
                }
            }
            return false;
        }
    }
}
