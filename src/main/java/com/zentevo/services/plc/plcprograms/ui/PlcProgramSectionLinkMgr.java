package com.zentevo.services.plc.plcprograms.ui;

import com.zentevo.services.plc.plcprograms.Cell;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramGraphicalViewer;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A click on a cell that goes to another section (a call, a transition's or an action's section)
 * selects that section in the panel; the hand cursor shows over such cells.
 */
public class PlcProgramSectionLinkMgr extends MouseAdapter
{
	private final PlcProgramGraphicalViewer viewer;

	public PlcProgramSectionLinkMgr(PlcProgramGraphicalViewer viewer)
	{
		this.viewer = viewer;
	}

	private Cell linkedCell(MouseEvent e)
	{
		CellView view = viewer.getGraphicalObject(e.getPoint());
		Cell cell = view != null ? view.getCell() : null;
		return cell != null && cell.getSectionLink() != null ? cell : null;
	}

	public void mouseMoved(MouseEvent e)
	{
		viewer.setCursor(Cursor.getPredefinedCursor(linkedCell(e) != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	public void mouseClicked(MouseEvent e)
	{
		Cell cell = linkedCell(e);
		PlcProgramPanel panel = PlcProgramPanel.getInstance();
		if (cell != null && panel != null) {
			panel.setSelectedSection(cell.getSectionLink() + "@" + cell.getModel().getPlcProgram().getPlcProgramContainer().getName());
		}
	}
}
