package com.zentevo.services.plc.plcprograms.ui.tree;

/**
 * The Actions or Transitions folder of an SFC program.
 */
public class SFCFolderTreeNode extends PlcFolderTreeNode
{
	public SFCFolderTreeNode(String title)
	{
		super(title);
	}
}
