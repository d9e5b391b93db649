package com.schneiderautomation.factorycast;

import com.schneiderautomation.dt.DT;
import com.schneiderautomation.factorycast.comm.ValueAdaptor;

/**
 * Stand-in for the driver's monitor of a numeric (or boolean) PLC variable: values are Numbers.
 */
public class MonitorNumber extends MonitorRef
{
    public MonitorNumber(ValueAdaptor adaptor)
    {
        super(adaptor);
    }

    /**
     * A REAL as a Float, the others as a Long (true and false as 1 and 0); null when no number.
     */
    protected Object convert(String text)
    {
        try {
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) return text.equalsIgnoreCase("true") ? 1L : 0L;
            return getDatatype() == DT.REAL ? (Object) Float.valueOf(text) : (Object) Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
