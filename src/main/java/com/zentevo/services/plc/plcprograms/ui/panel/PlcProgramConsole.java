package com.zentevo.services.plc.plcprograms.ui.panel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The panel's console: the lines the Logger writes, below the viewer.
 */
public class PlcProgramConsole extends JScrollPane
{
	private final JTextArea text = new JTextArea();
	// Lines are appended off the event thread: the panel lays the console out from the thread that
	// selects a section, which would wait for an append on the event thread that waits for it.
	private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "console");
		t.setDaemon(true);
		return t;
	});

	public PlcProgramConsole()
	{
		text.setEditable(false);
		setViewportView(text);
	}

	public void println(final String line)
	{
		writer.execute(new Runnable() {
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
