package com.zentevo.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named configuration values, kept in the order they were given.
 */
public class MultiData implements IMultiData
{
    private final Map map = new LinkedHashMap();

    public Map getMap()
    {
        return map;
    }

    public Object getData(String key)
    {
        return map.get(key);
    }

    public void setData(String key, Object value)
    {
        map.put(key, value);
    }

    /**
     * The string value of key, or null when there is none.
     */
    public String getString(String key)
    {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }
}
