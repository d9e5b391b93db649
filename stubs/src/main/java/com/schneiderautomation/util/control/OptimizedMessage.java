package com.schneiderautomation.util.control;

/**
 * Stand-in for the PLC driver's grouped read request: the variables to read, and after
 * Device.updateValues their values and whether each is good.
 */
public class OptimizedMessage
{
    private final String[] names;
    private final String[] values;
    private final boolean[] good;

    public OptimizedMessage(String[] names)
    {
        this.names = names;
        values = new String[names.length];
        good = new boolean[names.length];
    }

    public int size()
    {
        return names.length;
    }

    public String getName(int i)
    {
        return names[i];
    }

    public String getValue(int i)
    {
        return values[i];
    }

    public boolean isGood(int i)
    {
        return good[i];
    }

    void set(int i, String value, boolean isGood)
    {
        if (value != null) {
            values[i] = value;
        }
        good[i] = isGood;
    }
}
