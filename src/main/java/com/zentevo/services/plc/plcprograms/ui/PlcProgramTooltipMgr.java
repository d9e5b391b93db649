/*
 * Keeps the text and position of one tooltip for a viewer. Each mouse move asks the viewer for the
 * cell view under the pointer and its tooltip text, keeps the pointer position only when there is
 * text, and asks for a repaint. The viewer then calls paintTooTip while it paints. Leaving the
 * component clears both fields, while clearTextPositions keeps the text but hides the box until
 * the next move.
 */
package com.zentevo.services.plc.plcprograms.ui;

import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramGraphicalViewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The tooltip of a drawing: the variable of the cell under the mouse, painted by the viewer.
 */
public class PlcProgramTooltipMgr extends MouseAdapter
{
	private final PlcProgramGraphicalViewer viewer;
	private String text = null;
	private Point position = null;

	public PlcProgramTooltipMgr(PlcProgramGraphicalViewer viewer)
	{
		this.viewer = viewer;
	}

	public void mouseMoved(MouseEvent e)
	{
		CellView view = viewer.getGraphicalObject(e.getPoint());
		text = view != null ? view.getTooltipText() : null;
		// With no text the position is null as well, so paintTooTip draws nothing.
		position = text != null ? e.getPoint() : null;
		viewer.repaint();
	}

	public void mouseExited(MouseEvent e)
	{
		clearAllTooltips();
		viewer.repaint();
	}

	public String getText()
	{
		return text;
	}

	public void clearAllTooltips()
	{
		text = null;
		position = null;
	}

	public void clearTextPositions()
	{
		position = null;
	}

	public void paintTooTip(Graphics g)
	{
		if (text == null || position == null) return;
		g.setFont(new Font("SansSerif", Font.PLAIN, 11));
		FontMetrics fm = g.getFontMetrics();
		// The box sits 12 pixels right of and below the pointer and is padded by 4 pixels. For
		// example, a pointer at (100, 50) and text 60 pixels wide give a box at (112, 62) that is
		// 68 pixels wide.
		int x = position.x + 12, y = position.y + 12, w = fm.stringWidth(text) + 8, h = fm.getHeight() + 4;
		// paintRect outlines in the current colour, so the border takes the caller's colour, which
		// is restored after the black text.
		Color c = g.getColor();
		CellViewUtils.paintRect(x, y, w, h, new Color(255, 255, 225), g);
		g.setColor(Color.BLACK);
		g.drawString(text, x + 4, y + 2 + fm.getAscent());
		g.setColor(c);
	}
}
