/*
 * Draws a link as a polyline through its link points, in two passes so horizontal and vertical
 * segments can be painted separately, each in the colour that CellView's prePaint picks for the
 * link.
 */
package com.zentevo.services.plc.plcprograms.ui;

import com.zentevo.services.plc.plcprograms.Link;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.util.Iterator;

/**
 * The view of a link: paint draws its horizontal segments, paintVertical its vertical ones.
 */
@SuppressWarnings("serial")
public class CellLinkFBView extends CellView
{
	public void paint(Graphics g)
	{
		paintSegments(false, g);
	}

	public void paintVertical(Graphics g)
	{
		paintSegments(true, g);
	}

	private void paintSegments(boolean vertical, Graphics g)
	{
		if (link == null) return;
		prePaint(g);
		Point2D prev = null;
		for (Iterator i = link.getLinkPoints().iterator(); i.hasNext();) {
			Point2D p = getAbsoluteLocation(((Link.LinkPoint) i.next()).p);
			// Two points with equal X make a vertical segment; any other pair, including a slanted
			// one, is drawn in the horizontal pass.
			if (prev != null && (prev.getX() == p.getX()) == vertical) {
				CellViewUtils.drawLine(prev.getX(), prev.getY(), p.getX(), p.getY(), g);
			}
			prev = p;
		}
		postPaint(g);
	}
}
