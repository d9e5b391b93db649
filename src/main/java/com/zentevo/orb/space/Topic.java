package com.zentevo.orb.space;

/**
 * Splits a control name "SERVICE.VARIABLE" into its service topic and its variable name.
 */
public class Topic
{
    public static String serviceTopicOfControl(String control)
    {
        int dot = control.indexOf('.');
        return dot < 0 ? control : control.substring(0, dot);
    }

    public static String controlNameOfControl(String control)
    {
        int dot = control.indexOf('.');
        return dot < 0 ? null : control.substring(dot + 1);
    }
}
