package com.schneiderautomation.namespace;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the driver's dynamic namespace: the names a CommBeanDynNameSpace monitors. The
 * simulated PLC is reached by name and address, so of each variable only its address is kept
 * (symbol ids, offsets and types serve a real PLC's memory access).
 */
public class DynamicNameSpace
{
    private final Map<String, Var> vars = new HashMap<>();

    public void addVar(String name, String address, long symbolId, int offset, int dataType, short variableType, short symbolType, boolean readOnly)
    {
        vars.put(name, new Var(address));
    }

    public void addRegisterItem(String address)
    {
        vars.put(address, new Var(address));
    }

    public Var get(String name)
    {
        return vars.get(name);
    }

    public static class Var
    {
        private final String address;

        Var(String address)
        {
            this.address = address;
        }

        public String getAddress() { return address; }
        /** A STRING without a declared length holds 16 characters. */
        public short getMaxStrLen() { return 16; }
    }
}
