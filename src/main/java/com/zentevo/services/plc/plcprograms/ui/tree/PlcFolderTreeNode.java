package com.zentevo.services.plc.plcprograms.ui.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A folder of the program trees: the file, a task, a section kind (a PlcTask or PlcSection) or a
 * name.
 */
public class PlcFolderTreeNode extends DefaultMutableTreeNode
{
	public PlcFolderTreeNode(Object userObject)
	{
		super(userObject);
	}
}
