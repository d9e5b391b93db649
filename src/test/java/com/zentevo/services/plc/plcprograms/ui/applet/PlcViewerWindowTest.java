/*
 * Tests that need a real display, skipped by the assumption in display when the environment is
 * headless. They start the viewer through PlcViewer.main and reach its panel through
 * PlcProgramPanel.getInstance and its frame as the panel's window ancestor. The class's own main
 * starts the viewer and then posts a window-closing event; the close test runs that main in a
 * separate JVM with PlcViewerTest.run and expects exit status 0.
 */
package com.zentevo.services.plc.plcprograms.ui.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramGraphicalViewer;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel;
import com.zentevo.services.plc.plcprograms.ui.panel.VariablesViewer;
import com.zentevo.services.plc.plcprograms.ui.tree.PlcProgramTree;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the viewer does in its window (run on a display).
 */
class PlcViewerWindowTest
{
    @TempDir
    Path dir;

    @BeforeEach
    void display()
    {
        // The assumption marks each test as skipped, not failed, when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    }

    @Test
    void theWindowShowsTheSectionScrolledToTheObject() throws Exception
    {
        PlcViewer.main(new String[] {"FILE=examples/demo.xef", "SECTION=Conveyor@demo"});
        PlcProgramPanel panel = PlcProgramPanel.getInstance();
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(panel);
        assertTrue(frame.isShowing());
        // a window smaller than the chart, then the start's last step again
        SwingUtilities.invokeAndWait(() -> frame.setSize(500, 400));
        panel.setSelectedSection("Filling|Drain@demo");
        PlcProgramTree tree = PlcViewerTest.find(panel, PlcProgramTree.class).get(0);
        // The tree selects the chart Filling, not the Drain object inside it.
        assertEquals("Filling", tree.getSelectionPath().getLastPathComponent().toString());
        PlcProgramGraphicalViewer viewer = PlcViewerTest.find(panel, PlcProgramGraphicalViewer.class).get(0);
        JViewport viewport = (JViewport) viewer.getParent();
        // A view position other than the origin shows that the viewport scrolled, and Drain's
        // whole bounds must lie inside the visible rectangle.
        assertNotEquals(new Point(0, 0), viewport.getViewPosition());
        assertTrue(viewport.getViewRect().contains(viewer.getGraphicalObject("Drain").getBounds()));
    }

    /** The viewer's start, then its window closed as by its close box (for the test below). */
    public static void main(String[] args) throws Exception
    {
        PlcViewer.main(args);
        Window w = SwingUtilities.getWindowAncestor(PlcProgramPanel.getInstance());
        // invokeLater queues the closing event behind the start's own event-thread work, so the
        // window is closed only after it has been set up.
        SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    void closingTheWindowEndsTheViewerStartedWithoutHost() throws Exception
    {
        Process viewer = PlcViewerTest.run(PlcViewerWindowTest.class, dir.resolve("err"), "FILE=examples/demo.xef");
        try {
            // If the child has not ended within 30 seconds, its captured standard error becomes
            // the failure message.
            assertTrue(viewer.waitFor(30, TimeUnit.SECONDS), Files.readString(dir.resolve("err")));
            assertEquals(0, viewer.exitValue());
        } finally {
            // Kills the child JVM if it is still running, so a failed test leaves no process
            // behind.
            viewer.destroyForcibly();
        }
    }

    @Test
    void showVariablesOpensTheVariablesDialogWithTheirValues() throws Exception
    {
        Path plc = dir.resolve("plc.txt");
        // Here only %MW12 is given, and the dialog must show Dose as 7.
        Files.write(plc, List.of("SIGNATURE=DEMO-0001", "%MW12=7"));
        System.setProperty("plc.file", plc.toString());
        PlcViewer.main(new String[] {"FILE=examples/demo.xef", "HOST=localhost", "showVariables=true", "SECTION=Dosing@demo"});
        try {
            // Scans every showing dialog that holds a VariablesViewer and returns Dose's value
            // from column 5 of its table, or a fixed string while no such dialog or row exists
            // yet.
            PlcViewerTest.await("Dose=7", () -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && !PlcViewerTest.find(w, VariablesViewer.class).isEmpty()) {
                        JTable table = PlcViewerTest.find(w, JTable.class).get(0);
                        for (int row = 0; row < table.getRowCount(); row++) {
                            if ("Dose".equals(table.getValueAt(row, 0))) return "Dose=" + table.getValueAt(row, 5);
                        }
                    }
                }
                return "no dialog with Dose";
            });
        } finally {
            // Stops the panel's monitoring threads even when the wait fails.
            PlcProgramPanel.getInstance().stop();
        }
    }
}
