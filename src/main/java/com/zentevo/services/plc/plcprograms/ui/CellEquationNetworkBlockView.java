/*
 * Draws a network block cell that shows an equation: a line on the left, a white body, five
 * connector stubs on the right and the equation text centred in the body. init reads the enable
 * flag, instance name and type name from cell properties. paint computes every coordinate from the
 * view's absolute location and size, and writes the block's pixel size back into the cell. The two
 * expression checks both depend on the cell's "equation" property.
 */
package com.zentevo.services.plc.plcprograms.ui;

import com.zentevo.services.plc.plcprograms.FunctionBlockInstance;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;

public class CellEquationNetworkBlockView extends CellView
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Defaults to true; init only changes it when an "enEnO" property exists, and any value other
	 * than "true" (ignoring case) turns it off.
	 */
	private boolean				showEno				= true;
	private String				name				= null;
	private String				fbTypeName			= null;

	protected void init()
	{
		if (cell != null)
		{
			String enEnO = cell.getProperty("enEnO");
			if (enEnO != null)
			{
				showEno = "true".equalsIgnoreCase(enEnO);
			}
			name = cell.getProperty("instanceName");
			fbTypeName = cell.getProperty("typeName");
		}
	}

	public void paint(Graphics g)
	{
		if (cell == null)
		{
			return;
		}
		//Add 1 pixel for graphic border size
		final int graphicOffset = 1;
		prePaint(g);
		Point2D point2D = getAbsoluteLocation();
		double x1 = point2D.getX();
		double y1 = point2D.getY();
		// With a view height of 30 this gives a title height of 20; the text origin is inset by a
		// tenth of the width and 0.12 of the height.
		int hTitle = (int) (0.6666666666666666 * getHeight());
		double x1Text = (int) (x1 + (int) (0.1 * getWidth()));
		double y1Text = (int) (y1 + (int) (0.1 * getHeight() * 1.2));

		if (cell.hasLeftLink(cell.getCol(), cell.getRow()))

		{
			// When the cell has a left link, the left line starts a tenth of the width earlier, so
			// it reaches further towards the neighbouring cell.
			x1 = x1 - 0.1 * getWidth();
		}

		// The block spans nine cell widths and seven cell heights, less a tenth: a 40 by 30 view
		// gives w = 356 and h = 207.
		int w = (int) (getWidth() * 9 - 0.1 * getWidth());
		int h = (int) (getHeight() * 7 -0.1*getHeight());

		// Stores the pixel size in the cell model, so later reads of cell.getHeight see this value
		// rather than the view height.
		cell.setHeight(h);
		cell.setWidth(w);


		//Top Left

		double xLeft = x1;
		double yLeft = y1Text + hTitle - 0.1 * getHeight() - graphicOffset;

		CellViewUtils.drawLine(xLeft, yLeft, x1Text, yLeft, g);

		//Body
		CellViewUtils.paintRect(x1Text, y1Text, w - 0.2 * getHeight(), h, Color.WHITE, g);

		//Top Right

		double xRight = x1Text + w - 0.2 * getHeight(); // 0.2 Symbol+piplig + border white + border black first pipe
		double xvert = x1Text + w + 0.1 * getHeight() + 0.05 * getHeight(); // 0.1 Symbol width + white border + half pipe

		double yRight = y1Text + hTitle - 0.1* getHeight() - graphicOffset;
		// Each output stub sits one view height below the previous one, starting from the first
		// output's y.
		double yRightout = y1Text + getHeight() + hTitle- 0.1 * getHeight() - graphicOffset;

		double yRightoutout = y1Text + 2*getHeight() + hTitle- 0.1 * getHeight() - graphicOffset;
		double yRightms=y1Text + 3*getHeight() + hTitle- 0.1 * getHeight()-graphicOffset;
		double yRightmsq=y1Text + 4*getHeight() + hTitle- 0.1 * getHeight()-graphicOffset;

		//connectors outputs
		/*
		 *This is here ugly hard coded, in need of remake if there are size problems, generator, etc
		 */

		CellViewUtils.drawLine(xRight,yRight,xvert,yRight,g);
		CellViewUtils.drawLine(xRight,yRightout,xvert,yRightout,g);
		CellViewUtils.drawLine(xRight,yRightoutout,xvert,yRightoutout,g);

		CellViewUtils.drawLine(xRight,yRightms,xvert,yRightms,g);
		CellViewUtils.drawLine(xRight,yRightmsq,xvert,yRightmsq,g);
		
		///////////////////////////////////////////////
		
		int fontSize = CellViewUtils.getFontSize(getHeight(), cell.getCodeMode());

		FunctionBlockInstance fbi = cell.getFunctionBlockInstance();
		if (fbi != null)
		{
			for (Integer inKey = 0; inKey <= cell.getHeight() + 10.0; inKey = inKey + 1)
			{
				Variable v = (Variable) fbi.getInputs().get(inKey);
			}
		}

		String equationline = cell.getProperty("equation");
		String out = equationline;
		// A base font size of 10 gives an equation font size of 9.
		int equationFontSize = (int)(fontSize * 0.9);

		if (equationline != null)
		{
			out = CellViewUtils.trunckString(equationline, equationFontSize, w, g);
			
		}
		
		double ytext=y1Text+h/2;
		
		// Shows a placeholder when the cell has no "equation" property.
		if(out==null){
			out="????";
		}
		CellViewUtils.paintStringCentered(((int) x1Text), (((int) x1Text) + w), ((int)ytext), equationFontSize, out, g);
		postPaint(g);
		super.paint(g);
	}

	/* (non-Javadoc)
	 * @see com.zentevo.services.plc.plcprograms.ui.CellView#isExpressionOn()
	 */
	public boolean isExpressionOn()
	{
		if (cell != null)
		{
			// Passes the equation text to the inherited check; without a cell the result is false.
			return isExpressionOn(cell.getProperty("equation"));
		}
		else
		{
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.zentevo.services.plc.plcprograms.ui.CellView#isExpressionAvailable()
	 */
	public boolean isExpressionAvailable()
	{
		// True only when the cell has a runtime value for its equation text and isLeftAvailable
		// also holds.
		if ((cell.getRTValue(cell.getProperty("equation")) != null) && isLeftAvailable())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
