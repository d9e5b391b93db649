package com.zentevo.services.plc.plcprograms.comm;

import com.schneiderautomation.dt.DT;
import com.zentevo.services.plc.plcprograms.variables.Variable;

/**
 * Data types and values of monitored variables.
 */
public class MonitorUtils
{
	/**
	 * The type id of the variable's type in text ("3" for INT), or the type name when it is no
	 * elementary type.
	 */
	public static String convertType(Variable variable)
	{
		short dt = DT.toDT(variable.getType());
		return dt == 0 ? variable.getType() : String.valueOf(dt);
	}

	/**
	 * A monitored value as the viewer shows it: a TIME (milliseconds) as T#..ms, others unchanged.
	 */
	public static String formatValue(int dataType, String value)
	{
		return dataType == MonitorConstants.TIME ? "T#" + value + "ms" : value;
	}

	/**
	 * For a name ending with a bit rank ("Word.3", "%MW10.3"): puts the name before it in base and
	 * returns the rank; else null.
	 */
	public static Integer getExtractedBit(String name, StringBuffer base)
	{
		int dot = name.lastIndexOf('.');
		if (dot < 0 || !name.substring(dot + 1).matches("\\d{1,2}")) {
			return null;
		}
		base.append(name, 0, dot);
		return Integer.valueOf(name.substring(dot + 1));
	}

	/**
	 * The bit of that rank of a monitored word ("5" or "16#0005"): "1" or "0"; null without a
	 * (numeric) value.
	 */
	public static String getExtractedBitValue(String value, Integer bit)
	{
		try {
			long word = value.startsWith("16#") ? Long.parseLong(value.substring(3), 16) : Long.parseLong(value);
			return String.valueOf((word >> bit) & 1);
		} catch (NullPointerException | NumberFormatException e) {
			return null;
		}
	}
}
