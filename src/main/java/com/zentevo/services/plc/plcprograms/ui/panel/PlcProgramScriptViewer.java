/*
 * Shows a section's source text and, while monitored, appends live values to each line. setText
 * stores the program, gathers the variables its source names (through
 * VariablesViewer.getUsedVariables) and its direct items, then rebuilds the text. monitoring
 * registers this viewer with MonitorListenerManager for the host. Each value that then arrives in
 * monitoredVariableChanged is stored under its lower-cased name, handed on to the further
 * listener, and followed by a full rebuild queued on the event thread.
 */
package com.zentevo.services.plc.plcprograms.ui.panel;

import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.PlcProgramContainer;
import com.zentevo.services.plc.plcprograms.comm.MonitorListener;
import com.zentevo.services.plc.plcprograms.comm.MonitorListenerManager;
import com.zentevo.services.plc.plcprograms.comm.ResynchMonitorListener;
import com.zentevo.services.plc.plcprograms.variables.DirectItem;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The text of an ST or IL section (or of a section no drawing shows). While monitored, each line
 * ends with the live values of the variables and addresses it names, as a comment.
 */
@SuppressWarnings("serial")
public class PlcProgramScriptViewer extends PlcProgramViewer implements MonitorListener, ResynchMonitorListener
{
	private final JTextArea text = new JTextArea();
	private PlcProgram program = null;
	private Collection variables = new ArrayList();
	private Collection items = new ArrayList();
	/**
	 * Keyed by the lower-cased dynamic name or address. It is written by monitoredVariableChanged
	 * and read by refresh, and Hashtable synchronizes each call.
	 */
	private final Map values = new Hashtable();
	private MonitorListener monitorListener = null;

	public PlcProgramScriptViewer(String host, Component panel)
	{
		setLayout(new BorderLayout());
		text.setEditable(false);
		text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		add(text, BorderLayout.CENTER);
	}

	public void setText(PlcProgram program)
	{
		this.program = program;
		// Values of the previous section must not show against the new one.
		values.clear();
		variables = program != null ? VariablesViewer.getUsedVariables(program) : new ArrayList();
		items = program != null ? program.getItems() : new ArrayList();
		refresh();
	}

	private void refresh()
	{
		if (program == null || program.getSourceText() == null) {
			text.setText("");
			return;
		}
		String prefix = program.getPlcProgramContainer().getPlcPrefix();
		StringBuffer res = new StringBuffer();
		// The limit of -1 keeps trailing empty lines, so "a\n" gives ["a", ""] and the rebuilt
		// text still ends with a newline.
		String[] lines = program.getSourceText().split("\n", -1);
		for (int l = 0; l < lines.length; l++) {
			// Splitting the lower-cased line on anything but letters, digits, '_', '%' and '.'
			// keeps addresses and dotted names whole. For example, "X := %MW10+1;" gives ["x",
			// "%mw10", "1"].
			List words = Arrays.asList(lines[l].toLowerCase().split("[^a-z0-9_%.]+"));
			StringBuffer shown = new StringBuffer();
			for (Iterator i = variables.iterator(); i.hasNext();) {
				Variable v = (Variable) i.next();
				// The value is looked up by the dynamic name (with the container's prefix), but
				// the line is matched by the plain name.
				show(words, v.getName(), v.getDynamicName(prefix), shown);
			}
			for (Iterator i = items.iterator(); i.hasNext();) {
				String address = ((DirectItem) i.next()).getAddress();
				show(words, address, address, shown);
			}
			res.append(lines[l]);
			// The values go after the line as an ST/IL comment, for example "    (* x=1 %MW10=5
			// *)".
			if (shown.length() > 0) res.append("    (*").append(shown).append(" *)");
			// No newline follows the last line, so the line count matches the source.
			if (l < lines.length - 1) res.append('\n');
		}
		text.setText(res.toString());
	}

	private void show(List words, String name, String key, StringBuffer shown)
	{
		// Lower-casing the key matches how monitoredVariableChanged stores values. A name is shown
		// only once a value has arrived and the line holds it as a whole word.
		Object value = values.get(key.toLowerCase());
		if (value != null && words.contains(name.toLowerCase())) shown.append(' ').append(name).append('=').append(value);
	}

	public void monitoring(boolean toMonitor, String host)
	{
		// Registration needs the monitored flag, a loaded program and a host; otherwise a start
		// request does nothing. Stopping unregisters every listener of the host, then redraws the
		// plain text.
		if (toMonitor && isMonitored() && program != null && host != null) {
			PlcProgramContainer c = program.getPlcProgramContainer();
			MonitorListenerManager.addToNamespaceAndRegister(host, c.getSignature(), c.getPlcPrefix(), variables, items, this, this);
		} else if (!toMonitor) {
			if (host != null) MonitorListenerManager.unRegisterAll(host);
			values.clear();
			refresh();
		}
	}

	public boolean isMonitorable()
	{
		return isMonitored();
	}

	public void setMonitorListener(MonitorListener monitorListener)
	{
		this.monitorListener = monitorListener;
	}

	public void monitoredVariableChanged(String variable, String value)
	{
		values.put(variable.toLowerCase(), value);
		// Reading the field once means a concurrent setMonitorListener(null) cannot empty it
		// between the test and the call.
		MonitorListener l = monitorListener;
		if (l != null) l.monitoredVariableChanged(variable, value);
		// The text area is changed only on the event thread, and each received value queues one
		// full rebuild.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	public void needToResynchronize()
	{
	}
}
