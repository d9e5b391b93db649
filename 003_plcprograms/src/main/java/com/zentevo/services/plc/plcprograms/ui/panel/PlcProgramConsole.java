package com.zentevo.services.plc.plcprograms.ui.panel;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The panel's console: the lines the Logger writes, below the viewer.
 */
public class PlcProgramConsole extends JScrollPane
{
	private final JTextArea text = new JTextArea();

	public PlcProgramConsole()
	{
		text.setEditable(false);
		setViewportView(text);
	}

	public void println(final String line)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				text.append(line + "\n");
				scrollToLastLine();
			}
		});
	}

	public void scrollToLastLine()
	{
		text.setCaretPosition(text.getDocument().getLength());
	}
}
