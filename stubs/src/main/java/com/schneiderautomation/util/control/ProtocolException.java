package com.schneiderautomation.util.control;

/**
 * Stand-in for the PLC driver's protocol error: a status and a message.
 */
public class ProtocolException extends Exception
{
    public static final int BAD_SIGNATURE = 2;

    private final int status;

    public ProtocolException(int status, String message)
    {
        super(message);
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }
}
