package com.zentevo.services.plc.plcprograms.variables;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A PLC variable as the XEF file declares it (name, type, address, comment, data-dictionary
 * attributes), or a parameter of a function-block type (then it has a parent). Declared variables
 * are known by name to getVariable; the tree variables are those the program tree monitors.
 */
public class Variable
{
	private static final Collection treeVariables = new CopyOnWriteArraySet();
	private static final Map declared = new HashMap();

	private final String parent;
	private final String name;
	private final String type;
	private String address = null;
	private String comment = null;
	private long symbolID = 0;
	private int offset = 0;
	private short symbolType = 0;
	private short variableType = 0;
	private boolean readOnly = false;
	private long prevIdSymbol = -1;
	private int prevOffset = -1;
	private int idDataType = 0;

	/**
	 * A declared variable: getVariable finds it by name from now on.
	 */
	public Variable(String name, String type)
	{
		this(null, name, type);
		synchronized (declared) {
			declared.put(name.toLowerCase(), this);
		}
	}

	/**
	 * A parameter (or element) of parent.
	 */
	public Variable(String parent, String name, String type)
	{
		this.parent = parent;
		this.name = name;
		this.type = type;
	}

	public static Variable getVariable(String name)
	{
		synchronized (declared) {
			return (Variable) declared.get(name.toLowerCase());
		}
	}

	/**
	 * The variables the program tree monitors (activation conditions); callers add to it. The panel's
	 * paint thread goes through it while monitoring adds to it, so it is a copy-on-write set.
	 */
	public static Collection getTreeVariables()
	{
		return treeVariables;
	}

	/**
	 * "a" and "b" give "a.b"; a null or empty prefix gives b; a prefix ending with a point is not
	 * given a second one.
	 */
	public static String appendWithPoint(String prefix, String name)
	{
		if (prefix == null || prefix.length() == 0) return name;
		return prefix.endsWith(".") ? prefix + name : prefix + "." + name;
	}

	public String getName() { return name; }
	public String getType() { return type; }
	/**
	 * True when the file gave the variable a type.
	 */
	public boolean isInit() { return type != null; }
	public String getFullParamName() { return appendWithPoint(parent, name); }
	/**
	 * The name under which the PLC whose prefix is given publishes it.
	 */
	public String getDynamicName(String plcPrefix) { return appendWithPoint(plcPrefix, getFullParamName()); }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public long getSymbolID() { return symbolID; }
	public void setSymbolID(long symbolID) { this.symbolID = symbolID; }
	public int getOffset() { return offset; }
	public void setOffset(int offset) { this.offset = offset; }
	/**
	 * 1 located, 2 unlocated.
	 */
	public short getSymbolType() { return symbolType; }
	public void setSymbolType(short symbolType) { this.symbolType = symbolType; }
	public short getVariableType() { return variableType; }
	public void setVariableType(short variableType) { this.variableType = variableType; }
	public boolean isReadOnly() { return readOnly; }
	public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
	/**
	 * The symbol id and offset before the last data-dictionary refresh; -1 before any.
	 */
	public long getPrevIdSymbol() { return prevIdSymbol; }
	public void setPrevIdSymbol(long prevIdSymbol) { this.prevIdSymbol = prevIdSymbol; }
	public int getPrevOffset() { return prevOffset; }
	public void setPrevOffset(int prevOffset) { this.prevOffset = prevOffset; }
	/**
	 * The numeric data type; 0 when unknown, then the type name decides.
	 */
	public int getIdDataType() { return idDataType; }

	public String toString()
	{
		return getFullParamName();
	}
}
