package com.zentevo.services.plc.plcprograms.ui.applet;

import com.zentevo.services.plc.plcprograms.builder.XefPlcProgramReader;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The viewer's start: a window around the program panel. The arguments are NAME=VALUE pairs, as
 * an applet's parameters were: FILE (the XEF file), HOST (the PLC to monitor, none by default),
 * SECTION (the section to show, "program|object@container") and the options of
 * PlcProgramPanel.setOption (showTreeview, showConsole, showVariables, selectedColor).
 */
public class PlcViewer
{
	private static final String[] OPTIONS = {"showTreeview", "showConsole", "showVariables", "selectedColor"};

	public static void main(String[] args) throws Exception
	{
		if (Arrays.stream(args).noneMatch(a -> a.toUpperCase().startsWith("FILE="))) {
			System.err.println("usage: PlcViewer FILE=<XEF file> [HOST=<PLC>] [SECTION=<program|object@container>] [<option>=<value> ...]");
			System.exit(1);
		}
		final JFrame frame = new JFrame("PLC program viewer");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(1024, 768);
		final PlcProgramPanel panel = start(args, frame);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				panel.stop();
			}
		});
	}

	/**
	 * Shows the panel in the window, sets its options (once it has its size: the console takes the
	 * bottom 100 pixels) and the file (on the event thread), then selects the section from the
	 * calling thread, as an applet's start did: the panel waits there for the section to be
	 * painted before it scrolls to the object.
	 */
	static PlcProgramPanel start(String[] args, final Container window) throws Exception
	{
		final Map parameters = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		final XefPlcProgramReader reader = new XefPlcProgramReader();
		reader.setFilePath((String) parameters.get("FILE"));
		final PlcProgramPanel[] panel = new PlcProgramPanel[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel[0] = new PlcProgramPanel();
				window.add(panel[0], BorderLayout.CENTER);
				window.setVisible(true);
				window.validate();
				for (int i = 0; i < OPTIONS.length; i++) {
					panel[0].setOption(OPTIONS[i], (String) parameters.get(OPTIONS[i]));
				}
				panel[0].resetMainComponent();
				// Monitoring is on only with a host, which the panel reads when the reader is set.
				panel[0].putClientProperty("HOST", parameters.get("HOST"));
				panel[0].setPlcProgramReader(reader);
				window.validate();
			}
		});
		String section = (String) parameters.get("SECTION");
		if (section != null) panel[0].setSelectedSection(section);
		return panel[0];
	}
}
