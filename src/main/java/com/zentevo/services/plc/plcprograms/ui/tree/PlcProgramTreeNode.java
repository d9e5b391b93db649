package com.zentevo.services.plc.plcprograms.ui.tree;

import com.zentevo.services.plc.plcprograms.PlcProgram;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A program (section) of the trees; shows its name.
 */
public class PlcProgramTreeNode extends DefaultMutableTreeNode
{
	public PlcProgramTreeNode(PlcProgram program)
	{
		super(program);
	}

	public PlcProgram getPlcProgram()
	{
		return (PlcProgram) getUserObject();
	}
}
