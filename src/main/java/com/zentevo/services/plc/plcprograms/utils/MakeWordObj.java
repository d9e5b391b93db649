package com.zentevo.services.plc.plcprograms.utils;

/**
 * A 16-bit word of two bytes of a PLC frame, least significant first.
 */
public class MakeWordObj
{
	private short word;

	public MakeWordObj(byte low, byte high)
	{
		setChangeValue(low, high);
	}

	public void setChangeValue(byte low, byte high)
	{
		word = (short) ((low & 0xFF) | (high & 0xFF) << 8);
	}

	public short getWordValue()
	{
		return word;
	}
}
