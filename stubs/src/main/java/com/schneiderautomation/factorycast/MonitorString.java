package com.schneiderautomation.factorycast;

import com.schneiderautomation.factorycast.comm.ValueAdaptor;

/**
 * Stand-in for the driver's monitor of a STRING PLC variable: values are the PLC's text.
 */
public class MonitorString extends MonitorRef
{
    public MonitorString(ValueAdaptor adaptor)
    {
        super(adaptor);
    }

    protected Object convert(String text)
    {
        return text;
    }
}
