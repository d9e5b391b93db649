package com.zentevo.services.plc.plcprograms.ui.panel;

import com.zentevo.services.plc.plcprograms.ui.CellView;

import javax.swing.JComponent;

/**
 * The view of one section in the panel (a drawing or a text); monitored when a PLC host is
 * given and the section's container is local.
 */
@SuppressWarnings("serial")
public abstract class PlcProgramViewer extends JComponent implements MonitoringViewerInterface
{
	private boolean monitored = false;

	public boolean isMonitored()
	{
		return monitored;
	}

	public void setMonitored(boolean monitored)
	{
		this.monitored = monitored;
	}

	/**
	 * The graphical object of that name; none in a text.
	 */
	public CellView getGraphicalObject(String name)
	{
		return null;
	}
}
