package com.zentevo.data;

import java.util.Map;

/**
 * A set of named configuration values: strings, or other IMultiData.
 */
public interface IMultiData
{
    Map getMap();

    Object getData(String key);
}
