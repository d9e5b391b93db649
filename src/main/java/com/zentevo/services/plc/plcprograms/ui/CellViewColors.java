package com.zentevo.services.plc.plcprograms.ui;

import java.awt.Color;

/**
 * The colours of monitored drawings: a variable (or power flow) on or off.
 */
public class CellViewColors
{
	private static final Color ON = new Color(0, 160, 0);
	private static final Color OFF = new Color(200, 0, 0);

	public static Color getColorOn()
	{
		return ON;
	}

	public static Color getColorOff()
	{
		return OFF;
	}
}
