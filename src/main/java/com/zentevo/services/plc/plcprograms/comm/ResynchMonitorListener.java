package com.zentevo.services.plc.plcprograms.comm;

/**
 * A view whose monitoring must be set up again when told.
 */
public interface ResynchMonitorListener
{
	void needToResynchronize();
}
