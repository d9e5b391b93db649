package com.schneiderautomation.dt;

/**
 * Stand-in for the driver's value formats (the format ids MonitorConstants gives the types).
 */
public class FT
{
    /**
     * Format 1: boolean, 1 or 0; 8: hexadecimal, 16#..; the others: the number in decimal.
     */
    public static String formatValue(Number value, int format, short datatype)
    {
        switch (format) {
            case 1: return value.doubleValue() != 0 ? "1" : "0";
            case 8: return "16#" + Long.toHexString(value.longValue()).toUpperCase();
            default: return value.toString();
        }
    }
}
