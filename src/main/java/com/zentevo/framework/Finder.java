package com.zentevo.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the services of the process that own variables, by service name.
 */
public class Finder
{
    private final Map services = new HashMap();

    synchronized void register(String name, IService service)
    {
        services.put(name, service);
    }

    public synchronized IService getObject(String serviceTopic)
    {
        return (IService) services.get(serviceTopic);
    }
}
