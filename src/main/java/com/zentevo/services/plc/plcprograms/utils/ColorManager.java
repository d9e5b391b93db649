package com.zentevo.services.plc.plcprograms.utils;

import java.awt.Color;

/**
 * Colours given as text.
 */
public class ColorManager
{
	/**
	 * An HTML colour "#RRGGBB" (the "#" may be left out), or defaultColor when the text is not one.
	 */
	public static Color parseColorHTML(String value, Color defaultColor)
	{
		String hex = value.trim();
		if (hex.startsWith("#")) hex = hex.substring(1);
		if (hex.length() != 6) return defaultColor;
		try {
			return new Color(Integer.parseInt(hex, 16));
		} catch (NumberFormatException e) {
			return defaultColor;
		}
	}
}
