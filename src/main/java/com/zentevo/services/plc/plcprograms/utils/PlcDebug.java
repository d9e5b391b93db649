package com.zentevo.services.plc.plcprograms.utils;

/**
 * Debug switch of the viewer: the system property "plc.debug" set to true.
 */
public class PlcDebug
{
	public static boolean isOn()
	{
		return Boolean.getBoolean("plc.debug");
	}
}
