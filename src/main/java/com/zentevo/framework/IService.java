package com.zentevo.framework;

/**
 * A service that owns variables of the namespace.
 */
public interface IService
{
    /**
     * Writes a variable of this service.
     */
    void setStringValue(String variable, String value);
}
