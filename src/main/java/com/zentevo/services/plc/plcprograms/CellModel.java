package com.zentevo.services.plc.plcprograms;

import com.zentevo.services.plc.plcprograms.comm.MonitorListener;
import com.zentevo.services.plc.plcprograms.comm.MonitorUtils;
import com.zentevo.services.plc.plcprograms.constants.Constants;
import com.zentevo.services.plc.plcprograms.variables.DirectItem;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Allow to store all cells of the plc program.
 * The cell at location (col, row) is stores at the location row in cells and the index col in this map.
 * 
 *
 */
public class CellModel implements MonitorListener
{

	/**
	 * Exclusive bounds of the grid. Lookups at or beyond them return null. After construction they
	 * only grow, through setMaxCol and setMaxRow.
	 */
	private double         maxCol;
	private double         maxRow;
	/**
	 * Maps row (doubleObj) to a map from starting column (doubleObj) to Cell.
	 */
	private Map          cells;
	private Map          functionBlocks;	// list of function blocks used in this Cell Model
	private Collection textBoxes  = new ArrayList();
	private Collection links      = new ArrayList();
	private Collection sfcBranchAndJoin = new ArrayList();
	
	private int codeMode = 0;
	private Map variables = new TreeMap();
	/**
	 * Live values, keyed by lower-cased variable name.
	 */
	private Map variablesRTValue = new Hashtable();
	private String plcPrefix = null;
	private String signature = null;
	private Map directItems = new TreeMap();
	
	// that map maps row (as doubleObj) on a map that maps column (as doubleObj) on BooleanStatus 
	private Map grid = new HashMap();

	private PlcProgram plc          = null;
	
	// a single object static double to reduce the number of object allocation
	private static doubleObj staticDouble = new doubleObj(0);
	
	// map used to storage variable values at a moment
	// if null, no transaction in progress
	Map tempVarMap = null; 
	
	/**
	 * Create a model for a PLC program
	 */
	public CellModel(PlcProgram plcProgram, int col, String plcSignature, String prefix, 
			Map theFunctionBlocks, int codeMode)
	{
		// FBD mode starts with a fixed number of columns
		if (codeMode != Constants.CODE_MODE_FBD) maxCol = col;
		else {
			// In mode 1 the col argument is ignored and the grid starts ten columns wide.
			maxCol = 10;
		}
		// retrieve the parsed plc program		
		plc = plcProgram;
		maxRow = 0;
		cells = new HashMap();
		functionBlocks = theFunctionBlocks;
		this.codeMode = codeMode;
		plcPrefix = prefix;
		signature = plcSignature;
	}
	
	public PlcProgram getPlcProgram()
	{
		return plc;
	}
	
	public BooleanStatus getCellStatus(double col, double row) {
		if (col >= maxCol || row >= maxRow) {
			return null;
		}
		// staticDouble is one mutable key shared by every instance and used for lookups only.
		// Stored keys are always fresh doubleObj instances, because this one changes on the next
		// lookup.
		staticDouble.val = row;
		Map map = (Map) grid.get(staticDouble);
		if (map != null) {
			staticDouble.val = col;
			return (BooleanStatus) map.get(staticDouble);
		}
		return null;
	}
	
	public void setCellStatus(double col, double row, BooleanStatus status) {
		// Writes outside the grid are silently dropped.
		if (col < 0 || row < 0 || col >= maxCol || row >= maxRow) {
			return;
		}
		
		staticDouble.val = row;
		Map map = (Map) grid.get(staticDouble);
		if (map == null) {
			map = new HashMap();
			grid.put(new doubleObj(row), map);
		}
		if (map != null) {
			map.put(new doubleObj(col), status);
		}
	}
	
	public Cell getCell(double col, double row) 
	{
		if (col >= maxCol || row >= maxRow) {
			return null;
		}
		Cell res = null;
		staticDouble.val = row;
		Map map = (Map) cells.get(staticDouble);
		if (map != null) {
			staticDouble.val = col;
			res = (Cell) map.get(staticDouble);
		}
		return res;
	}
	
	public Cell getPreviousCell(double col, double row) {
		Cell res = null;
		double c = col;
		// c-- tests before decrementing, so the scan starts at col-1 and steps left. It passes
		// over cells that do not end exactly at col. For col 3, a cell at column 1 with width 2 is
		// returned.
		while (res == null && c-- >= 0) {
			res = getCell(c, row);
			// the previous cell must end exactly at the requested column
			if (res != null && res.getCol()+res.getWidthCol() == col) {
				return res;
			}
			res = null;
		}
		return res;
	}
	
	/**
	 * return the prefix of the plc
	 * @return
	 */
	public String getPlcPrefix()
	{
		return plcPrefix;
	}
	
	/**
	 * return the signature of the plc
	 * @return
	 */
	public String getSignature()
	{
		return signature;
	}

	/**
	 * Add an item associated to the model (to be dynamically queried)
	 * @param item
	 */
	public void addItem(DirectItem item)
	{
		// Addresses are upper-cased, so lookups through getItem ignore case. A duplicate address
		// replaces the earlier item.
		directItems.put(item.getAddress().toUpperCase(), item);
	}
	
	/**
	 * Add existing item list from an external source (driver)
	 * @param itemList
	 */
	public void addItems(Collection itemList)
	{
		Iterator i = itemList.iterator();
		while (i.hasNext())
		{
			addItem ((DirectItem) i.next());
		}
	}
	
	/**
	 * Return the items to be dynamically queried
	 * @return
	 */
	public Collection getItems()
	{
		return directItems.values();
	}
	
	/**
	 * Return a DirectItem from its name or null if not found
	 * @param name
	 * @return
	 */
	public DirectItem getItem(String name)
	{
		return (DirectItem) directItems.get(name.toUpperCase());
	}
	
	public void addVariable(Variable var) {
		// Keyed in lower case, so a second variable with the same name in any case replaces the
		// first.
		variables.put(var.getName().toLowerCase(), var);
	}
	
	/**
	 * Return the collection of variables contained in the model
	 * @return
	 */
	public Collection getVariables()
	{
		return getVariablesFiltered(variables.values());
	}

	/**
	 * Return a list of filtered variables from a specified list of variables (used variables only)
	 * @param inputVariables
	 * @return
	 */
	public Collection getVariablesFiltered(Collection inputVariables)
	{
		Set usedVariableNames = new TreeSet();
		
		//filter the variables
		Iterator i = getAll().iterator();
		while (i.hasNext()) //where are all cell associated to variables
		{
			Cell cell = (Cell) i.next();
			usedVariableNames.addAll(cell.getUsedVariableNames());
		}

		// add also variables declared in links (for FBD mode only)
		i = getLinks().iterator();
		while (i.hasNext()) {
			Link fbLink = (Link) i.next();
			usedVariableNames.addAll(fbLink.getUsedVariableNames());
		}

		return getVariablesFiltered(inputVariables, usedVariableNames);
	}

	/**
	 * Return a list of filtered variables with a specified list of variables names (used variables only)
	 * @return
	 */
	public static Collection getVariablesFiltered(Collection inputVariables, Collection inputVariablesName) {
		Collection usedVariables = new ArrayList();
		Iterator v = inputVariables.iterator();
		while (v.hasNext())
		{
			Variable current = (Variable) v.next();
			Iterator iv = inputVariablesName.iterator();
			while (iv.hasNext()) {
				String name = (String) iv.next();
				// Prefix match in either direction, so "motor" matches both "motor.speed" and
				// "motor2". The break adds each variable at most once, in input order.
				if (name.startsWith(current.getName()) || 
					current.getName().startsWith(name))
				{
					usedVariables.add(current);
					break;
				}
			}
		}
		return usedVariables;
	}	
	
	/**
	 * Return a list of filtered DirectItem with a specified list of variables names (used variables only)
	 * @return
	 */
	public static Collection getItemsFiltered(Collection inputItems, Collection usedVariablesName) {
		Collection usedItems = new ArrayList();
		Iterator it = inputItems.iterator();
		while (it.hasNext())
		{
			DirectItem current = (DirectItem) it.next();
			Iterator iv = usedVariablesName.iterator();
			while (iv.hasNext()) {
				String name = (String) iv.next();
				// Same prefix rule applied to addresses. Unlike getItem, this comparison is
				// case-sensitive.
				if (name.startsWith(current.getAddress()) || 
					current.getAddress().startsWith(name))
				{
					usedItems.add(current);
					break;
				}
			}
		}
		return usedItems;
	}	

	/**
	 * Return a variable from its name
	 * @param name
	 * @return
	 */
	public Variable getVariable(String name)
	{
		if (name == null) return null; 
		Variable res = (Variable) variables.get(name.toLowerCase());
		// A cached variable that is not initialised is looked up again. If that lookup fails, the
		// uninitialised one (or null) is returned.
		if (res == null || !res.isInit()) {
			// search variable on the PLC
			Variable tmp = Variable.getVariable(name);
			if (tmp != null) {
				res = tmp;
				addVariable(res);
			}
		}
		
		return res;
	}
	
	/**
	 * Begin a transaction
	 * A transaction is a period where the variables are frozen
	 */
	public synchronized void startTransaction() 
	{
		// Starting a transaction while one is open discards the old snapshot first.
		if (tempVarMap != null) {
			endTransaction();
		}
		tempVarMap = new HashMap();
		// Copies the current values. Until endTransaction, getRTValue reads only this snapshot, so
		// updates arriving meanwhile are not seen.
		tempVarMap.putAll(variablesRTValue);
	}
	
	/**
	 * End the current transaction
	 */
	public synchronized void endTransaction() 
	{
		if (tempVarMap != null) tempVarMap.clear();
		tempVarMap = null;
	}
	
	/**
	 * Return all cells of the model
	 * @return
	 */
	public Collection getAll() {
		Vector res = new Vector();
		// Column-major order: every row of column 0, then every row of column 1, and so on. Only
		// whole-number positions are probed, so a cell keyed at a fractional column is not
		// returned.
		for (int col = 0; col < maxCol; col++) {
			for (int row = 0; row < maxRow; row++) {
				Cell c = null;
				staticDouble.val = row;
				Map map = (Map) cells.get(staticDouble);
				if (map != null) {
					staticDouble.val = col;
					c = (Cell) map.get(staticDouble);
					if (c != null) res.add(c);	
				}
			}
		}
		return res;
	}
	
	public Map getFunctionBlocks()
	{
		return functionBlocks;
	}
	
	public void setFunctionBlocks(Map fbs) {
		functionBlocks = fbs;
	}
	
	public void addTextBox(String name, Node n) 
	{
		// Text boxes are created at (0,0). They widen the grid but never add rows, and a null
		// result from the factory is ignored.
		Cell inTextBox = CellFactory.newCell(this, 0, 0, name, n);
		if (inTextBox != null) {
		// the text box
			textBoxes.add(inTextBox);
			setMaxCol(inTextBox.getCol(), inTextBox.getWidth());
		}
	}
	
	/**
	 * add a link in map
	 * @param name
	 * @param destination (destination node, source node is deduced during factory call)
	 */
	public void addLink(String name, String destination) 
	{
		try{
			Link fbLink = CellFactory.newLink(this, name, destination);
			if (fbLink != null) {
			// the cell block
				links.add(fbLink);
				setMaxCol(fbLink.getMaxCol(), 1);
			}
		} catch (Exception e) {
			// The exception is printed and the link is not added.
			e.printStackTrace();
		}
	}
	
	/**
	 * add a BranchAndJoin SFC object
	 * @param branchName
	 * @param n
	 */
	public void addBranchAndJoin(String branchName, Node n)
	{
		Cell inBranchAndJoin = CellFactory.newCell(this, 0, 0, branchName, n);
		if (inBranchAndJoin != null) {
		// the branch and join
			sfcBranchAndJoin.add(inBranchAndJoin);
			setMaxCol(inBranchAndJoin.getCol(), inBranchAndJoin.getWidth());
		}
	}
	
	/**
	 * Return a collection of all branchAndJoin sfc
	 * @return
	 */
	public Collection getBranchAndJoins()
	{
		return sfcBranchAndJoin;
	}
	
	/**
	 * Return a collection of all text box
	 * @return
	 */
	public Collection getTextBoxes() {
		return textBoxes;
	}
	
	/**
	 * Return a collection of all links
	 * @return
	 */
	public Collection getLinks() 
	{
		return links;
	}
	
	/**
	 * TRUE if a link has its begin or end at point x,y
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean isFBLinkAt(int x, int y) 
	{
		Iterator i = links.iterator();
		while (i.hasNext()) {
			Link fbLink = (Link) i.next();
			Point2D p = fbLink.getDestinationPoint();
			// Coordinates are truncated before comparing, so a point at 10.9 matches x 10.
			if (((int)p.getX()) == x && ((int)p.getY()) == y) 
			{
				return true;
			}
			p = fbLink.getSourcePoint();
			if (((int)p.getX()) == x && ((int)p.getY()) == y) 
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Add a cell to the list at specified row. 
	 * Cell is positionned dynamicaly
	 * 
	 * @param row
	 * @param name
	 * 
	 * @return the next available row number or row number if the cell is located
	 */
	public int addCell(int row, String name, Node node)
	{
		// The factory must return a cell here, because it is dereferenced without a check.
		Cell newCell = CellFactory.newCell(this, 0, row, name, node);
		
		double newCol = newCell.getCol();
		// The row is truncated to a whole number, so a cell at row 2.6 lands in row 2.
		double newRow = (int) newCell.getRow();
		
		staticDouble.val = newRow;
		Map map = (Map) cells.get(staticDouble);
		if (map == null) {
			map = new HashMap();
			cells.put(new doubleObj(newRow), map);
		}
		
		// Only in code mode 0 are unlocated cells appended after the right-most cell already in
		// the row. Otherwise the factory's column is kept.
		if (map.size() > 0  && getCodeMode() == Constants.CODE_MODE_LADDER 
				&& !newCell.isLocated()) {
			// search latest element to make new position
			doubleObj max = new doubleObj(0);
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				doubleObj k = (doubleObj) it.next();
				if (k.compareTo(max) > 0) {
					max = k;
				}
			}
			
			Cell latest = (Cell) map.get(max);
			if (latest != null) {
				// A latest cell at column 2 with width 3 puts the new cell at column 5.
				newCol = latest.getWidthCol()+latest.getCol();
				if (latest.getFunctionBlockInstance() != null &&
						latest.getWidthCol() == 1) {
					// A function block one column wide gets one extra column of gap, so a latest
					// cell at column 4 puts the new cell at column 6.
					newCol++;
				}
			}
			newCell.setLocation(newCol, newRow);
		}
		// A cell already at this column is replaced.
		map.put(new doubleObj(newCol), newCell);
		
		int nextRow = (int) newRow;
		// Located cells return their own row. Others return the row below their height, so row 4
		// with height 2 returns 6.
		if (!newCell.isLocated()) {
			nextRow = row + newCell.getHeightCol();
		}
		
		// "emptyLine" cells occupy a row but do not extend maxRow.
		if (!"emptyLine".equals(newCell.getName())) {
			setMaxRow(nextRow, newCell.getHeightCol());
		}
		setMaxCol((int)newCol, newCell.getWidth());
		return nextRow;
	}
	
	/**
	 * Set the maximal number of row in the model
	 */
	private void setMaxRow(int row, int height)
	{
		// Keeps three spare rows, so row 6 with height 2 gives maxRow of at least 11.
		int candidate = row+height+3;
		if (maxRow < candidate) maxRow = candidate;
	}
	
	/**
	 * Set the maximal number of cols in the model
	 */
	private void setMaxCol(double col, double width)
	{
		// add a margin depending on the code mode
		int margin = 0;
		// Margin is 0 for mode 0, 30 for mode 1, 2 for mode 2 and 3 for any other mode. Mode 1
		// with column 5 and width 4 gives 39.
		if (getCodeMode() != Constants.CODE_MODE_LADDER) margin = 3;
		if (codeMode == Constants.CODE_MODE_FBD) margin = 30;
		if (codeMode == Constants.CODE_MODE_SFC) margin = 2;
		double candidate = col + width + margin;
		if (maxCol < candidate) maxCol = candidate;
		// Mode 2 is never narrower than ten columns.
		if (codeMode == Constants.CODE_MODE_SFC && maxCol < 10) maxCol = 10;
	}
	
	/**
	 * Print the map
	 */
	public void print()
	{
		Iterator i = cells.keySet().iterator();
		while (i.hasNext())
		{
			doubleObj rowIndex = (doubleObj) i.next();
			Map colMap = (Map) cells.get(rowIndex);
			for (Iterator j = colMap.values().iterator(); j.hasNext();)
			{
				Cell current = (Cell) j.next();
				if (current != null) current.print();
			}
		}
	}

	/**
	 * Return the max column of the map
	 * @return
	 */
	public double getMaxCol()
	{
		return maxCol;
	}

	/**
	 * Return the max row of the map
	 * @return
	 */
	public double getMaxRow()
	{
		return maxRow;
	}
	
	public int getCodeMode() {
		return codeMode;
	}
	
	/**
	 * Called each time a MonitoredVariable changes
	 */
	public synchronized void monitoredVariableChanged(String variableName, String newValue, boolean checkIfManipChanged) 
	{
		String oldValue = null;
		if (checkIfManipChanged) {
			// The old value comes from getRTValue, so during a transaction it is read from the
			// snapshot. True and false are normalised to 1 and 0 only in this path.
			oldValue = getRTValue(variableName);
			
			// replace true and false string
			if (newValue.equalsIgnoreCase("true")) newValue = "1";
			else {
				if (newValue.equalsIgnoreCase("false")) newValue = "0";
			}
		}
		
		// Without the check, the value is always stored as given. With it, only a value that
		// differs, ignoring case, is stored.
		if (!checkIfManipChanged || (oldValue == null || !oldValue.equalsIgnoreCase(newValue))) {
			synchronized (variablesRTValue) {
				variablesRTValue.put(variableName.toLowerCase(), newValue);
			}
		}
	}
	
	public void monitoredVariableChanged(String variableName, String newValue) {
		variablesRTValue.put(variableName.toLowerCase(), newValue);
	}
	
	/**
	 * Return the real time value for the specified variable
	 * @param var
	 * @return
	 */
	public String getRTValue(Variable var)
	{
		if (var == null) return null;
		return getRTValue(var.getDynamicName(plcPrefix));
	}

	private String parseValue(String value) {
		String res = null;
		try {
			// Literal names are returned normalised: "007" gives "7", "1.50" gives "1.5",
			// "3000000000" overflows int and gives "3.0E9", and "TRUE" gives "1". Anything else
			// gives null.
			int intValue = Integer.parseInt(value);
			res = intValue + "";
		} catch (Exception e) {
			try {
				double doubleValue = Double.parseDouble(value);
				res = doubleValue + "";
			} catch (Exception e1) {
				//not a double either.. Return null
				if (value.equalsIgnoreCase("true")) return "1";
				if (value.equalsIgnoreCase("false")) return "0";
			}
		}
		
		return res;
	}

	/**
	 * Return the real time value for a specified variable name
	 * @param variableName
	 * @return
	 */
	public String getRTValue(String variableName)
	{
		String value = null;

		if (variableName != null) {
			// try to parse value from the variable name
			value = parseValue(variableName);

			// A name that parses as a literal never reaches the maps.
			if (value != null) return value;
			
			// first look into temporary map is there is a transaction in progress
			if (tempVarMap != null) {
				// When a bit index is present, nBuff receives the base name, which is resolved to
				// its dynamic name. If no such variable is found, the full original name is used
				// as the key.
				StringBuffer nBuff = new StringBuffer();
				Integer bitIndex = MonitorUtils.getExtractedBit(variableName, nBuff);
				
				if (bitIndex != null) {
					Variable var = getVariable(nBuff.toString().toLowerCase());
					if (var != null) {
						variableName = var.getDynamicName(plcPrefix);
					}
					String v = (String) tempVarMap.get(variableName.toLowerCase());
					return MonitorUtils.getExtractedBitValue(v, bitIndex);
				} else {
					// While a transaction is open, a name missing from the snapshot yields null
					// and the live map is not consulted.
					return (String) tempVarMap.get(variableName.toLowerCase());
				}
			}
			
			// retrieve from the RTValue of the model
			synchronized(variablesRTValue) {
				StringBuffer nBuff = new StringBuffer();
				Integer bitIndex = MonitorUtils.getExtractedBit(variableName, nBuff);
				
				if (bitIndex != null) {
					Variable var = getVariable(nBuff.toString().toLowerCase());
					if (var != null) {
						variableName = var.getDynamicName(plcPrefix);
					}
					String v = (String) variablesRTValue.get(variableName.toLowerCase());
					return MonitorUtils.getExtractedBitValue(v, bitIndex);
				} else {
					return (String) variablesRTValue.get(variableName.toLowerCase());
				}
			}
		}
		
		return value;
	}
	
	public String getFullName(String name)
	{
		return Variable.appendWithPoint(plcPrefix, name);
	}

	public static class doubleObj {
		public double val;
		
		public doubleObj(double val) {
			this.val = val;
		}
		
		public int compareTo(doubleObj o) {
			return Double.compare(val, o.val);
		}
		
		public double getVal() {
			return val;
		}
		
		public void setVal(double val) {
			this.val = val;
		}
		
		public boolean equals(Object o) {
			try {
				double oval = ((doubleObj) o).val;
				// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0.
				if (Double.compare(val, oval) == 0) return true;
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		public int hashCode() {
			// Truncation puts 2.0 and 2.5 in the same bucket, which stays consistent with equals.
			// val must not change while the object is a map key.
			return (int) val;
		}
		
		public String toString() {
			return Double.toString(val);
		}
	}
}
