package com.zentevo.services.plc.plcprograms.comm;

/**
 * Gets the values of the monitored variables: the full (dynamic) name and the value as text.
 */
public interface MonitorListener
{
	public void monitoredVariableChanged(String variable, String value);
}
