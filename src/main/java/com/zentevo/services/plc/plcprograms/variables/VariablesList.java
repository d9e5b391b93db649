package com.zentevo.services.plc.plcprograms.variables;

import java.util.ArrayList;

/**
 * The variables of a container, in file order.
 */
public class VariablesList extends ArrayList
{
	/**
	 * The variable of that name, ignoring case, or null.
	 */
	public Variable getVariable(String name)
	{
		for (Object o : this) {
			if (((Variable) o).getName().equalsIgnoreCase(name)) return (Variable) o;
		}
		return null;
	}
}
