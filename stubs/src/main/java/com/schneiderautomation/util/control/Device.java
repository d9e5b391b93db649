package com.schneiderautomation.util.control;

import com.zentevo.data.IMultiData;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the runtime's PLC driver, over the simulated PLC of PlcMemory: reads the variables of
 * a message, checks the application signature, and writes variables.
 */
public class Device
{
    protected IMultiData data;

    public Device(IMultiData data, boolean isCat)
    {
        this.data = data;
    }

    /**
     * Reads the message's variables from the PLC. When sig (from offSig on) is not the PLC's signature,
     * every value turns bad and ProtocolException.BAD_SIGNATURE is thrown; a variable the PLC does not
     * hold is bad.
     */
    public void updateValues(OptimizedMessage msg, byte[] sig, int offSig) throws Exception
    {
        for (int i = 0; i < msg.size(); i++) {
            msg.set(i, null, false);
        }
        Map<String, String> memory = PlcMemory.read();
        if (sig != null && !new String(sig, offSig, sig.length - offSig, StandardCharsets.UTF_8).equals(memory.get(PlcMemory.SIGNATURE))) {
            throw new ProtocolException(ProtocolException.BAD_SIGNATURE, "application signature differs from the PLC's");
        }
        for (int i = 0; i < msg.size(); i++) {
            String value = memory.get(msg.getName(i));
            msg.set(i, value, value != null);
        }
    }

    public void writeValue(String name, String value) throws Exception
    {
        PlcMemory.write(name, value);
    }
}
