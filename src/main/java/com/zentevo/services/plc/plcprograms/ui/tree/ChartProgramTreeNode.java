package com.zentevo.services.plc.plcprograms.ui.tree;

import com.zentevo.services.plc.plcprograms.PlcProgram;

/**
 * The chart of an SFC program.
 */
public class ChartProgramTreeNode extends PlcProgramTreeNode
{
	public ChartProgramTreeNode(PlcProgram chart)
	{
		super(chart);
	}
}
