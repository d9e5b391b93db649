package com.zentevo.services.plc.plcprograms.comm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * The listeners of each monitored address (MonitorListenerManager's table).
 */
class MonitorListenerHashtable extends Hashtable
{
	/**
	 * Adds the listener to the address's; returns the address.
	 */
	synchronized String register(String address, MonitorListener listener)
	{
		Collection listeners = (Collection) get(address);
		if (listeners == null) {
			listeners = new ArrayList();
			put(address, listeners);
		}
		listeners.add(listener);
		return address;
	}

	synchronized void unregisterAll()
	{
		clear();
	}
}
