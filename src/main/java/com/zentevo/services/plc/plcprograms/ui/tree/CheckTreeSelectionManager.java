package com.zentevo.services.plc.plcprograms.ui.tree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Check boxes in front of the nodes of a tree, but for nodes of the excluded classes (class names).
 * The checked paths are the selection of getSelectionModel(): checking a node also checks the
 * checkable nodes below it; unchecking one unchecks them and the nodes above it. A click on a box
 * toggles it.
 */
public class CheckTreeSelectionManager extends MouseAdapter
{
	private final TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
	private JTree tree = null;
	private Collection excludedClassNode = null;
	private final JCheckBox box = new JCheckBox();

	public CheckTreeSelectionManager(JTree tree, Collection excludedClassNode)
	{
		selectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		box.setOpaque(false);
		setTree(tree, excludedClassNode);
	}

	/**
	 * Moves the check boxes to that tree; nothing is checked there.
	 */
	public void setTree(JTree tree, Collection excludedClassNode)
	{
		removeTree(this.tree);
		this.tree = tree;
		this.excludedClassNode = excludedClassNode;
		selectionModel.clearSelection();
		tree.setCellRenderer(new CheckRenderer());
		tree.addMouseListener(this);
	}

	public void removeTree(JTree tree)
	{
		if (tree != null && tree == this.tree) {
			tree.removeMouseListener(this);
			this.tree = null;
		}
	}

	public TreeSelectionModel getSelectionModel()
	{
		return selectionModel;
	}

	public void checkPath(TreePath path)
	{
		if (path != null) setChecked(path, true);
	}

	public void toggleCheckPath(TreePath path)
	{
		setChecked(path, !selectionModel.isPathSelected(path));
	}

	public void checkAll()
	{
		setChecked(new TreePath(tree.getModel().getRoot()), true);
	}

	public void uncheckAll()
	{
		selectionModel.clearSelection();
		tree.repaint();
	}

	private boolean isCheckable(Object node)
	{
		return !excludedClassNode.contains(node.getClass().getName());
	}

	private void setChecked(TreePath path, boolean checked)
	{
		Object node = path.getLastPathComponent();
		if (!isCheckable(node)) return;
		if (checked) {
			selectionModel.addSelectionPath(path);
		} else {
			for (TreePath p = path; p != null; p = p.getParentPath()) selectionModel.removeSelectionPath(p);
		}
		TreeModel model = tree.getModel();
		for (int i = 0; i < model.getChildCount(node); i++) {
			setChecked(path.pathByAddingChild(model.getChild(node, i)), checked);
		}
		tree.repaint();
	}

	public void mouseClicked(MouseEvent e)
	{
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null || !isCheckable(path.getLastPathComponent())) return;
		Rectangle bounds = tree.getPathBounds(path);
		if (e.getX() < bounds.x + box.getPreferredSize().width) toggleCheckPath(path);
	}

	/**
	 * The tree's label with the node's check box in front of it.
	 */
	private class CheckRenderer extends DefaultTreeCellRenderer
	{
		private final JPanel panel = new JPanel(new BorderLayout());

		CheckRenderer()
		{
			panel.setOpaque(false);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			if (!isCheckable(value) || !(value instanceof DefaultMutableTreeNode)) return this;
			box.setSelected(selectionModel.isPathSelected(new TreePath(((DefaultMutableTreeNode) value).getPath())));
			panel.add(box, BorderLayout.WEST);
			panel.add(this, BorderLayout.CENTER);
			return panel;
		}
	}
}
