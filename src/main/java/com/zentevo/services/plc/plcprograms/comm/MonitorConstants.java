/*
 * Holds numeric data type ids and conversions between type ids and type names. DataUmasDictionary
 * uses toTypeString to name a variable's type and MAX_SUPPORTED_TYPE to mark type ids above 25 as
 * unsupported.
 */
package com.zentevo.services.plc.plcprograms.comm;

import com.schneiderautomation.dt.DT;

class MonitorConstants {

	public static final int BOOL = 1;
	public static final int EBOOL = 2; //2
	public static final int INT = 3;
	public static final int UINT = 4; //4
	public static final int DINT = 5;
	public static final int REAL = 6; //6
	public static final int TIME = 7;
	public static final int DATE = 8; //8
	public static final int TOD = 9;
	public static final int DT_2 = 10; //10
	public static final int STRING = 11;
	public static final int SHORT = 12;  //12
	public static final int USHORT = 13;
	public static final int BYTE = 14;  //14
	public static final int WORD = 15;
	public static final int DWORD = 16; //16
	public static final int UDINT = 17;
	/**
	 * MAX_TYPE is the highest named id here, while MAX_SUPPORTED_TYPE also admits the unnamed ids
	 * up to 25.
	 */
	public static final int MAX_TYPE = 17;
	public static final int MAX_SUPPORTED_TYPE = 25;
	
	
	public static final String UNSUPPORTED_VALUE = "";
	/**
	 * Convert a type string to an internal int type id
	 * @param str
	 * @return The type in internal int form
	 */
	public static int toInternalType(String str) {
        return DT.toDT(str); 
	}

	/**
	 * Convert an internal int type id to a string
	 * @param type
	 * @return The type in string form
	 */
	public static String toTypeString(int type) {
        // The int is cast to short before the lookup, so values outside the short range wrap, for
        // example 65537 becomes 1.
        return(DT.toName((short)type));
	}

	public static short getFormatsFromDataType(short dataType) {

		// Unlisted ids give 0, for example STRING (11), SHORT, USHORT, UDINT and 24; WORD (15)
		// gives 8 and TOD (9) gives 6.
		switch (dataType){
			case MonitorConstants.BOOL: return 1;
			case MonitorConstants.EBOOL: return 2;
			case MonitorConstants.REAL: return 2;
			case MonitorConstants.INT: return 2;
			case MonitorConstants.UINT: return 2;
			case MonitorConstants.DINT: return 2;
			case MonitorConstants.TIME: return 2;
			case 21: return 2;
			case 22: return 2;
			case 23: return 2;
			case MonitorConstants.BYTE: return 8;
			case MonitorConstants.WORD: return 8;
			case MonitorConstants.DWORD: return 8;
			case MonitorConstants.DATE: return 5;
			case MonitorConstants.TOD: return 6;
			case MonitorConstants.DT_2: return 7;
			case 25: return 1;
			default:return 0;
		}
	}

}
