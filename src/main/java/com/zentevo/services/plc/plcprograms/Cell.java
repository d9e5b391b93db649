package com.zentevo.services.plc.plcprograms;

import com.zentevo.services.plc.plcprograms.constants.CellConstants;
import com.zentevo.services.plc.plcprograms.constants.Constants;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One object of a drawing (contact, coil, block, step, transition, branch, text box...): its
 * element of the source, named by its tag, at a column and row of the grid.
 */
public class Cell
{
	private final CellModel model;
	private final String name;
	private final Element node;
	private double col;
	private double row;
	private double width;
	private double height;
	private final int widthCol;
	private final int heightCol;
	private boolean located = false;
	private FunctionBlockInstance fbi = null;

	public Cell(CellModel model, double col, double row, String name, Node node)
	{
		this.model = model;
		this.name = name;
		this.node = (Element) node;
		this.col = col;
		this.row = row;
		Point2D pos = CellUtils.searchObjectPosition(node);
		if (pos != null) {
			located = true;
			this.col = pos.getX();
			this.row = pos.getY();
		}
		width = number(CellConstants.WIDTH, number(CellConstants.LD_NB_CELLS, 1));
		height = number(CellConstants.HEIGHT, number(CellConstants.LD_NB_ROWS, 1));
		widthCol = (int) Math.ceil(width);
		heightCol = (int) Math.ceil(height);
		String type = this.node.getAttribute(Constants.FFBSource_TYPE_NAME_ATT);
		if (type.length() > 0) {
			Object fb = model.getFunctionBlocks() != null ? model.getFunctionBlocks().get(type) : null;
			String instance = this.node.getAttribute(Constants.FFBSource_INSTANCE_NAME_ATT);
			fbi = fb != null ? ((FunctionBlockInstance) fb).newInstance(instance) : new FunctionBlockInstance(type, instance);
		}
		// the model keeps the variables its cells use, for monitoring
		for (Iterator i = getUsedVariableNames().iterator(); i.hasNext();) {
			model.getVariable((String) i.next());
		}
	}

	private double number(String att, double def)
	{
		String v = node.getAttribute(att);
		return v.length() > 0 ? Double.parseDouble(v) : def;
	}

	/**
	 * The attribute of that name, else the text of the first element of that name inside the
	 * cell's element, else null.
	 */
	public String getProperty(String key)
	{
		if (node.hasAttribute(key)) return node.getAttribute(key);
		NodeList l = node.getElementsByTagName(key);
		return l.getLength() > 0 ? l.item(0).getTextContent().trim() : null;
	}

	/**
	 * The variable (or located address) the cell shows: an LD VariableName, an SFC transition's
	 * variableName or directAddress.
	 */
	public String getVariableName()
	{
		String v = getProperty(CellConstants.LD_VARIABLE_NAME);
		if (v == null) v = getProperty(CellConstants.SFC_VARIABLE_NAME);
		if (v == null) v = getProperty(CellConstants.SFC_DIRECT_ADDRESS);
		return v != null && v.length() > 0 ? v : null;
	}

	public String getInstanceName()
	{
		String v = getProperty(Constants.FFBSource_INSTANCE_NAME_ATT);
		return v != null ? v : getProperty(CellConstants.SFC_STEP_NAME);
	}

	/**
	 * The section a click on the cell goes to: the SR section a call coil calls; else null.
	 */
	public String getSectionLink()
	{
		return CellConstants.CALL_COIL.equals(getProperty(CellConstants.COIL_TYPE)) ? getVariableName() : null;
	}

	/**
	 * The input (or output) pins of a block: its descriptionFFB's inputVariable (outputVariable)
	 * elements, in order.
	 */
	public List getPins(boolean input)
	{
		List res = new ArrayList();
		NodeList l = node.getElementsByTagName(input ? Constants.FBBLOCK_INPUT_VARIABLE_TAG : Constants.FBBLOCK_OUTPUT_VARIABLE_TAG);
		for (int i = 0; i < l.getLength(); i++) res.add(l.item(i));
		return res;
	}

	/**
	 * The grid point of a pin: inputs on the left side, outputs on the right, the n-th one n+1
	 * rows below the top; null for a pin the block has not.
	 */
	public Point2D getPinPoint(String pin)
	{
		for (int k = 0; k < 2; k++) {
			List pins = getPins(k == 0);
			for (int i = 0; i < pins.size(); i++) {
				if (pin.equalsIgnoreCase(((Element) pins.get(i)).getAttribute(Constants.FBBLOCK_FORMAL_PARAMETER_ATT))) {
					return new Point2D.Double(k == 0 ? col : col + widthCol, row + 1 + i);
				}
			}
		}
		return null;
	}

	/**
	 * The names of the variables (and addresses) the cell shows: its variable and the effective
	 * parameters of its pins.
	 */
	public Collection getUsedVariableNames()
	{
		Collection res = new ArrayList();
		String v = getVariableName();
		if (v != null) res.add(v);
		for (int k = 0; k < 2; k++) {
			for (Iterator i = getPins(k == 0).iterator(); i.hasNext();) {
				String p = ((Element) i.next()).getAttribute(Constants.FBBLOCK_EFFECTIVE_PARAMETER_ATT);
				if (p.length() > 0) res.add(p);
			}
		}
		return res;
	}

	/**
	 * The live value of a variable, an address or a literal, through the model.
	 */
	public String getRTValue(String variableName)
	{
		Variable var = model.getVariable(variableName);
		return var != null ? model.getRTValue(var) : model.getRTValue(variableName);
	}

	/**
	 * True when something joins the left side of (col, row): a cell ending there or a link.
	 */
	public boolean hasLeftLink(double col, double row)
	{
		return model.getPreviousCell(col, row) != null || model.isFBLinkAt((int) col, (int) row);
	}

	public void setLocation(double col, double row)
	{
		this.col = col;
		this.row = row;
	}

	public void print()
	{
		System.out.println(name + " (" + col + "," + row + ") " + widthCol + "x" + heightCol + " " + getUsedVariableNames());
	}

	public CellModel getModel() { return model; }
	public String getName() { return name; }
	public Element getNode() { return node; }
	public double getCol() { return col; }
	public double getRow() { return row; }
	public int getWidthCol() { return widthCol; }
	public int getHeightCol() { return heightCol; }
	public double getWidth() { return width; }
	public double getHeight() { return height; }
	public void setWidth(double width) { this.width = width; }
	public void setHeight(double height) { this.height = height; }
	public boolean isLocated() { return located; }
	public FunctionBlockInstance getFunctionBlockInstance() { return fbi; }
	public int getCodeMode() { return model.getCodeMode(); }
	public boolean isSFC() { return model.getCodeMode() == Constants.CODE_MODE_SFC; }
}
