package com.zentevo.template;

import com.zentevo.data.MultiData;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Category;

/**
 * Base of the services the process runs: its name and configuration data, its error and its
 * statistics. The process calls init(), start(), run() on the service's own thread, and stop().
 */
public abstract class AbstractService
{
    private static final Category cat = Category.getInstance(AbstractService.class.getName());

    private String name;
    private MultiData data = new MultiData();
    private int error;
    private final Map statistics = new TreeMap();

    public void setup(String name, MultiData data)
    {
        this.name = name;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public void init()
    {
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    public void run()
    {
    }

    /**
     * A configuration element of the service with children.
     */
    public Object getData(String key)
    {
        return data.getData(key);
    }

    /**
     * A string value of the service's configuration.
     */
    public Object getObject(String key)
    {
        return data.getString(key);
    }

    public synchronized void addStatistic(int slot, String label, String value)
    {
        statistics.put(Integer.valueOf(slot), label + ": " + value);
    }

    public synchronized String getStatistic(int slot)
    {
        return (String) statistics.get(Integer.valueOf(slot));
    }

    public synchronized void setError(int error)
    {
        if (error != this.error) {
            cat.warn(name + ": error " + error);
        }
        this.error = error;
    }

    public synchronized int getError()
    {
        return error;
    }
}
