package com.zentevo.services.plc.plcprograms.ui;

import com.zentevo.services.plc.plcprograms.Cell;
import com.zentevo.services.plc.plcprograms.Link;
import com.zentevo.services.plc.plcprograms.constants.CellConstants;

import java.util.Map;

/**
 * Hands out the view of a cell (an LL984 equation block has its own) or of a link.
 */
public class CellViewFactory
{
	public static CellView newCellView(Cell cell, Map functionBlocks)
	{
		CellView view = CellConstants.LL984_EQUATIONNETWORKBLOCK.equals(cell.getName()) ? new CellEquationNetworkBlockView() : new CellView();
		view.setCell(cell);
		return view;
	}

	public static CellView newCellView(Link link)
	{
		CellView view = new CellLinkFBView();
		view.setLink(link);
		return view;
	}
}
