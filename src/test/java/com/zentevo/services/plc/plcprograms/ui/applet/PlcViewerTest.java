/*
 * Tests start the viewer on the example XEF file through PlcViewer.start and hand it a plain
 * JPanel whose validate lays out the whole component tree, so the panel is sized as in a shown
 * window even without a display. Small helpers find components by class, by pixel point or by tree
 * node name. The await helper polls the Swing event queue until a value matches, because monitored
 * values reach the UI from other threads. Tests with a host write a temporary file of values, name
 * it in the plc.file system property and later change values through PlcMemory.write. One test
 * runs the viewer in a JVM of its own to check its usage message and exit status.
 */
package com.zentevo.services.plc.plcprograms.ui.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.schneiderautomation.util.control.PlcMemory;
import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.images.ImagePool;
import com.zentevo.services.plc.plcprograms.ui.CellView;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramConsole;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramGraphicalViewer;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramScriptViewer;
import com.zentevo.services.plc.plcprograms.ui.tree.PlcProgramTree;
import com.zentevo.services.plc.plcprograms.utils.PlcProgramsResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the viewer does from its start, on the panel without a window.
 */
class PlcViewerTest
{
    /**
     * A fresh directory for each test, holding the values file and any captured standard error.
     */
    @TempDir
    Path dir;

    /**
     * Runs after every test, because the logger's console and the selected colour are static and
     * would otherwise carry over from the showConsole and selectedColor options into later tests.
     */
    @AfterEach
    void reset()
    {
        Logger.setConsole(null);
        // Orange is the colour the last test expects to remain after an option value of "green".
        CellView.FOREGROUND_SELECTED_COLOR = Color.ORANGE;
    }

    /** The viewer's start on the example file, in a window that is a plain panel. */
    static PlcProgramPanel open(String... args) throws Exception
    {
        // Swing calls validate when the viewer adds or swaps components, so overriding it here is
        // what makes each new viewer get a size.
        JPanel window = new JPanel(new BorderLayout()) {
            public void validate()
            {
                layOut(this); // as a shown window lays out; without a display nothing does
            }
        };
        // The coordinates used with at, such as (500, 350) for the centre and y=680 near the
        // bottom edge, assume this 1000 by 700 size.
        window.setSize(1000, 700);
        // FILE always comes first, and the caller's arguments follow in their given order.
        String[] all = new String[args.length + 1];
        all[0] = "FILE=examples/demo.xef";
        System.arraycopy(args, 0, all, 1, args.length);
        return PlcViewer.start(all, window);
    }

    /**
     * Lays out each container before recursing into its children, so a child already has its size
     * when its own layout runs.
     */
    static void layOut(Component c)
    {
        if (c instanceof Container) {
            ((Container) c).doLayout();
            for (Component child : ((Container) c).getComponents()) layOut(child);
        }
    }

    /** What the panel shows at that point once laid out. */
    static <T> T at(Component panel, int x, int y, Class<T> type)
    {
        layOut(panel);
        // getDeepestComponentAt returns the innermost component at the point, and
        // getAncestorOfClass then walks up its parents to the first one of the requested type;
        // when none matches, the cast of null returns null.
        return type.cast(SwingUtilities.getAncestorOfClass(type, SwingUtilities.getDeepestComponentAt(panel, x, y)));
    }

    /**
     * Collects in depth-first pre-order, so the result follows the containers' component order;
     * the tests rely on this when they take index 0 as the logical tree and index 1 as the
     * functional one.
     */
    static <T> List<T> find(Component c, Class<T> type)
    {
        List<T> res = new ArrayList<>();
        if (type.isInstance(c)) res.add(type.cast(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) res.addAll(find(child, type));
        }
        return res;
    }

    /**
     * Matches the string form of each node's user object and returns the first match in the
     * enumeration. It returns null when no node has that name, which the removal test uses as
     * proof of absence.
     */
    static TreePath path(PlcProgramTree tree, String name)
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (name.equals(String.valueOf(n.getUserObject()))) return new TreePath(n.getPath());
        }
        return null;
    }

    static String text(Component c)
    {
        // Takes the first text area below the component, so it throws if there is none.
        return find(c, JTextArea.class).get(0).getText();
    }

    /**
     * At most 100 rounds, each of which flushes pending event-queue work with an empty
     * invokeAndWait and then sleeps 50 ms, so about five seconds in all. The final assertEquals
     * reports the last value seen.
     */
    static void await(Object expected, Supplier<Object> actual) throws Exception
    {
        for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(50);
        }
        assertEquals(expected, actual.get());
    }

    @Test
    void opensOnTheFileWithBothTreesAndShowsTheSelectedSection() throws Exception
    {
        PlcProgramPanel panel = open();
        List<PlcProgramTree> trees = find(panel, PlcProgramTree.class);
        // The first tree found holds Events; the second groups Dosing under the container's
        // station, plant and process nodes.
        assertEquals(2, trees.size());
        PlcProgramTree logical = trees.get(0);
        assertNotNull(path(logical, "Events"));
        assertEquals("[root, demo, Station, Plant, Process, Dosing]", String.valueOf(path(trees.get(1), "Dosing")));

        // Selecting a node swaps the shown viewer: a text section gives a script viewer, and a
        // drawn section gives a graphical viewer that replaces it.
        logical.setSelectionPath(path(logical, "Dosing"));
        assertTrue(text(find(panel, PlcProgramScriptViewer.class).get(0)).contains("Dose := Dose + 1;"));
        logical.setSelectionPath(path(logical, "Conveyor"));
        assertEquals(1, find(panel, PlcProgramGraphicalViewer.class).size());
        assertEquals(0, find(panel, PlcProgramScriptViewer.class).size());
        // the section shown, called again by name: its drawing, not the logo
        panel.setSelectedSection("Conveyor|Timer1@demo");
        assertEquals(1, find(panel, PlcProgramGraphicalViewer.class).size());
    }

    @Test
    void withAHostTheSectionIsAnimatedAndTheTreeShowsItsConditionVariable() throws Exception
    {
        // The values file the monitoring reads while HOST is set: a signature line, then
        // name=value pairs.
        Path plc = dir.resolve("plc.txt");
        Files.write(plc, List.of("SIGNATURE=DEMO-0001", "Running=1", "%MW12=7"));
        System.setProperty("plc.file", plc.toString());
        PlcProgramPanel panel = open("HOST=localhost", "SECTION=Dosing@demo");
        try {
            PlcProgramScriptViewer viewer = find(panel, PlcProgramScriptViewer.class).get(0);
            // Waits until the monitored value has been appended after the source line as a
            // comment.
            await(true, () -> text(viewer).contains("Dose := Dose + 1;    (* Dose=7 *)"));
            PlcProgramTree tree = find(panel, PlcProgramTree.class).get(0);
            // The supplier renders the node again on every poll, so the icon follows the
            // variable's current value; the JLabel is searched for because the renderer's
            // component may wrap it.
            Supplier<Object> icon = () -> {
                Object node = path(tree, "Dosing").getLastPathComponent();
                Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, true, 0, false);
                return find(c, JLabel.class).get(0).getIcon();
            };
            // With Running=1 the icon is condition_on.png, and after writing 0 it turns to
            // condition_off.png.
            await(ImagePool.getImage("condition_on.png"), icon);
            PlcMemory.write("Running", "0");
            await(ImagePool.getImage("condition_off.png"), icon);

            // both trees are repainted, the functional one too
            PlcProgramTree functional = find(panel, PlcProgramTree.class).get(1);
            CountDownLatch repainted = new CountDownLatch(1);
            // This manager only records which component asked for a repaint and paints nothing;
            // the latch opens on the first request from the functional tree, within two seconds.
            RepaintManager.setCurrentManager(new RepaintManager() {
                public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
                {
                    if (c == functional) repainted.countDown();
                }
            });
            assertTrue(repainted.await(2, TimeUnit.SECONDS));

            // a drawing's monitoring ends when another section is shown
            panel.setSelectedSection("Conveyor@demo");
            // The monitoring flag is static on CellView and is set while a drawing is shown.
            assertTrue(CellView.isMonitored());
            panel.setSelectedSection("Dosing@demo");
            await(false, CellView::isMonitored);

            // a drawing scrolled: its monitoring restarts, the condition still follows its variable
            panel.setSelectedSection("Conveyor@demo");
            // Running is set back to 1 while the drawing is shown, so the next change to 0 can
            // only be seen if monitoring still runs after the scroll.
            PlcMemory.write("Running", "1");
            await(ImagePool.getImage("condition_on.png"), icon);
            // The graphical viewer sits in a viewport inside a scroll pane, hence the two
            // getParent calls.
            JScrollBar bar = ((JScrollPane) find(panel, PlcProgramGraphicalViewer.class).get(0).getParent().getParent()).getVerticalScrollBar();
            // Toggling valueIsAdjusting on the event thread acts like the end of a scroll-bar
            // drag.
            SwingUtilities.invokeAndWait(() -> {
                bar.setValueIsAdjusting(true);
                bar.setValueIsAdjusting(false);
            });
            PlcMemory.write("Running", "0");
            await(ImagePool.getImage("condition_off.png"), icon);
        } finally {
            // Passing null puts back the default manager, and stopping the panel in finally ends
            // its threads even when an assertion fails.
            RepaintManager.setCurrentManager(null);
            panel.stop();
        }
        // the paint thread ends with the panel
        Field field = PlcProgramPanel.class.getDeclaredField("paintThread");
        field.setAccessible(true);
        Thread paint = (Thread) field.get(panel);
        paint.join(2000);
        assertFalse(paint.isAlive());
    }

    /** The class's main in a JVM of its own, its standard error to err. */
    static Process run(Class<?> main, Path err, String... args) throws Exception
    {
        // Runs the same java binary with the same class path, so the child JVM sees the compiled
        // classes and examples directory.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        // Standard output is discarded so that a full pipe cannot block the child, and standard
        // error goes to the given file for the assertions.
        return new ProcessBuilder(cmd).redirectError(err.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Test
    void withoutFileTheStartPrintsItsUsageAndExitsWithStatus1() throws Exception
    {
        // HOST without FILE; the usage line must open the error output and the exit status must be
        // 1.
        Process viewer = run(PlcViewer.class, dir.resolve("err"), "HOST=localhost");
        assertTrue(viewer.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, viewer.exitValue());
        assertTrue(Files.readString(dir.resolve("err")).startsWith("usage: PlcViewer FILE=<XEF file>"));
    }

    @Test
    void aSectionWithoutContainerChangesNothingAndIsLogged() throws Exception
    {
        // Standard error is redirected only around the start, and the finally restores it even if
        // the start throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        PlcProgramPanel panel;
        try {
            panel = open("SECTION=Dosing");
        } finally {
            System.setErr(err);
        }
        // A SECTION value without an "@container" part selects no node.
        assertNull(find(panel, PlcProgramTree.class).get(0).getSelectionPath());
        // The logged line is the resource message followed directly by the section name.
        assertTrue(log.toString().contains(PlcProgramsResources.getString(
                "com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel.selected_section_error") + "Dosing"), log.toString());
    }

    /**
     * Selects the node, then sends a typed space through the panel, which toggles that node's
     * check box.
     */
    static void space(PlcProgramPanel panel, PlcProgramTree tree, String name)
    {
        tree.setSelectionPath(path(tree, name));
        panel.dispathEventToTreeView(new KeyEvent(tree, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ' '));
    }

    @Test
    void checkBoxesToggleCheckAllUncheckAllAndTheCheckedAreRemoved() throws Exception
    {
        PlcProgramPanel panel = open();
        PlcProgramTree tree = find(panel, PlcProgramTree.class).get(0);
        space(panel, tree, "Dosing");
        // A second space on the same node unchecks it, so the checked list is empty again.
        assertEquals("[Dosing]", panel.getSelectedPlcPrograms().toString());
        space(panel, tree, "Dosing");
        assertEquals("[]", panel.getSelectedPlcPrograms().toString());
        panel.checkAll();
        // checkAll checks every program of the container, so the counts match.
        assertEquals(panel.getPlcProgramContainer().getPlcPrograms().size(), panel.getSelectedPlcPrograms().size());
        panel.uncheckAll();
        assertEquals("[]", panel.getSelectedPlcPrograms().toString());

        // Only Dosing and Counter are checked; removeChecked drops them from both trees, while the
        // unchecked Mixer stays.
        space(panel, tree, "Dosing");
        space(panel, tree, "Counter");
        panel.removeChecked();
        List<PlcProgramTree> trees = find(panel, PlcProgramTree.class);
        assertNull(path(trees.get(0), "Counter"));
        assertNull(path(trees.get(0), "Dosing"));
        assertNull(path(trees.get(1), "Dosing"));
        assertNotNull(path(trees.get(0), "Mixer"));
    }

    @Test
    void optionsShowTheSectionAloneAddTheConsoleAndColourTheSelectedObject() throws Exception
    {
        // Without the tree the section viewer fills the window, so its centre point lands in the
        // script viewer.
        PlcProgramPanel alone = open("showTreeview=false", "SECTION=Dosing@demo");
        assertEquals(0, find(alone, PlcProgramTree.class).size());
        assertTrue(text(at(alone, 500, 350, PlcProgramScriptViewer.class)).contains("Dose := Dose + 1;"));

        PlcProgramPanel withConsole = open("showConsole=true", "SECTION=Dosing@demo");
        assertNotNull(at(withConsole, 500, 350, PlcProgramScriptViewer.class));
        // The console is laid out along the bottom edge, below the viewer, and its text is filled
        // in asynchronously, hence await.
        PlcProgramConsole console = at(withConsole, 500, 680, PlcProgramConsole.class);
        await(true, () -> text(console).contains("Autoselect de la section Dosing"));

        open("selectedColor=#00FF00", "SECTION=Mixer|MixTimer@demo");
        // The return value of open is not used; getInstance gives the panel the last start
        // created.
        PlcProgramGraphicalViewer viewer = find(PlcProgramPanel.getInstance(), PlcProgramGraphicalViewer.class).get(0);
        BufferedImage img = new BufferedImage(viewer.getWidth(), viewer.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 2; i++) { // the first paint sizes the objects
            Graphics2D g = img.createGraphics();
            viewer.paint(g);
        }
        // Counts pixels of exactly pure green inside the selected timer's bounds; more than 10
        // shows that the selection was drawn in the option's colour.
        Rectangle r = viewer.getGraphicalObject("MixTimer").getBounds();
        int green = 0;
        for (int x = r.x; x < r.x + r.width; x++) {
            for (int y = r.y; y < r.y + r.height; y++) {
                if (img.getRGB(x, y) == Color.GREEN.getRGB()) green++;
            }
        }
        assertTrue(green > 10, "pixels of the selected colour: " + green);
        // "green" is not taken as a colour value, so the colour set by the earlier start stays
        // unchanged.
        PlcProgramPanel.getInstance().setOption("selectedColor", "green");
        assertEquals(Color.ORANGE, CellView.FOREGROUND_SELECTED_COLOR);
    }
}
