package com.zentevo.services.plc.plcprograms;

/**
 * The power-flow state a ladder cell hands on to its right side (CellModel's grid).
 */
public class BooleanStatus
{
	public static final BooleanStatus ON = new BooleanStatus(true);
	public static final BooleanStatus OFF = new BooleanStatus(false);

	private final boolean on;

	private BooleanStatus(boolean on)
	{
		this.on = on;
	}

	public static BooleanStatus valueOf(boolean on)
	{
		return on ? ON : OFF;
	}

	public boolean isOn()
	{
		return on;
	}
}
