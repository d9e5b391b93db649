package com.zentevo.services.plc.plcprograms.ui.tree;

/**
 * A functional module's folder in the functional tree.
 */
public class FmPlcFolderTreeNode extends PlcFolderTreeNode
{
	public FmPlcFolderTreeNode(String moduleName)
	{
		super(moduleName);
	}
}
