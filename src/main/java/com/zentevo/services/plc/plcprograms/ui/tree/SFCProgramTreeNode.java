package com.zentevo.services.plc.plcprograms.ui.tree;

import com.zentevo.services.plc.plcprograms.PlcProgram;

/**
 * An SFC program: its chart, then its Actions and Transitions folders.
 */
public class SFCProgramTreeNode extends PlcProgramTreeNode
{
	public SFCProgramTreeNode(PlcProgram program, PlcProgram chart)
	{
		super(program);
		add(new ChartProgramTreeNode(chart));
	}

	public void addActions(SFCFolderTreeNode actions)
	{
		add(actions);
	}

	public void addTransitions(SFCFolderTreeNode transitions)
	{
		add(transitions);
	}
}
