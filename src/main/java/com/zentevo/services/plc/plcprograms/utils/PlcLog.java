package com.zentevo.services.plc.plcprograms.utils;

/**
 * Raw dumps of the viewer (XML contents and the like) on the standard error stream.
 */
public class PlcLog
{
	public static void err_println(String line)
	{
		System.err.println(line);
	}
}
