package com.zentevo.services.plc.plcprograms.ui.panel;

import com.zentevo.services.plc.plcprograms.comm.MonitorListener;

/**
 * A viewer that shows live PLC values: monitoring starts and stops with monitoring(true/false,
 * host); a further listener gets the values it receives.
 */
public interface MonitoringViewerInterface
{
	public void monitoring(boolean toMonitor, String host);

	public boolean isMonitorable();

	public void setMonitorListener(MonitorListener monitorListener);
}
