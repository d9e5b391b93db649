package com.zentevo.services.recipedb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field names of a table and the PLC variable ("SERVICE.VARIABLE") that gives each one's value.
 */
public class TableMap
{
    private final Map variables;

    public TableMap(Map fieldsToVariables)
    {
        variables = new LinkedHashMap(fieldsToVariables);
    }

    public String getVariable(String fieldName)
    {
        return (String) variables.get(fieldName);
    }
}
