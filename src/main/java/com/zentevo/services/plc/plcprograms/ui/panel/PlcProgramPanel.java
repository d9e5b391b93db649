/*
 * Shows PLC programs in two trees, logical and functional, in tabs on the left of a split pane,
 * with the selected program's viewer or a logo panel on the right, and optionally a console
 * underneath. Trees are built from program containers by PlcProgramTreeBuilder and installed by
 * setTreeView, which wires selection listeners, check managers and a space-key toggle. Selecting a
 * tree node calls programChanged: it stops monitoring on the old viewer, gets a new viewer from
 * PlcProgramViewerFactory and starts its monitoring later on the event thread. When the "HOST"
 * client property is set, tree variables of local-host containers are registered with
 * MonitorListenerManager. A background PaintThread then repaints the viewer and both trees every
 * 250 ms and re-registers tree variables once after each selection change, sharing the current
 * viewer under a mutex.
 */
package com.zentevo.services.plc.plcprograms.ui.panel;

import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.PlcProgramContainer;
import com.zentevo.services.plc.plcprograms.builder.PlcProgramReaderInterface;
import com.zentevo.services.plc.plcprograms.comm.MonitorListener;
import com.zentevo.services.plc.plcprograms.comm.MonitorListenerCollection;
import com.zentevo.services.plc.plcprograms.comm.MonitorListenerManager;
import com.zentevo.services.plc.plcprograms.comm.ResynchMonitorListener;
import com.zentevo.services.plc.plcprograms.images.ImagePool;
import com.zentevo.services.plc.plcprograms.ui.CellView;
import com.zentevo.services.plc.plcprograms.ui.tree.ChartProgramTreeNode;
import com.zentevo.services.plc.plcprograms.ui.tree.CheckTreeSelectionManager;
import com.zentevo.services.plc.plcprograms.ui.tree.IconTreeCellRenderer;
import com.zentevo.services.plc.plcprograms.ui.tree.PlcFolderTreeNode;
import com.zentevo.services.plc.plcprograms.ui.tree.PlcProgramTree;
import com.zentevo.services.plc.plcprograms.ui.tree.PlcProgramTreeBuilder;
import com.zentevo.services.plc.plcprograms.ui.tree.PlcProgramTreeModel;
import com.zentevo.services.plc.plcprograms.ui.tree.PlcProgramTreeNode;
import com.zentevo.services.plc.plcprograms.ui.tree.SFCFolderTreeNode;
import com.zentevo.services.plc.plcprograms.ui.tree.SubPlcProgramTreeNode;
import com.zentevo.services.plc.plcprograms.utils.ColorManager;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Acts as the selection listener of both trees and as the monitor and resynchronization listener
 * passed to MonitorListenerManager.
 */
public class PlcProgramPanel extends JPanel implements TreeSelectionListener,
		MonitorListener, ResynchMonitorListener {
	/**
	 * Holds the two tree scroll panes; setTreeView adds their tabs on its first call, logical
	 * first.
	 */
	JTabbedPane tabbedPane = new JTabbedPane();
	private JScrollPane jScrollPaneLogicalTreeView = null;
	private JScrollPane jScrollPaneFunctionalTreeView = null;
	/**
	 * Left side is the tab pane, right side the program viewer or the logo; it is the main
	 * component while showTreeView is true.
	 */
	private JSplitPane jSplitPane = new JSplitPane();
	/**
	 * Created on first need by setMainComponent, and only when showConsole is true.
	 */
	private JSplitPane jSplitPaneConsole = null;
	private JTree jTreeLogicalView = null;
	private JTree jTreeFunctionnalView = null;
	private JPanel jPanelLogo = null;
	private CheckTreeSelectionManager selectionMgrLogical = null;
	private CheckTreeSelectionManager selectionMgrFunctional = null;
	/**
	 * Class names of node types handed to both check managers; the constructor fills it with three
	 * names.
	 */
	private java.util.Collection excludedClassNode = new java.util.Vector();
	/**
	 * Created once and installed as the Logger console, so log output shows below the main
	 * component.
	 */
	PlcProgramConsole console = null;
	private boolean showConsole = false;
	private boolean showTreeView = true;
	private boolean showVariables = false;
	/**
	 * Set at the end of every construction, so getInstance returns the panel built last.
	 */
	private static PlcProgramPanel instance = null;
	/**
	 * Raw collection of PlcProgramContainer, iterated by variable registration and by
	 * setSelectedSection.
	 */
	java.util.Collection plcContainers = null;
	/**
	 * The program shown before the current one, passed to the viewer factory together with the
	 * next program.
	 */
	PlcProgram previousPlcProgram = null;

	public PlcProgramPanel() {
		this(false);
	}

	/**
	 * The logo panel must exist before resetMainComponent, because setMainComponent places it as
	 * the right panel. The look and feel is applied after the components are built, and
	 * updateComponentTreeUI refreshes them; a failure is only printed.
	 */
	public PlcProgramPanel(boolean _showConsole) {

		this.showConsole = _showConsole;

		this.setLayout(new BorderLayout());
		ImageIcon logo = ImagePool.getImage("Logo_SE_Green.jpg");

		jPanelLogo = new JPanel();
		jPanelLogo.setLayout(new BorderLayout());
		JPanel p = new JPanel(new BorderLayout());
		p.setBackground(Color.white);
		p.add(new JLabel(logo), BorderLayout.CENTER);
		JScrollPane logoScrollPane = new JScrollPane(p);
		logoScrollPane.setBackground(Color.white);
		jPanelLogo.add(logoScrollPane, BorderLayout.CENTER);
		jPanelLogo.setBackground(Color.white);


		// showTreeView is true at this point, so jSplitPane becomes the main component.
		resetMainComponent();
		this.setCursor(Cursor.getDefaultCursor());

		jSplitPane.setLeftComponent(tabbedPane);

		this.excludedClassNode.add(SFCFolderTreeNode.class.getName());

		this.excludedClassNode.add(ChartProgramTreeNode.class.getName());
		this.excludedClassNode.add(SubPlcProgramTreeNode.class.getName());
		try {
			// Changes the global look and feel, which also affects Swing components created later
			// elsewhere in the process.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		instance = this;
	}

	public static PlcProgramPanel getInstance() {
		return instance;
	}

	/**
	 * Forwards key events only when the logical tree is a PlcProgramTree; a null tree fails the
	 * instanceof test as well.
	 */
	public void dispathEventToTreeView(KeyEvent ke) {
		if (jTreeLogicalView != null && jTreeLogicalView instanceof PlcProgramTree)
			((PlcProgramTree) jTreeLogicalView).dispatchKeyEvent(ke);
	}
	/**
	 * Removes all children and rebuilds the layout. Without a console, comp goes in the center,
	 * and a null comp leaves the panel empty. With a console, one vertical split holds comp on top
	 * and the console below. The split and the console are created once and reused.
	 */
	public void setMainComponent(Component comp) {
		this.removeAll();

		if (!showConsole) {
			if( comp != null )
			this.add(comp, BorderLayout.CENTER);
		} else {
			if (jSplitPaneConsole == null) {
				jSplitPaneConsole = new JSplitPane();
				jSplitPaneConsole.setOrientation(JSplitPane.VERTICAL_SPLIT);
				if (console == null) {
					console = new PlcProgramConsole();
				}
				Logger.setConsole(console);
				jSplitPaneConsole.setBottomComponent(console);
			}

			jSplitPaneConsole.setTopComponent(comp);
			this.add(jSplitPaneConsole, BorderLayout.CENTER);
			jSplitPaneConsole.setDividerLocation(600);

			// Both divider positions are fixed pixel values, applied only in console mode.
			jSplitPane.setDividerLocation(250);
		}


		// Every rebuild puts the logo back in place of any program viewer, so a viewer must be set
		// again afterwards.
		setRightpanel(jPanelLogo);

	}

	public void setSize(int w, int h) {
		super.setSize(w, h);
	}

	public void resetMainComponent() {
		// Keeps the console divider, once placed, across the rebuild, since initConsoleSize would
		// otherwise move it to the height minus 100.
		int dividerPosition = 0;
		if (jSplitPaneConsole != null)
			dividerPosition = jSplitPaneConsole.getDividerLocation();
		// Without the tree view, the current viewer itself is the main component; when no viewer
		// exists it is null and nothing is added.
		if (showTreeView) {
			setMainComponent(jSplitPane);

		} else {
			setMainComponent(getCurrentViewer());
		}
		this.initConsoleSize();
		// Only a positive saved position is restored. On the first build the divider stays at the
		// height minus 100 from initConsoleSize.
		if (jSplitPaneConsole != null && dividerPosition > 0)
			jSplitPaneConsole.setDividerLocation(dividerPosition);
	}
	/**
	 * Detaches listeners and check managers from the old trees, then installs the new ones. Both
	 * trees are dereferenced, so neither may be null. The right panel is reset to the logo first,
	 * because no program of the new trees is selected yet.
	 */
	public void setTreeView(
		JTree treeLogical,
		JTree treeFunctional,
		boolean checkable) {
		this.setRightpanel(null);
		if (jTreeLogicalView != null) {
			jTreeLogicalView.removeTreeSelectionListener(this);
			if (selectionMgrLogical != null) {
				selectionMgrLogical.removeTree(jTreeLogicalView);
			}
		}
		if (jTreeFunctionnalView != null) {
			jTreeFunctionnalView.removeTreeSelectionListener(this);
			if (selectionMgrFunctional != null) {
				selectionMgrFunctional.removeTree(jTreeFunctionnalView);
			}
		}

		// Tabs are created only once; later calls only swap the viewport views, so the tab order
		// stays Logical then Functional.
		if (jScrollPaneLogicalTreeView == null) {
			jScrollPaneLogicalTreeView =
				new JScrollPane(
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			tabbedPane.insertTab(
				"Logical View",
				ImagePool.getImage("logical_view.png"),
				jScrollPaneLogicalTreeView,
				"",
				tabbedPane.getTabCount());
		}
		if (jScrollPaneFunctionalTreeView == null) {
			jScrollPaneFunctionalTreeView =
				new JScrollPane(
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			tabbedPane.insertTab(
				"Functional View",
				ImagePool.getImage("functional_view.png"),
				jScrollPaneFunctionalTreeView,
				"",
				tabbedPane.getTabCount());
		}
		this.jTreeLogicalView = treeLogical;
		this.jTreeFunctionnalView = treeFunctional;
		// Must run after the fields are assigned, since the key bindings go on the new trees.
		initKeyStrokeAction();

		// Check managers are created on the first checkable call and rebound with setTree
		// afterwards. When the trees are not checkable, only the logical manager is cleared, and
		// getSelectedPlcPrograms then returns every program of the model.
		if (checkable) {
			if (selectionMgrLogical == null) {
				selectionMgrLogical =
					new CheckTreeSelectionManager(
						jTreeLogicalView,
						excludedClassNode);
			} else {
				selectionMgrLogical.setTree(jTreeLogicalView, excludedClassNode);
			}
			if (selectionMgrFunctional == null) {
				selectionMgrFunctional =
					new CheckTreeSelectionManager(
						jTreeFunctionnalView,
						excludedClassNode);
			} else {
				selectionMgrFunctional.setTree(
					jTreeFunctionnalView,
					excludedClassNode);
			}
		} else {
			selectionMgrLogical = null;
		}

		// host is reread on every call; null disables the icon renderers, the paint thread and all
		// variable registration. The existing renderers are cast to DefaultTreeCellRenderer before
		// wrapping.
		host = (String) getClientProperty("HOST");
		if (host != null) {
			jTreeLogicalView.setCellRenderer(
				new IconTreeCellRenderer((DefaultTreeCellRenderer) jTreeLogicalView.getCellRenderer()));
			jTreeFunctionnalView.setCellRenderer(new IconTreeCellRenderer((DefaultTreeCellRenderer) jTreeFunctionnalView.getCellRenderer()));
		}
		jTreeLogicalView.setRootVisible(false);
		jTreeLogicalView.addTreeSelectionListener(this);
		jScrollPaneLogicalTreeView.setViewportView(jTreeLogicalView);
		jTreeFunctionnalView.setRootVisible(false);
		jTreeFunctionnalView.addTreeSelectionListener(this);

		jScrollPaneFunctionalTreeView.setViewportView(jTreeFunctionnalView);
		// expandAll collapses everything first, so trees always start with the same rows open.
		expandAll();
		firstRegisterTreeVariables();
	}
	/**
	 * Runs only when a host is set and needs plcContainers to be non-null. Containers not on the
	 * local host only log a warning. For each local container, the condition-managed programs that
	 * name a condition variable become listeners. The tree variables are then added to the
	 * namespace with this panel as both listener kinds.
	 */
	private void firstRegisterTreeVariables() {

		String host = (String) getClientProperty("HOST");
		if (host != null) {
			// the programs of the trees now shown, not those of trees built before
			plcProgramListeners = new MonitorListenerCollection();
			java.util.Iterator it = plcContainers.iterator();
			while (it.hasNext()) {
				PlcProgramContainer plcContainer = (PlcProgramContainer) it.next();
				if (!plcContainer.isLocalHost()) {
					if (Logger.isWarnActive()) {
						Logger.warnToConsole(
							"Unable to monitor treeview because is not on the plc "
								+ plcContainer.getPlcPrefix()
								+ " is not the localhost but "
								+ plcContainer.getDeviceAddress());
					}
					continue;
				}
				java.util.Iterator it2 = plcContainer.getPlcPrograms().iterator();
				while (it2.hasNext()) {
					PlcProgram plcProgram = (PlcProgram) it2.next();
					if (plcProgram.isConditionManaged()
						&& plcProgram.getVariableConditionName() != null)
						plcProgramListeners.add(plcProgram);
				}
				String plcContainerName = plcContainer.getPlcPrefix();
				MonitorListenerManager.addToNamespaceAndRegister(
					host,
					plcContainer.getSignature(),
					plcContainerName,
					Variable.getTreeVariables(),
					new java.util.Vector(),
					this,
					this);
			}

		}

	}

	/**
	 * Sets the flag before registering, so PaintThread, which calls this through
	 * repaintCurrentViewer, registers only once until valueChanged or setSelectedSection clears
	 * the flag. Unlike firstRegisterTreeVariables, it registers each variable singly and leaves
	 * plcProgramListeners as it is.
	 */
	private void registerTreeVariables() {

		String host = (String) getClientProperty("HOST");
		treeViewHasRegister = true;
		if (host != null) {
			java.util.Iterator it = plcContainers.iterator();
			while (it.hasNext()) {
				PlcProgramContainer plcContainer = (PlcProgramContainer) it.next();
				String plcContainerName = plcContainer.getPlcPrefix();
				if (!plcContainer.isLocalHost()) {
					if (Logger.isWarnActive()) {
						Logger.warnToConsole(
							"Unable to monitor treeview because is not on the plc "
								+ plcContainer.getPlcPrefix()
								+ " is not the localhost but "
								+ plcContainer.getDeviceAddress());
					}
					continue;
				}
				java.util.Iterator it2 =
					Variable.getTreeVariables().iterator();
				while (it2.hasNext()) {
					Variable var = (Variable) it2.next();

					MonitorListenerManager.register(
							host,
							plcContainerName,
							var,
							this,
							this);
				}
			}

		}

	}

	/**
	 * Binds the space key in each tree's default input map. The logical tree's action goes through
	 * toggleCheckPath, which picks the manager by visible tab; the functional one calls its
	 * manager directly. The hand-written Action is always enabled and stores no values or property
	 * listeners.
	 */
	private void initKeyStrokeAction() {
		KeyStroke ks = KeyStroke.getKeyStroke(' ');
		jTreeLogicalView.getInputMap().put(ks, "space_key_press");
		jTreeLogicalView.getActionMap().put("space_key_press", new Action() {
			public void actionPerformed(final ActionEvent e) {
				TreePath selPath = jTreeLogicalView.getSelectionPath();
				// The selection can be empty while a lead path remains, so the lead path is used
				// instead.
				if (selPath == null) {
					selPath = jTreeLogicalView.getLeadSelectionPath();
				}
				if (selPath != null) {
					toggleCheckPath(selPath);
				}
			}
			public boolean isEnabled() {
				return true;
			}
			public void setEnabled(boolean _newValue) {
			}
			public void addPropertyChangeListener(PropertyChangeListener lst) {
			}
			public void removePropertyChangeListener(PropertyChangeListener lst) {
			}
			public Object getValue(String key) {
				return null;
			}
			public void putValue(String key, Object value) {
			}
		});
		jTreeFunctionnalView.getInputMap().put(ks, "space_key_press");
		jTreeFunctionnalView.getActionMap().put("space_key_press", new Action() {
			public void actionPerformed(final ActionEvent e) {
				TreePath selPath = jTreeFunctionnalView.getSelectionPath();
				if (selPath == null) {
					selPath = jTreeFunctionnalView.getLeadSelectionPath();
				}
				if (selPath != null) {
					functionalToggleCheckPath(selPath);
				}
			}
			public boolean isEnabled() {
				return true;
			}
			public void setEnabled(boolean _newValue) {
			}
			public void addPropertyChangeListener(PropertyChangeListener lst) {
			}
			public void removePropertyChangeListener(PropertyChangeListener lst) {
			}
			public Object getValue(String key) {
				return null;
			}
			public void putValue(String key, Object value) {
			}
		});
	}

	public void collapseAll() {
		int row = jTreeLogicalView.getRowCount();
		// The loop starts at the last row and moves up to row 0, so collapsing a row never moves
		// the rows still to collapse.
		while (row > 0) {

			jTreeLogicalView.collapseRow(--row);
		}

		int rowFunct = jTreeFunctionnalView.getRowCount();
		while (rowFunct > 0) {
			jTreeFunctionnalView.collapseRow(--rowFunct);
		}
	}

	/**
	 * Expands row 0, then the last three rows, from the bottom up. With the root hidden and three
	 * top nodes where the first has four children, expanding row 0 gives seven rows, so rows 6, 5
	 * and 4 are expanded. Going downward means no expansion shifts a row still to expand.
	 */
	public void expandAll() {
		this.collapseAll();

		jTreeLogicalView.expandRow(0);
		int row = jTreeLogicalView.getRowCount();

		// When the tree has fewer rows, these indices fall out of range, and JTree.expandRow then
		// has no effect.
		jTreeLogicalView.expandRow(row - 1);
		jTreeLogicalView.expandRow(row - 2);
		jTreeLogicalView.expandRow(row - 3);

		jTreeFunctionnalView.expandRow(0);
		int rowf = jTreeFunctionnalView.getRowCount();
		jTreeFunctionnalView.expandRow(rowf - 1);
		jTreeFunctionnalView.expandRow(rowf - 2);
		jTreeFunctionnalView.expandRow(rowf - 3);

	}

	/**
	 * Defaults to checkable trees.
	 */
	public void setPlcProgramReader(PlcProgramReaderInterface ppr) {
		setPlcProgramReader(ppr, true);
	}

	/**
	 * Stores the containers before building the trees, because setTreeView's registration iterates
	 * them. A builder exception is printed and leaves the previous trees in place.
	 */
	public void setPlcProgramContainers(
		Collection plcContainers,
		boolean selected) {
		this.plcContainers = plcContainers;
		try {
			PlcProgramTree tree = PlcProgramTreeBuilder.getTree(plcContainers);
			PlcProgramTree treef =
				PlcProgramTreeBuilder.getFunctionalTree(plcContainers);
			this.setTreeView(tree, treef, selected);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Asks the reader for its container with a null argument and wraps it as the only entry of
	 * plcContainers. editable is passed on as the checkable flag.
	 */
	public void setPlcProgramReader(
		PlcProgramReaderInterface ppr,
		boolean editable) {
		PlcProgramContainer ppc = ppr.getPlcProgramContainer(null);
		plcContainers = new Vector();
		plcContainers.add(ppc);
		PlcProgramTree tree = PlcProgramTreeBuilder.getTree(ppc);
		PlcProgramTree treef = PlcProgramTreeBuilder.getFunctionalTree(ppc);
		this.setTreeView(tree, treef, editable);
	}

	/**
	 * Rebuilds checkable trees from one container without updating plcContainers; removeChecked
	 * uses it.
	 */
	public void setPlcProgramsAndVariables(PlcProgramContainer ppc) {
		PlcProgramTree tree = PlcProgramTreeBuilder.getTree(ppc);
		PlcProgramTree treef = PlcProgramTreeBuilder.getFunctionalTree(ppc);
		this.setTreeViews(tree, treef);
	}

	/**
	 * Does nothing unless the logical tree is checkable. Each program is looked up by task,
	 * section and name; findPath returns null when no node matches.
	 */
	public void setSelectedPlcPrograms(Collection plcPrograms) {
		if (selectionMgrLogical != null && plcPrograms != null) {
			java.util.Iterator it = plcPrograms.iterator();
			while (it.hasNext()) {
				PlcProgram plcProgram = (PlcProgram) it.next();
				TreePath path = findPath(jTreeLogicalView, plcProgram);
				selectionMgrLogical.checkPath(path);
			}
		}
	}

	/**
	 * Option names match ignoring case; a value counts as true only for "1" or "true" in any case.
	 * For example, ("SHOWCONSOLE", "TRUE") sets showConsole. The tree and console flags take
	 * effect at the next resetMainComponent. selectedColor sets a static CellView color, falling
	 * back to orange if parsing fails. Unknown options are ignored.
	 */
	public void setOption(String option, String value) {

		if (option != null && value != null) {
			boolean bOption =
				value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true");
			if (option.equalsIgnoreCase("showTreeview")) {
				showTreeView = bOption;
			} else if (option.equalsIgnoreCase("showConsole")) {
				showConsole = bOption;
			} else if (option.equalsIgnoreCase("showVariables")) {
				showVariables = bOption;
				if (showVariables)
					Logger.infoToConsole("Show Variables is active");
			} else if (option.equalsIgnoreCase("selectedColor")) {
				CellView.FOREGROUND_SELECTED_COLOR =
					ColorManager.parseColorHTML(value, Color.ORANGE);
				Logger.infoToConsole(
					"selectedColor=" + value);
					
			}
		}
	}

	public void setSelectedPlcProgram(PlcProgram plcProgram) {

		if (plcProgram != null) {
			// Setting the selection fires valueChanged, which builds and shows the viewer. The path
			// already selected fires nothing, so its program is shown again here.
			resetMainComponent();
			TreePath path = findPath(jTreeLogicalView, plcProgram);
			// TreePath.equals compares the path elements, so a freshly found path matches the
			// current selection when it leads to the same nodes.
			if (path != null && path.equals(jTreeLogicalView.getSelectionPath()))
				programChanged(plcProgram, true);
			else
				jTreeLogicalView.setSelectionPath(path);
		}
	}

	/**
	 * Selects a section given as "program@container" or
	 * "program|object@container"; the optional object is scrolled to.
	 */
	public void setSelectedSection(String section) {

		// Accepts a string such as "prog|obj@cell": the container is "cell", the program "prog"
		// and the object "obj". The panel is hidden during the switch and shown again afterwards.
		// The two 100 ms pauses sleep on the calling thread.
		this.setVisible(false);
		PlcProgram plcProgramToSelect = null;
		PlcProgramContainer plcContainerToSelect = null;
		String nameNet = null;
		if (section.indexOf('@') >= 0) {
			// Only the first two '@' segments are used; "a@b@c" selects container "b".
			String[] sections = section.split("@");
			String nameContainerToSelect = sections[1];
			String nameSectionToSelect = sections[0];
			// Text after the first '|' is the object to scroll to; text before it is the program
			// name.
			int i = nameSectionToSelect.indexOf('|');
			if (i >= 0) {
				nameNet = nameSectionToSelect.substring(i + 1);
				nameSectionToSelect = nameSectionToSelect.substring(0, i);

			}
			if (plcContainers != null) {
				java.util.Iterator it = plcContainers.iterator();
				while (it.hasNext()) {
					PlcProgramContainer plcContainer = (PlcProgramContainer) it
							.next();
					if (plcContainer.getName().equalsIgnoreCase(nameContainerToSelect)) {
						plcContainerToSelect = plcContainer;
						break;
					}
				}
			}
			// Containers and programs match by name ignoring case, and the first match wins. This
			// search differs from findPath, which compares task, section and name.
			if (plcContainerToSelect != null) {
				java.util.Iterator it = plcContainerToSelect.getPlcPrograms()
						.iterator();
				while (it.hasNext()) {
					PlcProgram plcProgram = (PlcProgram) it.next();
					if (plcProgram.getName().equalsIgnoreCase(nameSectionToSelect) ) {
						plcProgramToSelect = plcProgram;
						break;
					}
				}
			}

		} else {
			if (Logger.isWarnActive()) {
				Logger.warnToConsole(
					com.zentevo.services.plc.plcprograms.utils.PlcProgramsResources.getString(
							"com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel.selected_section_error")
						+ section);
			}
		}
		// When no program matches, the current viewer stays, and the scrolling and monitoring
		// restart below still apply to it.
		if (plcProgramToSelect != null) {
			this.setSelectedPlcProgram(plcProgramToSelect);

		}

		setVisible(true);
		pause(100);
		if( plcProgramToSelect != null && Logger.isInfoActive())
			Logger.infoToConsole( "Autoselect de la section " + plcProgramToSelect.getName() );
		if( plcProgramToSelect != null && nameNet != null && Logger.isInfoActive())
				Logger.infoToConsole( "Autoselect de l'objet " + nameNet );
		if (nameNet != null) {
			this.scrollToObject(nameNet);
		}

		// Restarts monitoring on the shown viewer: off, a 100 ms pause, on. Clearing the flag
		// makes PaintThread register the tree variables again on its next pass.
		PlcProgramViewer ppv = this.getPlcProgramViewer();
		if (ppv != null) {
			ppv.monitoring( false , host );
			pause( 100 );
			ppv.monitoring( true , host );		
			treeViewHasRegister = false;
		}    
		this.validate();
		this.repaint();


	}

	/**
	 * An InterruptedException is printed and not rethrown; since sleep clears the interrupt status
	 * when it throws, the interrupt is lost to the caller.
	 */
	private void pause(int iTime) {
		try {
			Thread.sleep(iTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Casts the model to PlcProgramTreeModel and gets its root. It returns null unless the root is
	 * a PlcFolderTreeNode and a matching DefaultMutableTreeNode is found. The result runs from the
	 * root to the first match found depth-first.
	 */
	private static TreePath findPath(JTree tree, PlcProgram plcProgram) {

		TreePath path = null;

		TreeNode root =
			(TreeNode) new TreePath(
				(DefaultMutableTreeNode) ((PlcProgramTreeModel) tree
					.getModel())
					.getRoot())
				.getLastPathComponent();
		TreeNode node = null;
		if (root instanceof PlcFolderTreeNode)
			node = _findNode((PlcFolderTreeNode) root, plcProgram);

		if ((node) != null && (node instanceof DefaultMutableTreeNode)) {
			DefaultMutableTreeNode nodeMutable = (DefaultMutableTreeNode) node;

			path = new TreePath(nodeMutable.getPath());

		}

		return path;
	}

	/**
	 * Compares task, then section, then name with compareTo; only all three equal gives true. For
	 * example, equal task and section with names "A" and "B" give false. A null argument gives
	 * false.
	 */
	private static boolean equals(PlcProgram a, PlcProgram b) {
		if (a == null || b == null)
			return false;
		int cmp = a.getTask().compareTo(b.getTask());
		if (cmp == 0) {
			cmp = a.getSection().compareTo(b.getSection());
			if (cmp == 0) {
				cmp = a.getName().compareTo(b.getName());
			}
		}
		if (cmp == 0)
			return true;
		else
			return false;
	}

	/**
	 * Preorder search in child-index order; the root itself is never tested. A matching node is
	 * returned without searching below it. A node that does not match, including a program node,
	 * is searched recursively.
	 */
	private static TreeNode _findNode(TreeNode root, PlcProgram plcProgram) {
		for (int iChild = 0; iChild < root.getChildCount(); iChild++) {
			TreeNode child = root.getChildAt(iChild);

			if ((child instanceof PlcProgramTreeNode)
				&& (((PlcProgramTreeNode) child).getPlcProgram() != null)
				&& equals(((PlcProgramTreeNode) child).getPlcProgram(), plcProgram)) {
				return child;
			} else {
				TreeNode foundChild = _findNode(child, plcProgram);
				if (foundChild != null) {
					return foundChild;
				}
			}
		}
		return null;
	}

	/**
	 * checkAll and uncheckAll act on the manager of the visible tab; any tab but the logical one
	 * counts as functional.
	 */
	public void uncheckAll() {
		if (tabbedPane.getSelectedComponent() == jScrollPaneLogicalTreeView) {
			if (selectionMgrLogical != null)
				selectionMgrLogical.uncheckAll();
		} else {
			if (selectionMgrFunctional != null)
				selectionMgrFunctional.uncheckAll();
		}
	}

	public void checkAll() {
		if (tabbedPane.getSelectedComponent() == jScrollPaneLogicalTreeView) {
			if (selectionMgrLogical != null)
				selectionMgrLogical.checkAll();
		} else {
			if (selectionMgrFunctional != null)
				selectionMgrFunctional.checkAll();
		}
	}

	/**
	 * The path goes to the manager of the visible tab, not necessarily the tree the path came
	 * from.
	 */
	public void toggleCheckPath(TreePath path) {
		if (tabbedPane.getSelectedComponent() == jScrollPaneLogicalTreeView) {
			if (selectionMgrLogical != null)
				selectionMgrLogical.toggleCheckPath(path);
		} else {
			functionalToggleCheckPath(path);
		}
	}
	public void functionalToggleCheckPath(TreePath path) {
		if (selectionMgrFunctional != null)
			selectionMgrFunctional.toggleCheckPath(path);
	}

	/**
	 * Keeps the model's programs that are not in the checked set and writes them back to the
	 * model's container, then rebuilds the trees. For example, programs A, B and C with B checked
	 * leave [A, C]. It needs the logical model to be a PlcProgramTreeModel.
	 */
	public void removeChecked() {
		Collection selectedPlcPrograms = this.getSelectedPlcPrograms();
		Collection plcPrograms = this.getPlcPrograms();
		Collection newPlcPrograms = new ArrayList();
		java.util.Iterator it = plcPrograms.iterator();
		while (it.hasNext()) {
			Object nodo = it.next();
			if (nodo instanceof PlcProgram) {
				if (!selectedPlcPrograms.contains(nodo)) {
					newPlcPrograms.add(nodo);
				}
			}
		}
		PlcProgramContainer plcProgramContainer = this.getPlcProgramContainer();
		plcProgramContainer.setPlcPrograms(newPlcPrograms);
		this.setPlcProgramsAndVariables(plcProgramContainer);
	}

	private PlcProgramTreeModel _getTreeModel() {

		if (jTreeLogicalView.getModel() instanceof PlcProgramTreeModel) {
			return (PlcProgramTreeModel) jTreeLogicalView.getModel();
		} else {
			return null;
		}
	}

	private Collection getPlcPrograms() {
		Collection result = null;
		PlcProgramTreeModel model = _getTreeModel();
		if (model != null) {
			result = model.getPlcPrograms();
		}
		return result;
	}

	public PlcProgramContainer getPlcProgramContainer() {
		PlcProgramTreeModel model = _getTreeModel();
		if (model != null) {
			return model.getPlcProgramContainer();
		} else {
			return null;
		}
	}

	/**
	 * Without a logical check manager, returns every program of the model, or null. Otherwise it
	 * gathers the checked program nodes of both trees. A TreeMap keyed by program drops
	 * duplicates, so a program checked in both trees appears once. Both the map and the final sort
	 * rely on PlcProgram's natural ordering.
	 */
	public Collection getSelectedPlcPrograms() {
		if (selectionMgrLogical == null) {
			return getPlcPrograms();
		} else {
			Collection result = new ArrayList();
			java.util.TreeMap map = new java.util.TreeMap();
			java.util.Iterator it =
				this._getSelectedPlcProgramTreeNode().iterator();
			while (it.hasNext()) {
				Object nodo = it.next();
				if (nodo instanceof PlcProgramTreeNode) {
					PlcProgram plcProgram =
						((PlcProgramTreeNode) nodo).getPlcProgram();
					if (plcProgram != null
						&& map.get(plcProgram) == null) {
						result.add(plcProgram);
						map.put(plcProgram, plcProgram);
					}
				}
			}

			map.clear();
			map = null;
			java.util.Collections.sort((List) result);
			return result;
		}
	}

	/**
	 * Combines the checked paths of the logical tree, then the functional one. It assumes the
	 * functional manager exists whenever the logical one does.
	 */
	private Collection _getSelectedPlcProgramTreeNode() {
		if (selectionMgrLogical == null) {
			return getPlcPrograms();
		} else {
			Collection result = _getPlcProgramTreeNode(
					selectionMgrLogical.getSelectionModel().getSelectionPaths());
			result.addAll(_getPlcProgramTreeNode(
							selectionMgrFunctional.getSelectionModel().getSelectionPaths()));

			return result;
		}
	}

	/**
	 * A null paths array yields an empty collection; the Stack serves only as a list.
	 */
	private Collection _getPlcProgramTreeNode(TreePath[] paths) {
		java.util.Stack programNodes = new java.util.Stack();
		for (int iPath = 0; paths != null && iPath < paths.length; iPath++) {
			TreePath path = paths[iPath];
			Object object = path.getLastPathComponent();
			_pushPlcProgramTreeNode(object, programNodes);
		}
		return programNodes;
	}

	/**
	 * A checked program node is added as is. A checked folder adds its program children and
	 * recurses into the other children, so a folder with two programs and a subfolder holding one
	 * adds three nodes. Any other node type adds nothing.
	 */
	private void _pushPlcProgramTreeNode(Object nodo, java.util.Stack programNodes) {
		if (nodo instanceof PlcProgramTreeNode){
			programNodes.push(nodo);
		}
		else if (nodo instanceof PlcFolderTreeNode) {
			PlcFolderTreeNode folderNode = (PlcFolderTreeNode) nodo;
			java.util.Enumeration enumChild = folderNode.children();
			while (enumChild.hasMoreElements()) {
				Object obj = enumChild.nextElement();
				if (obj instanceof PlcProgramTreeNode){
					programNodes.push(obj);
				}
				else {
					_pushPlcProgramTreeNode(obj, programNodes);
				}
			}
		}
	}

	/**
	 * Starts the PaintThread once when a host is set. When the new lead path is a different object
	 * from the old, it shows the program of the last node, or null for a folder, which leaves the
	 * logo. Monitoring of the old viewer is stopped only when there was an old selection.
	 */
	public void valueChanged(TreeSelectionEvent tse) {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.repaint();
		try {
			Component viewer = getCurrentViewer();
			TreePath old = tse.getOldLeadSelectionPath();
			if (host != null) {
				if (paintThread == null) {
					paintThread = new PaintThread(this);
					paintThread.start();
				}
			}

			TreePath current = tse.getNewLeadSelectionPath();

			if (current != null) {
				// This compares references, so a new path object to the same node still counts as
				// a change.
				if (current != old) {
					Object nodo = current.getLastPathComponent();
					PlcProgram plcProgram = null;
					if (nodo instanceof PlcProgramTreeNode) {
						plcProgram =
							((PlcProgramTreeNode) nodo).getPlcProgram();
					}
					programChanged(plcProgram, old != null);

					treeViewHasRegister = false;
				}
			}
		} finally {
			this.setCursor(Cursor.getDefaultCursor());

		}
	}

	/**
	 * Order matters: stop monitoring on the old viewer, unwrapping a scroll pane; clear the
	 * current viewer and the factory; build the new viewer with the previous program; show it;
	 * then start monitoring. A null program shows the logo. The cursor is restored even if the
	 * factory throws.
	 */
	public void programChanged(PlcProgram plcProgram, boolean stopMonitoring) {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.repaint();
		try {
			Component viewer = getCurrentViewer();
			if (host != null) {
				if (paintThread == null) {
					paintThread = new PaintThread(this);
					paintThread.start();
				}
			}

			// Stops the viewer found inside a JScrollPane when the viewer is wrapped in one.
			if (stopMonitoring) {
				if (viewer instanceof JScrollPane)
					viewer = ((JScrollPane) viewer).getViewport().getView();
				if (viewer instanceof MonitoringViewerInterface) {
					((MonitoringViewerInterface) viewer).monitoring(false, host);
				}
			}
			setCurrentViewer(null);
			JComponent newViewer = null;
			PlcProgramViewerFactory.cleanViewer();
			if (plcProgram != null) {
				newViewer =
					PlcProgramViewerFactory.getViewer(
						plcProgram.getPlcProgramContainer().getSignature(),
						plcProgram.getPlcProgramContainer().getPlcPrefix(),
						plcProgram,
						previousPlcProgram,
						host, showVariables, this);
				previousPlcProgram = plcProgram;

			}
			setCurrentViewer(newViewer);
			setRightpanel(newViewer);
			this.repaint();
			// A final copy is needed for the anonymous Runnable.
			final PlcProgram monitoredProgram = plcProgram;
			// invokeLater runs after the events already queued, so monitoring starts once the new
			// viewer has been laid out.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					PlcProgramViewerFactory.monitorViewer(
							true,
									monitoredProgram,
									host,showVariables);								
				}
			});


		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * currentViewer is written on the event thread and read by PaintThread, so both accessors lock
	 * mutex.
	 */
	private void setCurrentViewer(Component viewer) {
		synchronized (mutex) {
			currentViewer = viewer;

		}
	}

	private Component getCurrentViewer() {
		synchronized (mutex) {
			return currentViewer;

		}
	}

	/**
	 * Called by PaintThread every pass. It repaints the viewer and, once after each selection
	 * change, registers the tree variables; nothing happens without a viewer. The nested
	 * getCurrentViewer call re-enters the same monitor, which Java allows.
	 */
	private void repaintCurrentViewer() {
		synchronized (mutex) {
			Component viewer = this.getCurrentViewer();
			if (viewer != null) {
				viewer.repaint();
				if (!treeViewHasRegister)
					registerTreeVariables();
			}
		}
	}

	/**
	 * Places the console divider 100 pixels above the bottom, with the height raised to at least
	 * 150. A height of 120 gives 50; a height of 800 gives 700.
	 */
	public void initConsoleSize() {
		if (showConsole && jSplitPaneConsole != null) {
			int h = getHeight();
			if (h <= 150)
				h = 150;
			jSplitPaneConsole.setDividerLocation(h - 100);
			if (console != null) {
				console.scrollToLastLine();
				console.validate();
			}
		}
	}
	/**
	 * Moves the divider one pixel and back, which forces both sides to lay out again while ending
	 * at the same position.
	 */
	public void refresh() {
		if (jSplitPane != null) {
			int diviserPos = jSplitPane.getDividerLocation();

			jSplitPane.setDividerLocation(diviserPos + 1);
			jSplitPane.setDividerLocation(diviserPos);
		}

	}
	/**
	 * In tree mode, replaces the right component with the viewer, or the logo when it is null,
	 * keeping the divider position. In other modes the viewer goes above the console or into the
	 * center.
	 */
	private void setRightpanel(Component viewer) {
		if (showTreeView) {
			int pos = jSplitPane.getDividerLocation();
			if (jSplitPane.getRightComponent() != null) {
				jSplitPane.remove(jSplitPane.getRightComponent());
			}

			if (viewer != null) {
				jSplitPane.setRightComponent(viewer);

			} else {
				jSplitPane.setRightComponent(jPanelLogo);
			}

			// Moving the divider 10 pixels and back, with a validate after each move, forces the
			// new right component to lay out at the kept position.
			jSplitPane.setDividerLocation(pos - 10);

			jSplitPane.validate();
			jSplitPane.repaint();
			jSplitPane.setDividerLocation(pos);
			jSplitPane.validate();
			jSplitPane.repaint();

		} else {
			// A null viewer leaves the console's top component unchanged.
			if (showConsole) {
				if (viewer != null)
					jSplitPaneConsole.setTopComponent(viewer);
				this.add(jSplitPaneConsole, BorderLayout.CENTER);
			} else if (viewer != null) {
				this.remove(jPanelLogo);
				this.add(viewer, BorderLayout.CENTER);
			}

		}
		repaint();
	}

	/**
	 * Always installs checkable trees.
	 */
	public void setTreeViews(JTree jTreeLogicalView, JTree jTreeFunctionnalView) {
		this.setTreeView(jTreeLogicalView, jTreeFunctionnalView, true);
	}

	/**
	 * Synchronized on the panel; forwards each value change to the program listeners collected by
	 * firstRegisterTreeVariables.
	 */
	public synchronized void monitoredVariableChanged(
		String variable,
		String value) {

		plcProgramListeners.fireListeners(variable, value);

	}

	/**
	 * After stop, the paintThread field still holds the stopped thread, and valueChanged and
	 * programChanged start a thread only while the field is null.
	 */
	public void stop() {
		if (host != null) MonitorListenerManager.unRegister(host);
		if (paintThread != null) paintThread.interrupt();
	}

	/**
	 * Guarded by mutex, because PaintThread reads it.
	 */
	private Component currentViewer = null;
	/**
	 * Lock shared by setCurrentViewer, getCurrentViewer and repaintCurrentViewer.
	 */
	private Object mutex = new Object();
	PaintThread paintThread = null;
	String host = null;
	/**
	 * Volatile because the event thread clears it and PaintThread reads and sets it.
	 */
	volatile boolean treeViewHasRegister = false;

	/**
	 * Periodically repaints the current viewer and both trees while monitoring.
	 */
	private static class PaintThread extends Thread {

		/**
		 * The panel whose viewer and trees are repainted; the thread reads its fields directly.
		 */
		final PlcProgramPanel owner;

		PaintThread(PlcProgramPanel plcProgramPanel) {
			owner = plcProgramPanel;
		}

		/**
		 * Loops until interrupted, every 250 ms. Repaint requests from this thread are queued by
		 * Swing, but registerTreeVariables runs on this thread.
		 */
		public void run() {
			while (!isInterrupted()) {
				 
				// Locks the thread object stored in owner.paintThread and holds that lock while
				// sleeping.
				synchronized (owner.paintThread) {
					owner.repaintCurrentViewer();
					owner.jTreeLogicalView.repaint();
					owner.jTreeFunctionnalView.repaint();
					// sleep clears the interrupt status when it throws, so interrupt() sets it
					// again for the loop test.
					try {				
						PaintThread.sleep(250);
					} catch (InterruptedException ie) {
						interrupt(); // stop() ends the thread
					}
				}				
			}
		}
	};

	public void ResetToResynchronize() {
	}

	int oneTour = 0;
	long t1 = 0;
	String firstAdress = null;

	/**
	 * Selects row 0 and then the old selection again, firing two selection events. The previous
	 * program's viewer is rebuilt and tree registration is re-armed. A null old selection ends
	 * with the selection cleared.
	 */
	public void needToResynchronize() {

		TreePath select = jTreeLogicalView.getSelectionPath();
		TreePath path = jTreeLogicalView.getPathForRow(0);
		jTreeLogicalView.setSelectionPath(path);
		jTreeLogicalView.setSelectionPath(select);

	}

	/**
	 * Replaced by firstRegisterTreeVariables whenever trees are installed with a host set.
	 */
	MonitorListenerCollection plcProgramListeners =
		new MonitorListenerCollection();

	/**
	 * Unwraps a JScrollPane; returns null when no viewer is shown or it is not a PlcProgramViewer.
	 */
	private PlcProgramViewer getPlcProgramViewer() {
		Component viewer = getCurrentViewer();
		if (viewer == null)
			return null;
		PlcProgramViewer componentViewer = null;
		if (viewer instanceof JScrollPane)
			viewer = ((JScrollPane) viewer).getViewport().getView();
		if (viewer instanceof PlcProgramViewer)
			componentViewer = (PlcProgramViewer) viewer;
		return componentViewer;
	}
	/**
	 * Selects and repaints the named object, then scrolls both the viewer and its scroll pane to a
	 * rectangle offset from the object. The offset is the viewport size divided by 1.5, plus the
	 * object size divided by 1, or by 10 for SFC cells. An unknown name only logs a warning.
	 */
	public void scrollToObject(String nameNet) {
		Component viewer = getCurrentViewer();
		if (viewer == null)
			return;
		JScrollPane jscrollpane = null;
		if (viewer instanceof JScrollPane) {
			jscrollpane = (JScrollPane) viewer;
			viewer = jscrollpane.getViewport().getView();
		}
		if (viewer instanceof PlcProgramViewer) {
			PlcProgramViewer plcProgramViewer = (PlcProgramViewer) viewer;
			CellView gobject = plcProgramViewer.getGraphicalObject(nameNet);
			if (gobject != null) {

				Point2D pos = gobject.getAbsoluteLocation();
				Dimension viewerSize = viewer.getSize();
				gobject.setSelected( true );
				gobject.repaint();

				Dimension viewportSize = jscrollpane != null ? jscrollpane.getViewport().getSize() : viewerSize;


				// For an object at (100, 200), 40x20, in a 600x300 viewport, the rectangle starts
				// at (540, 420); for an SFC cell it starts at (504, 402).
				int divide = 1;
				if( gobject.getCell().isSFC() )
					divide = 10;
				
				// Without a scroll pane, the viewer's own size stands in for the viewport size.
				Rectangle rect =
					new Rectangle(
						(int) pos.getX() +(int)(viewportSize.getWidth() / 1.5) + gobject.getWidth() / divide,
						(int) pos.getY() +(int)(viewportSize.getHeight() / 1.5) + gobject.getHeight() / divide,
						gobject.getWidth() ,
						gobject.getHeight() );
				plcProgramViewer.scrollRectToVisible(rect);
				if( jscrollpane != null )
					jscrollpane.scrollRectToVisible(rect);

			} else {
				if (Logger.isWarnActive())
					Logger.warnToConsole(
						"Do not found the graphical object "
							+ nameNet);
			}

		}

	}
}
