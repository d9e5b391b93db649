package com.zentevo.services.plc.plcprograms;

import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramConsole;

/**
 * The viewer's log: messages at or above the level of the system property "plc.log.level"
 * (DEBUGRT, DEBUG, INFO, WARN, ERROR; INFO when unset) go to the console once one is set, else to
 * the standard error stream.
 */
public class Logger
{
	private static final String[] LEVELS = {"DEBUGRT", "DEBUG", "INFO", "WARN", "ERROR"};
	private static final int DEBUGRT = 0, DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4;
	private static final int level = level(System.getProperty("plc.log.level", "INFO"));
	private static PlcProgramConsole console = null;

	private static int level(String name)
	{
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equalsIgnoreCase(name)) return i;
		}
		return INFO;
	}

	public static void setConsole(PlcProgramConsole c)
	{
		console = c;
	}

	public static boolean isDebugRtActive() { return level <= DEBUGRT; }
	public static boolean isDebugActive() { return level <= DEBUG; }
	public static boolean isInfoActive() { return level <= INFO; }
	public static boolean isWarnActive() { return level <= WARN; }
	public static boolean isErrorActive() { return level <= ERROR; }

	public static void debugRtToConsole(String msg) { print(DEBUGRT, msg); }
	public static void debugToConsole(String msg) { print(DEBUG, msg); }
	public static void infoToConsole(String msg) { print(INFO, msg); }
	public static void warnToConsole(String msg) { print(WARN, msg); }
	public static void errorToConsole(String msg) { print(ERROR, msg); }

	private static void print(int msgLevel, String msg)
	{
		if (msgLevel < level) return;
		String line = LEVELS[msgLevel] + " " + msg;
		if (console != null) console.println(line);
		else System.err.println(line);
	}
}
