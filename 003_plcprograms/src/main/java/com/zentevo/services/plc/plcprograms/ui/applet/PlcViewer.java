package com.zentevo.services.plc.plcprograms.ui.applet;

import com.zentevo.services.plc.plcprograms.builder.XefPlcProgramReader;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;

/**
 * The viewer's start: a window around the program panel. The arguments are NAME=VALUE pairs, as
 * an applet's parameters were: FILE (the XEF file), HOST (the PLC to monitor, none by default),
 * SECTION (the section to show, "program|object@container") and the options of
 * PlcProgramPanel.setOption (showTreeview, showConsole, showVariables, selectedColor).
 */
public class PlcViewer
{
	private static final String[] OPTIONS = {"showTreeview", "showConsole", "showVariables", "selectedColor"};

	public static void main(String[] args) throws FileNotFoundException
	{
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
	 * Builds the panel on the file, puts it in the window, shows the window, then the section.
	 */
	static PlcProgramPanel start(String[] args, Container window) throws FileNotFoundException
	{
		Map parameters = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		PlcProgramPanel panel = new PlcProgramPanel();
		for (int i = 0; i < OPTIONS.length; i++) {
			panel.setOption(OPTIONS[i], (String) parameters.get(OPTIONS[i]));
		}
		panel.resetMainComponent();
		// Monitoring is on only with a host, which the panel reads when the reader is set.
		panel.putClientProperty("HOST", parameters.get("HOST"));
		XefPlcProgramReader reader = new XefPlcProgramReader();
		reader.setFilePath((String) parameters.get("FILE"));
		panel.setPlcProgramReader(reader);
		window.add(panel, BorderLayout.CENTER);
		window.setVisible(true);
		window.validate();
		String section = (String) parameters.get("SECTION");
		if (section != null) panel.setSelectedSection(section);
		return panel;
	}
}
