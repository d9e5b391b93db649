/*
 * Lists a section's variables in a table and shows their live values. setPlcProgram builds a new
 * VariablesTableModel from the container's prefix, the variables the source names and the
 * program's direct items. Values arriving in monitoredVariableChanged go to that model.
 * getUsedVariables is static so the script viewer can pick the same variables for its line
 * comments.
 */
package com.zentevo.services.plc.plcprograms.ui.panel;

import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.comm.MonitorListener;
import com.zentevo.services.plc.plcprograms.ui.table.VariablesTableModel;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The variables of a section and their live values (the showVariables dialog).
 */
@SuppressWarnings("serial")
public class VariablesViewer extends JPanel implements MonitorListener
{
	private final JTable table = new JTable();
	private VariablesTableModel model = null;

	public VariablesViewer()
	{
		super(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Lists the program's variables, then the addresses it names.
	 */
	public void setPlcProgram(PlcProgram program)
	{
		// A new model for each program, so values from an earlier section are not carried over.
		model = new VariablesTableModel(program.getPlcProgramContainer().getPlcPrefix(), getUsedVariables(program), program.getItems());
		table.setModel(model);
	}

	public void monitoredVariableChanged(String variable, String value)
	{
		// Values that arrive before any program is set are dropped.
		if (model != null) model.setValue(variable, value);
	}

	/**
	 * The container's variables whose names the program's source holds (in its text or
	 * attributes).
	 */
	public static Collection getUsedVariables(PlcProgram program)
	{
		Element source = program.getSource();
		// A program without a source gives empty text to search.
		StringBuffer text = new StringBuffer(source != null ? source.getTextContent() : "");
		NodeList all = source != null ? source.getElementsByTagName("*") : null;
		for (int i = 0; all != null && i < all.getLength(); i++) {
			NamedNodeMap atts = all.item(i).getAttributes();
			// The space keeps adjacent attribute values from merging into one word.
			for (int j = 0; j < atts.getLength(); j++) text.append(' ').append(atts.item(j).getNodeValue());
		}
		// Matching is case-insensitive, for example name="Motor_1" yields "motor_1". Unlike the
		// script viewer, '.' splits words here, so "a.b" gives "a" and "b".
		Set words = new HashSet(Arrays.asList(text.toString().toLowerCase().split("[^a-z0-9_%]+")));
		Collection res = new ArrayList();
		// The result keeps the container's order and holds each variable at most once.
		for (Iterator i = program.getPlcProgramContainer().getVariables().iterator(); i.hasNext();) {
			Variable v = (Variable) i.next();
			if (words.contains(v.getName().toLowerCase())) res.add(v);
		}
		return res;
	}
}
