/*
 * Holds an ordered list of grid points that draw the link, plus the variable whose live value it
 * shows, read through the source cell. The first point is the source end and the last point is the
 * destination end.
 */
package com.zentevo.services.plc.plcprograms;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A link of an FBD or SFC drawing: a line through grid points from a source to a destination,
 * showing the value of the source's variable.
 */
public class Link
{
	public static class LinkPoint
	{
		public Point2D p;

		public LinkPoint(Point2D p)
		{
			this.p = p;
		}
	}

	private final String name;
	private final String variableName;
	private final Cell source;
	private final List points = new ArrayList();

	public Link(String name, Cell source, String variableName)
	{
		this.name = name;
		this.source = source;
		this.variableName = variableName;
	}

	public void addPoint(double x, double y)
	{
		// Skips a point equal to the last one, e.g. an FBD link on one row whose two bends
		// coincide.
		Point2D last = points.isEmpty() ? null : ((LinkPoint) points.get(points.size() - 1)).p;
		if (last == null || last.getX() != x || last.getY() != y) points.add(new LinkPoint(new Point2D.Double(x, y)));
	}

	public Collection getLinkPoints() { return points; }
	/**
	 * Both ends need at least one point, else get throws.
	 */
	public Point2D getSourcePoint() { return ((LinkPoint) points.get(0)).p; }
	public Point2D getDestinationPoint() { return ((LinkPoint) points.get(points.size() - 1)).p; }
	public String getName() { return name; }
	public String getVariableName() { return variableName; }

	public double getMaxCol()
	{
		double max = 0;
		// Starting at 0 gives 0 for no points or only negative columns.
		for (int i = 0; i < points.size(); i++) max = Math.max(max, ((LinkPoint) points.get(i)).p.getX());
		return max;
	}

	public Collection getUsedVariableNames()
	{
		Collection res = new ArrayList();
		if (variableName != null) res.add(variableName);
		return res;
	}

	public String getRTValue()
	{
		// With no variable, as for SFC links, there is no value.
		return variableName != null ? source.getRTValue(variableName) : null;
	}
}
