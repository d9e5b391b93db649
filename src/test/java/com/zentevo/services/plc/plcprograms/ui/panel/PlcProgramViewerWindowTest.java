/*
 * Drives the Conveyor program's graphical viewer against the simulated PLC file and checks that
 * the Start contact and the variables dialog follow the PLC. The PLC file is written first, with
 * Start=1. Monitoring is then started from another thread while the AWT tree lock is held, so the
 * dialog gets built while values are arriving. The contact's colour is read from rendered pixels
 * and the dialog's value from its table, each polled until it matches. Start is then written as 0
 * and both are checked again before monitoring is stopped.
 */
package com.zentevo.services.plc.plcprograms.ui.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.schneiderautomation.util.control.PlcMemory;
import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.PlcProgramContainer;
import com.zentevo.services.plc.plcprograms.comm.MonitorListenerManager;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A monitored drawing on the simulated PLC, with the variables dialog (a window: run on a display).
 */
class PlcProgramViewerWindowTest
{
    @TempDir
    Path dir;

    /** "on", "off" or "" by the colour of most coloured pixels of the contact Start at (0, 0). */
    static String contactState(PlcProgramGraphicalViewer v)
    {
        // Each call renders the viewer again, so every poll from await sees the current drawing.
        BufferedImage img = PlcProgramViewerTest.render(v);
        Rectangle r = v.getGraphicalObject(PlcProgramViewerTest.centre(v, 0, 0)).getBounds();
        int on = 0, off = 0;
        // The loop skips 3 pixels at each side of the bounds. A pixel counts as on when green
        // beats red by more than 40, as in (0,200,0); it counts as off when red beats green by
        // more than 40. Grey pixels count as neither.
        for (int x = r.x + 3; x < r.x + r.width - 3; x++) { // the symbol, not the power rail left of it
            for (int y = r.y; y < r.y + r.height; y++) {
                Color c = new Color(img.getRGB(x, y));
                if (c.getGreen() > c.getRed() + 40) on++;
                if (c.getRed() > c.getGreen() + 40) off++;
            }
        }
        // A tie, including no coloured pixel at all, gives "".
        return on > off ? "on" : off > on ? "off" : "";
    }

    static void await(String expected, java.util.function.Supplier<String> actual) throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, about 5 s, then asserts on a fresh value so a failure
        // shows the last state.
        for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) Thread.sleep(50);
        assertEquals(expected, actual.get());
    }

    @Test
    void contactOfASetVariableIsDrawnOnFollowsThePlcAndTheVariablesDialogShowsValues() throws Exception
    {
        // The test is skipped without a display, since it needs real windows.
        assumeFalse(GraphicsEnvironment.isHeadless());
        Path plc = dir.resolve("plc.txt");
        Files.write(plc, List.of("SIGNATURE=DEMO-0001", "Start=1", "%M10=0", "Motor=0"));
        System.setProperty("plc.file", plc.toString());
        PlcProgramContainer ctnr = PlcProgramViewerTest.read("examples/demo.xef");
        PlcProgram conveyor = PlcProgramViewerTest.program(ctnr, "Conveyor");
        PlcProgramGraphicalViewer v = (PlcProgramGraphicalViewer) PlcProgramViewerTest.view(conveyor, "plc", null);
        PlcProgramViewerTest.render(v);
        // the dialog is built anew while the PLC sends its values (held back by the AWT tree lock
        // held here): it shows them all the same, unchanged as they stay
        for (Window w : Window.getWindows()) w.setVisible(false);
        // The static varDlg field is cleared by reflection, so monitorViewer builds the dialog
        // anew.
        Field built = PlcProgramViewerFactory.class.getDeclaredField("varDlg");
        built.setAccessible(true);
        built.set(null, null);
        Thread monitor = new Thread(() -> PlcProgramViewerFactory.monitorViewer(true, conveyor, "plc", true));
        synchronized (v.getTreeLock()) {
            monitor.start();
            Thread.sleep(1500);
        }
        // After join, monitorViewer has returned; the values still reach the viewer through the
        // 500 ms PLC poll.
        monitor.join();
        await("on", () -> contactState(v));
        JDialog dialog = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isVisible()) dialog = (JDialog) w;
        }
        // The path to the table follows the dialog's layout: content pane, then VariablesViewer,
        // then a scroll pane's view. This fails if no visible JDialog was found.
        JTable table = (JTable) ((JScrollPane) ((VariablesViewer) dialog.getContentPane().getComponent(0)).getComponent(0)).getViewport().getView();
        java.util.function.Supplier<String> start = () -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 5 is the one the test reads as the variable's value.
                if ("Start".equals(table.getValueAt(row, 0))) return "Start=" + table.getValueAt(row, 5);
            }
            return "no Start";
        };
        await("Start=1", start);

        // The PLC file is rewritten here, so the next poll delivers Start=0 to both the contact
        // and the table.
        PlcMemory.write("Start", "0");
        await("off", () -> contactState(v));
        await("Start=0", start);
        // Monitoring of "plc" is switched off and its listener unregistered, ending what this test
        // started.
        PlcProgramViewerFactory.monitorViewer(false, conveyor, "plc", true);
        MonitorListenerManager.unRegister("plc");
    }
}
