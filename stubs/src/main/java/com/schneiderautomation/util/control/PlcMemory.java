package com.schneiderautomation.util.control;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the memory of a PLC: the simulated PLC that both drivers of this folder talk to.
 * Its memory is a text file, NAME=VALUE per line ('#' starts a comment), and the line
 * SIGNATURE=... holds the application signature. The system property "plc.file" gives its path.
 * The viewer's driver also reads data-dictionary lines @NAME=... (see factorycast.CommBean).
 */
public class PlcMemory
{
    public static final String SIGNATURE = "SIGNATURE";

    private static Path path()
    {
        return Paths.get(System.getProperty("plc.file", "plc.txt"));
    }

    /**
     * The variables of the PLC, and its signature under SIGNATURE.
     */
    public static synchronized Map<String, String> read() throws IOException
    {
        Map<String, String> memory = new LinkedHashMap<>();
        for (String line : Files.readAllLines(path(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (!line.trim().startsWith("#") && eq > 0) {
                memory.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return memory;
    }

    /**
     * Writes a variable of the PLC: its line is replaced, or added when the PLC had none.
     */
    public static synchronized void write(String name, String value) throws IOException
    {
        List<String> lines = new ArrayList<>(Files.readAllLines(path(), StandardCharsets.UTF_8));
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int eq = line.indexOf('=');
            if (!line.trim().startsWith("#") && eq > 0 && line.substring(0, eq).trim().equals(name)) {
                lines.set(i, name + "=" + value);
                found = true;
            }
        }
        if (!found) {
            lines.add(name + "=" + value);
        }
        Files.write(path(), lines, StandardCharsets.UTF_8);
    }
}
