package com.zentevo.services.plc.plcprograms.ui.tree;

import com.zentevo.services.plc.plcprograms.PlcProgramContainer;

import java.util.Collection;

/**
 * Builds the logical tree (tasks and sections) and the functional tree (functional modules) of one
 * container or of a collection of containers.
 */
public class PlcProgramTreeBuilder
{
	public static PlcProgramTree getTree(PlcProgramContainer plcContainer)
	{
		return getTree(new PlcProgramTreeModel(plcContainer, false));
	}

	public static PlcProgramTree getTree(Collection plcContainers)
	{
		return getTree(new PlcProgramTreeModel(plcContainers, false));
	}

	public static PlcProgramTree getFunctionalTree(PlcProgramContainer plcContainer)
	{
		return getTree(new PlcProgramTreeModel(plcContainer, true));
	}

	public static PlcProgramTree getFunctionalTree(Collection plcContainers)
	{
		return getTree(new PlcProgramTreeModel(plcContainers, true));
	}

	private static PlcProgramTree getTree(PlcProgramTreeModel model)
	{
		model.reload();
		return new PlcProgramTree(model);
	}
}
