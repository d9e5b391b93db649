package com.zentevo.data;

/**
 * A value of the namespace with its quality (1 good, 0 bad).
 */
public interface IData
{
    String getString();

    double getDouble();

    int getQuality();
}
