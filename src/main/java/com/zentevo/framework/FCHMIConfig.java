package com.zentevo.framework;

import java.util.Properties;

/**
 * Process-wide properties, read from the configuration file's property elements.
 */
public class FCHMIConfig
{
    static final Properties properties = new Properties();

    public static String getProperty(String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }
}
