/*
 * Table model that lists a program's variables and direct items, one per row, with read-only
 * string cells. Live values arrive through setValue under a string key and are looked up when the
 * value column is drawn. A row object of any other type shows "## NULL ##" in every column.
 */
package com.zentevo.services.plc.plcprograms.ui.table;

import com.zentevo.services.plc.plcprograms.variables.DirectItem;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.table.DefaultTableModel;

public class VariablesTableModel extends DefaultTableModel
{
	private String[] cols = new String[]{"name","adress","offset","ID","Symbole Type","Value","Previous SymbolId - Offset","comment"};
	private List vars = null;
	private String plcPrefix = null;

	/**
	 * Latest value per key; the key is a variable's dynamic name, its full parameter name, or a
	 * direct item's address. A TreeMap rejects null keys.
	 */
	private Map values = new TreeMap();
	
	public VariablesTableModel(List list)
	{
		this.vars = new ArrayList();
		this.vars.addAll(list);
	}
	
	/**
	 * Supported variables come first, then unsupported ones, which fixes the row order. Only this
	 * constructor sets plcPrefix; the list constructor leaves it null when dynamic names are
	 * built.
	 */
	public VariablesTableModel(String plcPrefix,Collection vars,Collection unsupportedVars)
	{
		this.vars = new ArrayList();
		this.vars.addAll(vars);
		this.vars.addAll(unsupportedVars);
		this.plcPrefix = plcPrefix;
	}
	
	public void setValue(String adress,Object value)
	{
		values.put(adress,value);
		
		// Refreshes the whole table on every update, because no key-to-row index is kept.
		fireTableDataChanged();
	}
	
	public int getRowCount()
	{
		return vars != null ? vars.size() : 0;
	}

	public int getColumnCount()
	{
		return cols.length;
	}

	public String getColumnName(int column)
	{
		return cols[column];
	}
	
    public Class getColumnClass(int columnIndex)
    {
        return String.class;
    }
    
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}
	
	public Object getValueAt(int row, int column)
	{
		if (vars == null) return "...";
		
		Object var = vars.get(row);
		Variable pvar = null;
		DirectItem pItem = null;
		
		if (var instanceof Variable) pvar = (Variable) var;
		if (var instanceof DirectItem) pItem = (DirectItem) var;
		
		String cellText = null;
		
		if (pvar != null)
		{
			switch (column)
			{
				case 0 :
					cellText = pvar.getFullParamName(); 
					break;
			
				case 1 :
					cellText = pvar.getAddress();
					break;
					
				case 2 :
					cellText = pvar.getOffset()+"";
					break;
					
				case 3 :
					cellText = pvar.getSymbolID() + "";
					break;
					
				case 4 :
					short symbolType = pvar.getSymbolType();
					// For example, type 1 shows "Located(1)" and type 3 shows "Unlocated(3)".
					cellText = (symbolType == 1 ? "Located":"Unlocated")+"("+symbolType+")"; 
					break;
				
				case 5 :
					// Tries the prefixed dynamic name first, then the full parameter name; "???"
					// means no value has arrived under either key.
					Object val = values.get(pvar.getDynamicName(plcPrefix));
					if (val == null)
					{
						val = values.get(pvar.getFullParamName()); 			
					}
					cellText = val != null ? val.toString() : "???";
					break;
					
				case 6 :
					
					long pSymbId = pvar.getPrevIdSymbol();
					int  pOffset = pvar.getPrevOffset();
					// Shows "==" when there is no previous id (negative) or the id is unchanged;
					// otherwise previous id 12 with offset 4 shows "12-4".
					cellText = pSymbId < 0 || pSymbId == pvar.getSymbolID() ? "==" : (pSymbId+"-"+pOffset); 
					break;
				
				case 7 :
					cellText = pvar.getComment();
					break;
			}
		}
		else if (pItem != null)
		{
			switch (column)
			{
				case 0 :
					return pItem.getAddress(); 
			
				case 1 :
					return pItem.getAddress();
					
				case 2 :
					return "---";
					
				case 3 :
					return "---";
					
				case 4 :
					return "Located";
									
				case 5 :
					Object val = values.get(pItem.getAddress()); 
					return val != null ? val.toString() : "???";
			
				case 6 : return "";
				
				case 7 : return "";
			}
		}
		else
		{
			cellText = "## NULL ##";
		}
		
		return cellText;
	}

}
