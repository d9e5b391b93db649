package com.schneiderautomation.dt;

/**
 * Stand-in for the driver's data types: the type ids of the PLC's elementary type names.
 */
public class DT
{
    public static final short BOOL = 1;
    public static final short DINT = 5;
    public static final short REAL = 6;
    private static final String[] NAMES = {null, "BOOL", null, "INT", "UINT", "DINT", "REAL", "TIME", "DATE",
            "STRING", "DT", "TOD", "SINT", "USINT", "BYTE", "WORD", "DWORD", "UDINT",
            null, null, null, null, null, null, null, "EBOOL"};

    /**
     * The id of a type name (any case), 0 when it is no elementary type.
     */
    public static short toDT(String name)
    {
        for (short i = 1; i < NAMES.length; i++) {
            if (NAMES[i] != null && NAMES[i].equalsIgnoreCase(name)) return i;
        }
        return 0;
    }

    public static String toName(short dt)
    {
        return dt > 0 && dt < NAMES.length ? NAMES[dt] : null;
    }

    /**
     * The number type values of the type are carried in: REAL as a float, others as whole numbers.
     */
    public static short getNumericDataType(short dt)
    {
        return dt == REAL ? REAL : DINT;
    }
}
