package com.zentevo.services.plc.plcprograms;

import com.zentevo.services.plc.plcprograms.constants.Constants;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes the cells and links of a CellModel from the elements of a source.
 */
public class CellFactory
{
	public static Cell newCell(CellModel model, double col, double row, String name, Node node)
	{
		return new Cell(model, col, row, name, node);
	}

	/**
	 * A link from the source end name to the destination end, each "object.pin" (FBD: from pin to
	 * pin, leaving horizontally) or an object's name (SFC: a step name or an object's tag; from
	 * centre to centre, leaving vertically); null when an end is not in the model.
	 */
	public static Link newLink(CellModel model, String name, String destination)
	{
		Cell src = find(model, name);
		Cell dst = find(model, destination);
		if (src == null || dst == null) return null;
		boolean sfc = model.getCodeMode() == Constants.CODE_MODE_SFC;
		Point2D s = sfc ? new Point2D.Double(src.getCol() + 0.5, src.getRow() + 0.5) : pin(src, name);
		Point2D d = sfc ? new Point2D.Double(dst.getCol() + 0.5, dst.getRow() + 0.5) : pin(dst, destination);
		if (s == null || d == null) return null;
		String variable = null;
		if (!sfc) {
			Element srcPin = pinElement(src, name.substring(name.lastIndexOf('.') + 1));
			String effective = srcPin != null ? srcPin.getAttribute(Constants.FBBLOCK_EFFECTIVE_PARAMETER_ATT) : "";
			variable = effective.length() > 0 ? effective : name;
		}
		Link link = new Link(name, src, variable);
		link.addPoint(s.getX(), s.getY());
		if (sfc) {
			double my = (s.getY() + d.getY()) / 2;
			link.addPoint(s.getX(), my);
			link.addPoint(d.getX(), my);
		} else {
			double mx = (s.getX() + d.getX()) / 2;
			link.addPoint(mx, s.getY());
			link.addPoint(mx, d.getY());
		}
		link.addPoint(d.getX(), d.getY());
		return link;
	}

	private static Point2D pin(Cell c, String end)
	{
		return c.getPinPoint(end.substring(end.lastIndexOf('.') + 1));
	}

	private static Element pinElement(Cell c, String pin)
	{
		for (Iterator i = c.getPins(false).iterator(); i.hasNext();) {
			Element e = (Element) i.next();
			if (pin.equalsIgnoreCase(e.getAttribute(Constants.FBBLOCK_FORMAL_PARAMETER_ATT))) return e;
		}
		return null;
	}

	private static Cell find(CellModel model, String end)
	{
		Collection all = new ArrayList(model.getAll());
		all.addAll(model.getBranchAndJoins());
		for (Iterator i = all.iterator(); i.hasNext();) {
			Cell c = (Cell) i.next();
			String instance = c.getInstanceName();
			if (end.equals(c.getName()) || (instance != null
					&& (end.equalsIgnoreCase(instance) || end.toLowerCase().startsWith(instance.toLowerCase() + ".")))) {
				return c;
			}
		}
		return null;
	}
}
