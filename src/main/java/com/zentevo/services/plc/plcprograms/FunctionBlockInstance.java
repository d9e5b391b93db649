package com.zentevo.services.plc.plcprograms;

import java.util.Map;
import java.util.TreeMap;

/**
 * A function-block type (FBSource/EFBSource of the file) or an instance of one in a drawing: its
 * input, output and in/out parameters (variables.Variable) by pin position.
 */
public class FunctionBlockInstance
{
	private final String typeName;
	private final String name;
	private final Map inputs;
	private final Map outputs;
	private final Map inOuts;

	public FunctionBlockInstance(String typeName, String name)
	{
		this(typeName, name, new TreeMap(), new TreeMap(), new TreeMap());
	}

	private FunctionBlockInstance(String typeName, String name, Map inputs, Map outputs, Map inOuts)
	{
		this.typeName = typeName;
		this.name = name;
		this.inputs = inputs;
		this.outputs = outputs;
		this.inOuts = inOuts;
	}

	/**
	 * An instance of this type named name, sharing the type's parameters.
	 */
	public FunctionBlockInstance newInstance(String name)
	{
		return new FunctionBlockInstance(typeName, name, inputs, outputs, inOuts);
	}

	public String getTypeName() { return typeName; }
	public String getName() { return name; }
	/** Integer pin position -> Variable */
	public Map getInputs() { return inputs; }
	public Map getOutputs() { return outputs; }
	public Map getInOuts() { return inOuts; }
}
