package com.schneiderautomation.namespace;

/**
 * Stand-in for the driver's program info: the PLC's application signature.
 */
public class VerInfo
{
    private final String signature;

    public VerInfo(String signature)
    {
        this.signature = signature;
    }

    public String toString()
    {
        return signature;
    }
}
