package com.zentevo.orb.space;

import com.zentevo.data.IData;

/**
 * Gets the values of a subscribed variable: its current value first, then each change.
 */
public abstract class ValueListenerSupport
{
    public abstract void initValueChange(IData newValue, String name);

    public abstract void valueChange(IData newValue, String name);
}
