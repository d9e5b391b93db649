package com.zentevo.services.plc.plcprograms.utils;

/**
 * An int that the methods it is handed to move on (request sizes, offsets in a reply).
 */
public class SpecificInteger
{
	private int value;

	public SpecificInteger(int value)
	{
		this.value = value;
	}

	public int getValue() { return value; }
	public void setValue(int value) { this.value = value; }
	public void setInc(int step) { value += step; }
	public void setInc() { value++; }
}
