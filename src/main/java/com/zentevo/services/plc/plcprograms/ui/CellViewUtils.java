package com.zentevo.services.plc.plcprograms.ui;

import com.zentevo.services.plc.plcprograms.constants.Constants;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Drawing helpers of the cell views and the viewer (pixel coordinates).
 */
public class CellViewUtils
{
	public static void drawLine(double x1, double y1, double x2, double y2, Graphics g)
	{
		g.drawLine((int) Math.round(x1), (int) Math.round(y1), (int) Math.round(x2), (int) Math.round(y2));
	}

	/**
	 * Fills the rectangle with the colour, then outlines it in the current colour.
	 */
	public static void paintRect(double x, double y, double w, double h, Color fill, Graphics g)
	{
		Color c = g.getColor();
		g.setColor(fill);
		g.fillRect((int) x, (int) y, (int) w, (int) h);
		g.setColor(c);
		g.drawRect((int) x, (int) y, (int) w, (int) h);
	}

	/**
	 * The font size for a cell of that pixel height in a drawing of that code mode.
	 */
	public static int getFontSize(int height, int codeMode)
	{
		int size = codeMode == Constants.CODE_MODE_SFC ? height / 6 : height / 2;
		return Math.max(8, Math.min(12, size));
	}

	/**
	 * The string cut (with "..") to fit w pixels at that font size.
	 */
	public static String trunckString(String s, int fontSize, int w, Graphics g)
	{
		FontMetrics fm = g.getFontMetrics(new Font("SansSerif", Font.PLAIN, fontSize));
		if (s == null || fm.stringWidth(s) <= w) return s;
		String res = s;
		while (res.length() > 0 && fm.stringWidth(res + "..") > w) res = res.substring(0, res.length() - 1);
		return res + "..";
	}

	/**
	 * Draws s centred between x1 and x2, its middle at y.
	 */
	public static void paintStringCentered(int x1, int x2, int y, int fontSize, String s, Graphics g)
	{
		if (s == null) return;
		g.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
		FontMetrics fm = g.getFontMetrics();
		g.drawString(s, x1 + (x2 - x1 - fm.stringWidth(s)) / 2, y + fm.getAscent() / 2 - 1);
	}

	/**
	 * Draws s from x (or ending at x when right), its middle at y.
	 */
	public static void paintString(double x, double y, int fontSize, String s, boolean right, Graphics g)
	{
		if (s == null) return;
		g.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
		FontMetrics fm = g.getFontMetrics();
		g.drawString(s, (int) x - (right ? fm.stringWidth(s) : 0), (int) y + fm.getAscent() / 2 - 1);
	}
}
