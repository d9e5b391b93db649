package com.schneiderautomation.factorycast.comm;

import com.schneiderautomation.factorycast.CommBean;
import com.schneiderautomation.factorycast.MonitorRef;
import com.schneiderautomation.namespace.DynamicNameSpace;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the driver's value adaptor: hands the PLC values its CommBean reads to the monitors
 * registered with it.
 */
public class ValueAdaptor
{
    private final CommBean bean;
    private final Collection<MonitorRef> refs = new CopyOnWriteArrayList<>();

    public ValueAdaptor(CommBean bean)
    {
        this.bean = bean;
    }

    public void register(MonitorRef ref) { refs.add(ref); }
    public void deregister(MonitorRef ref) { refs.remove(ref); }

    /**
     * Hands each monitor its value in the PLC's memory (see CommBean); a failing listener does not
     * stop the others.
     */
    public void update(Map<String, String> memory)
    {
        DynamicNameSpace nameSpace = bean.getVarLookup();
        for (MonitorRef ref : refs) {
            String name = ref.getAddress();
            DynamicNameSpace.Var var = nameSpace == null ? null : nameSpace.get(name);
            String key = var != null && memory.containsKey(var.getAddress()) ? var.getAddress()
                    : memory.containsKey(name) ? name : name.substring(name.indexOf('.') + 1);
            try {
                ref.update(memory.get(key));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
