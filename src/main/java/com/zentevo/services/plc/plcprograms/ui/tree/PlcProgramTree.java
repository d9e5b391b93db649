package com.zentevo.services.plc.plcprograms.ui.tree;

import java.awt.event.KeyEvent;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * A tree of PLC programs; it also takes the key events other components hand on to it.
 */
public class PlcProgramTree extends JTree
{
	public PlcProgramTree(TreeModel model)
	{
		super(model);
	}

	/**
	 * Handles the key event as if the tree had received it: its key listeners and key bindings.
	 */
	public void dispatchKeyEvent(KeyEvent ke)
	{
		processKeyEvent(ke);
	}
}
