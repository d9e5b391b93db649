package com.zentevo.services.plc.plcprograms.variables;

/**
 * A located PLC address a program names directly (%M10, %MW3...), with its data type.
 */
public class DirectItem
{
	private final String address;
	private final String dataType;

	public DirectItem(String address, String dataType)
	{
		this.address = address;
		this.dataType = dataType;
	}

	public String getAddress()
	{
		return address;
	}

	public String getDataType()
	{
		return dataType;
	}

	public String toString()
	{
		return address;
	}
}
