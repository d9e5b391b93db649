package com.schneiderautomation.factorycast;

import com.schneiderautomation.namespace.DynamicNameSpace;

/**
 * Stand-in for the driver's communication bean with a dynamic namespace (see CommBean): the names
 * monitored through it are looked up in the namespace set last.
 */
public class CommBeanDynNameSpace extends CommBean
{
    public void setNameSpace(DynamicNameSpace nameSpace)
    {
        this.nameSpace = nameSpace;
    }
}
