package com.zentevo.services.plc.plcprograms.utils;

/**
 * A 32-bit value of four bytes of a PLC frame, least significant first.
 */
public class MakeLongObj
{
	private int value;

	public MakeLongObj()
	{
	}

	public MakeLongObj(byte b0, byte b1, byte b2, byte b3)
	{
		setChangeValue(b0, b1, b2, b3);
	}

	public void setChangeValue(byte b0, byte b1, byte b2, byte b3)
	{
		value = (b0 & 0xFF) | (b1 & 0xFF) << 8 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 24;
	}

	public int getLongValue()
	{
		return value;
	}

	/**
	 * A 64-bit symbol id: high in bits 32 to 47, low the 32 bits below.
	 */
	public long setChangeValue64(short high, int low)
	{
		return (long) (high & 0xFFFF) << 32 | (low & 0xFFFFFFFFL);
	}
}
