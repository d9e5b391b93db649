package com.zentevo.services.plc.plcprograms.ui.tree;

import com.zentevo.services.plc.plcprograms.PlcProgram;

/**
 * An action or transition section of an SFC program.
 */
public class SubPlcProgramTreeNode extends PlcProgramTreeNode
{
	public SubPlcProgramTreeNode(PlcProgram program)
	{
		super(program);
	}
}
