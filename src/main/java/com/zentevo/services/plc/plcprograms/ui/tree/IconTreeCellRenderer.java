package com.zentevo.services.plc.plcprograms.ui.tree;

import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.images.ImagePool;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * The trees' renderer while a PLC is monitored: a section with an activation condition shows by
 * its icon whether its condition variable is on or off; the rest is left to the tree's renderer.
 */
public class IconTreeCellRenderer implements TreeCellRenderer
{
	static final Icon CONDITION_ON = ImagePool.getImage("condition_on.png");
	static final Icon CONDITION_OFF = ImagePool.getImage("condition_off.png");

	private final DefaultTreeCellRenderer renderer;

	public IconTreeCellRenderer(DefaultTreeCellRenderer renderer)
	{
		this.renderer = renderer;
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		Component c = renderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		PlcProgram program = value instanceof PlcProgramTreeNode ? ((PlcProgramTreeNode) value).getPlcProgram() : null;
		if (program != null && program.isConditionManaged()) {
			renderer.setIcon(program.isActive() ? CONDITION_ON : CONDITION_OFF);
		}
		return c;
	}
}
