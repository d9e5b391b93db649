package com.zentevo.services.plc.plcprograms.comm;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listeners that each get every monitored value handed to the collection (each listener once).
 */
public class MonitorListenerCollection
{
	private final Collection listeners = new CopyOnWriteArraySet();

	public void add(MonitorListener listener)
	{
		listeners.add(listener);
	}

	public void fireListeners(String variable, String value)
	{
		for (Iterator i = listeners.iterator(); i.hasNext(); ) {
			((MonitorListener) i.next()).monitoredVariableChanged(variable, value);
		}
	}
}
