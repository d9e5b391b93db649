package com.zentevo.services.plc.plcprograms.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the viewer, from PlcProgramsResources.properties; a missing key gives "!key!".
 */
public class PlcProgramsResources
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(PlcProgramsResources.class.getName());

	public static String getString(String key)
	{
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
