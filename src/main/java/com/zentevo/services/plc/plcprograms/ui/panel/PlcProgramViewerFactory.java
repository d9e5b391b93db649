/*
 * Builds one shared scroll pane that shows a PLC program either as script text or as a graphical
 * diagram, and switches live value monitoring on or off for whichever viewer is current. getViewer
 * first stops monitoring on the previous viewer and empties the pane. It then picks a script
 * viewer or a graphical viewer by program kind and records it in currentViewer. The pane, both
 * viewers, the variables dialog and currentViewer are static and reused, so one program is shown
 * at a time. Monitoring is started afterwards through monitorViewer, which acts on whatever viewer
 * getViewer last recorded.
 */
package com.zentevo.services.plc.plcprograms.ui.panel;

import com.zentevo.services.plc.plcprograms.CellModel;
import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.parser.ChartSourceParser;
import com.zentevo.services.plc.plcprograms.parser.FBDSourceParser;
import com.zentevo.services.plc.plcprograms.parser.LDSourceParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

public class PlcProgramViewerFactory
{
	/**
	 * Returned by every getViewer call; its viewport content and scrollbar policies are replaced
	 * on each call rather than building a new pane.
	 */
	private static JScrollPane						scroll = new JScrollPane();
	private static PlcProgramGraphicalViewer 	graphicalViewer = null;
	private static PlcProgramScriptViewer 		scriptViewer 	= null;
	/**
	 * Null between clearing the pane and choosing a new viewer; monitorViewer and the scroll
	 * listener skip all viewer work while it is null.
	 */
	private static MonitoringViewerInterface 	currentViewer 	= null;
	
	private static JDialog varDlg 				= null;
	private static VariablesViewer   varViewer 	= null;
	
	public synchronized static void cleanViewer()
	{
		if (scriptViewer!=null) scriptViewer.setText(null);			    
	}
	
	/**
	 * The pane is static, so without this flag every getViewer call would add another listener to
	 * both scrollbars.
	 */
	static boolean isPanelRegisteredToScroll = false;
	
	public synchronized static JComponent getViewer(String mainSource,String subSource,PlcProgram program,PlcProgram monitoredProgram,String host,boolean showVariables,final PlcProgramPanel panel)
	{
		// Stops monitoring on the viewer about to be replaced; with a null monitoredProgram or
		// host it only hides the dialog and detaches the listener.
		monitorViewer(false, monitoredProgram, host,false);
		currentViewer = null;
		scroll.setViewportView(null);
		
		if (!isPanelRegisteredToScroll)
		{
			// restart monitoring once scrolling has ended
			AdjustmentListener listener = new AdjustmentListener()
			{	
				// Set while the user drags a scrollbar, so value changes that arrive already
				// settled, such as programmatic scrolls, never restart monitoring.
				public boolean hasBeenAdjusted = false;
				
				public void adjustmentValueChanged(AdjustmentEvent e)
				{
					if(!e.getValueIsAdjusting())
					{
						if (hasBeenAdjusted)
						{
							if (currentViewer!=null && currentViewer.isMonitorable())
							{
								// The listener is created once, so host here is the one passed to
								// the first getViewer call. The flag is cleared only when a
								// monitorable viewer exists; otherwise the next settled event
								// tries again.
								currentViewer.monitoring(false, host);
								currentViewer.monitoring(true, host);
								PlcProgramPanel.getInstance().treeViewHasRegister = false; // the trees' conditions again
								hasBeenAdjusted = false;
							}
						}
					}
					else
					{
						hasBeenAdjusted = true;
					}
				}			
			};
			
			scroll.getHorizontalScrollBar().addAdjustmentListener(listener);
			scroll.getVerticalScrollBar().addAdjustmentListener(listener);
			isPanelRegisteredToScroll = true;
		}
		
		JComponent component = null;
		
		// IL and ST get the script viewer with the host; FBD, LD and SFC go to the graphical
		// viewer; any other kind gets the script viewer with a null host, which turns its
		// monitoring off.
		if (program.isIL() || program.isST()) {
			component = getScriptViewer(program,host,panel);
		}
		else if  (program.isFBD() || program.isLD() || program.isSFC()) {
			component =  getGraphicalViewer(mainSource, subSource,program,host,panel);
		} else {
			component =  getScriptViewer(program,null,panel);
		}
				
		if (component != null) {
			scroll.getViewport().add(component);
			// Resets to the top-left corner so a newly shown program does not open at the previous
			// program's scroll position.
			scroll.getViewport().setViewPosition(new Point(0, 0));
		}
		
		scroll.setBackground(Color.WHITE);
		return scroll;
	}
	
	/**
	 * A program whose container is not on the local host is logged and forced to stop rather than
	 * start. With showVariables, the dialog is created once, refilled with this program's
	 * variables and attached as the monitor listener only when starting.
	 */
	public static void monitorViewer(boolean startMonitoring,PlcProgram program,String host,boolean showVariables)
	{
		if (varDlg!=null) varDlg.setVisible(false);
		
		if (currentViewer!=null)
		{
			currentViewer.setMonitorListener(null);
		}
		
		if (program == null || host == null)
		{
			return;
		}
		
		if (startMonitoring && !(program.getPlcProgramContainer().isLocalHost()))
		{
			if (Logger.isWarnActive())
			{
				Logger.warnToConsole(
					"Unable to monitor program because is not on the plc "
					+ program.getPlcProgramContainer().getPlcPrefix() + " is not the localhost but "
					+ program.getPlcProgramContainer().getDeviceAddress());
			}
			
			startMonitoring = false;
		}
		
		if (currentViewer != null)
		{
			Dimension size = ((JComponent)currentViewer).getSize();
			
			if (showVariables)
			{
				if (varDlg == null)
				{
					varDlg = new JDialog();
					varDlg.getContentPane().setLayout(new BorderLayout());
					// The size is taken only when the dialog is first created; later calls keep
					// that size even if the viewer has been resized.
					varDlg.setSize(size);
					varViewer = new VariablesViewer();
				}
				
				if (startMonitoring)
				{
					currentViewer.setMonitorListener(varViewer);
				}
				
				varDlg.getContentPane().removeAll();
				varViewer.setPlcProgram(program);
				varDlg.getContentPane().add(varViewer,BorderLayout.CENTER);
				varDlg.setVisible(true);
			}
			// Started once the dialog listens with its model: the PLC sends a value once, then its changes.
			currentViewer.monitoring(startMonitoring,host);
		}
		
	}
	
	/**
	 * Created lazily, so the host and panel from the first call reach the constructor and later
	 * ones do not. Monitoring is enabled only for a non-null host on a local-host container.
	 */
	private static PlcProgramScriptViewer getScriptViewer(PlcProgram program,String host,PlcProgramPanel panel) {
		
		if (scriptViewer == null) 
			scriptViewer = new PlcProgramScriptViewer(host,panel);
		
		int hscrollbarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
		int vscrollbarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
				
		scroll.setHorizontalScrollBarPolicy (hscrollbarPolicy);
		scroll.setVerticalScrollBarPolicy (vscrollbarPolicy);			    
		 	
		
	    scriptViewer.setMonitored((host != null && program.getPlcProgramContainer().isLocalHost()));

	    scriptViewer.setText(program);
	    currentViewer = scriptViewer;
		return scriptViewer;
	}
	
	/**
	 * Language code 0 is LD, 1 is FBD and 2 covers everything else. It goes to both the parser and
	 * the viewer's init. If parsing returns null, the source falls back to the script viewer with
	 * a null host, so it is shown without monitoring.
	 */
	private static JComponent getGraphicalViewer(String mainSource,String subSource,PlcProgram program,String host,PlcProgramPanel panel) {
		
		int hscrollbarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
		int vscrollbarPolicy = JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
		int language = 0;
		CellModel cells = null;
		
		Map functionBlocks = program.getPlcProgramContainer().getFunctionBlocks();
		
		if (program.isLD()) {
			cells = LDSourceParser.parse(program,mainSource,subSource,functionBlocks,language);
			hscrollbarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
		}
		else if (program.isFBD()) {
			language = 1;
			cells = FBDSourceParser.parse(program,mainSource,subSource,functionBlocks,language);
			hscrollbarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
		}
		else {
			language = 2;
			cells = ChartSourceParser.parse(program,mainSource,subSource,functionBlocks,language);
			hscrollbarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
		}
		
		if (cells != null) {
			
			cells.addItems(program.getItems());
			scroll.setHorizontalScrollBarPolicy (hscrollbarPolicy);
			scroll.setVerticalScrollBarPolicy (vscrollbarPolicy);
			
			if (graphicalViewer == null)
				graphicalViewer = new PlcProgramGraphicalViewer(scroll);
			// The grid size comes from the model's highest column and row, truncated to int.
			graphicalViewer.init((int)cells.getMaxCol(),(int)cells.getMaxRow(),language);
			graphicalViewer.setAllCells(cells);
			
		    graphicalViewer.setMonitored((host != null && program.getPlcProgramContainer().isLocalHost()));
		    
		    currentViewer = graphicalViewer;
		    return graphicalViewer;
		} 
		
		return getScriptViewer(program,null,panel);
	}
}
