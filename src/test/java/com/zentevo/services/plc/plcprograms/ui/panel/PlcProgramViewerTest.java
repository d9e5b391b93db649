/*
 * Tests read the example XEF file with XefPlcProgramReader, pick a program by name and get its
 * viewer from PlcProgramViewerFactory, which wraps the viewer in a scroll pane. Graphical viewers
 * are painted twice into an image; centre maps grid coordinates to pixels with the viewer's
 * border, column and header offsets, at names the object at a cell and checks that it left ink,
 * and ink counts dark pixels in a rectangle. Script viewers are checked through the text of their
 * first child. The last test gives a panel its own reader, so that a click on a call can replace
 * the scroll pane's view with the called section.
 */
package com.zentevo.services.plc.plcprograms.ui.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentevo.services.plc.plcprograms.Cell;
import com.zentevo.services.plc.plcprograms.Link;
import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.PlcProgramContainer;
import com.zentevo.services.plc.plcprograms.builder.XefPlcProgramReader;
import com.zentevo.services.plc.plcprograms.parser.ChartSourceParser;
import com.zentevo.services.plc.plcprograms.ui.CellEquationNetworkBlockView;
import com.zentevo.services.plc.plcprograms.ui.CellView;
import com.zentevo.services.plc.plcprograms.ui.PlcProgramTooltipMgr;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The sections of the example XEF file through the viewer factory, as the panel shows them.
 */
class PlcProgramViewerTest
{
    static PlcProgramContainer read(String file) throws Exception
    {
        XefPlcProgramReader reader = new XefPlcProgramReader();
        reader.setFilePath(file);
        // The reader only needs the file path set before this call.
        return reader.getPlcProgramContainer(null);
    }

    /**
     * Throws IllegalArgumentException carrying the name when no program matches, so a misspelt
     * name fails clearly.
     */
    static PlcProgram program(PlcProgramContainer ctnr, String name)
    {
        for (Object p : ctnr.getPlcPrograms()) {
            if (((PlcProgram) p).getName().equals(name)) return (PlcProgram) p;
        }
        throw new IllegalArgumentException(name);
    }

    static PlcProgramViewer view(PlcProgram p, String host, PlcProgramPanel panel)
    {
        PlcProgramContainer c = p.getPlcProgramContainer();
        // The factory returns the viewer wrapped in a scroll pane, and the viewport's view is the
        // viewer itself.
        JScrollPane scroll = (JScrollPane) PlcProgramViewerFactory.getViewer(c.getSignature(), c.getPlcPrefix(), p, null, host, false, panel);
        return (PlcProgramViewer) scroll.getViewport().getView();
    }

    /** Paints twice, as the panel repaints: views are sized by the first paint. An image's graphics have no clip. */
    static BufferedImage render(Component v)
    {
        BufferedImage img = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        v.paint(g);
        v.paint(g);
        return img;
    }

    /** The pixel centre of a grid cell, as the viewer lays out its grid. */
    static Point centre(PlcProgramGraphicalViewer v, double col, double row)
    {
        // Each cell is the viewer's width minus BORDER_WIDTH divided by the column count, and its
        // height divided by the row count. For example, a 400-pixel-high viewer with 10 rows gives
        // h=40, so row 3 centres at 3.5*40 = 140 plus HEADER_HEIGHT; x also gets BORDER_WIDTH and
        // COL_WIDTH added.
        double w = (v.getWidth() - PlcProgramGraphicalViewer.BORDER_WIDTH) / v.getNbCol(), h = v.getHeight() / v.getNbRow();
        return new Point((int) ((col + 0.5) * w) + PlcProgramGraphicalViewer.BORDER_WIDTH + PlcProgramGraphicalViewer.COL_WIDTH, (int) ((row + 0.5) * h) + PlcProgramGraphicalViewer.HEADER_HEIGHT);
    }

    /** The object at a grid cell, "tag variable", and that it is drawn (ink inside its bounds). */
    static String at(PlcProgramGraphicalViewer v, BufferedImage img, double col, double row)
    {
        // Returns null for an empty cell before any ink check.
        CellView view = v.getGraphicalObject(centre(v, col, row));
        if (view == null) return null;
        Rectangle r = view.getBounds();
        // Leaves out two pixel rows at the top and bottom of the bounds, then needs at least one
        // dark pixel inside.
        assertTrue(ink(img, r.x, r.y + 2, r.width, r.height - 4) > 0, "drawn at " + col + "," + row);
        Cell cell = view.getCell();
        // Gives the cell's name alone, or its name, a space and its variable name.
        return cell.getName() + (cell.getVariableName() != null ? " " + cell.getVariableName() : "");
    }

    static int ink(BufferedImage img, int x, int y, int w, int h)
    {
        int n = 0;
        // The loops are clipped to the image, so rectangles reaching past its edges do not throw.
        for (int i = Math.max(0, x); i < Math.min(img.getWidth(), x + w); i++) {
            for (int j = Math.max(0, y); j < Math.min(img.getHeight(), y + h); j++) {
                // Only the lowest byte, the blue channel, is tested: anything under 200 counts as
                // ink, so light pixels do not.
                if ((img.getRGB(i, j) & 0xff) < 200) n++;
            }
        }
        return n;
    }

    @Test
    void ladderSectionDrawsItsObjectsAtTheirCellsAndAnLl984EquationBlock() throws Exception
    {
        PlcProgramContainer ctnr = read("examples/demo.xef");
        PlcProgramGraphicalViewer v = (PlcProgramGraphicalViewer) view(program(ctnr, "Conveyor"), null, null);
        BufferedImage img = render(v);
        // Objects spanning several cells show up more than once; for example, the same FFBBlock
        // answers at (1,3) and (3,5).
        assertEquals(Arrays.asList("contact Start", "contact %M10", "HLink", "HLink", "coil Motor", "contact Motor", "VLink",
                "contact Pulse", "FFBBlock", "FFBBlock", "HLink", "coil Alarm", "contact Alarm", "coil SR_Reset"),
                Arrays.asList(at(v, img, 0, 0), at(v, img, 1, 0), at(v, img, 2, 0), at(v, img, 8, 0), at(v, img, 9, 0),
                        at(v, img, 0, 1), at(v, img, 1, 1), at(v, img, 0, 3), at(v, img, 1, 3), at(v, img, 3, 5),
                        at(v, img, 4, 3), at(v, img, 8, 3), at(v, img, 0, 6), at(v, img, 9, 6)));
        // An empty cell gives null.
        assertEquals(null, at(v, img, 5, 1));
        assertEquals("Timer1 : TON", v.getGraphicalObject("Timer1").getTooltipText());
        // the rung meets Timer1's first input (IN) and first output (Q) at mid-row
        Point in = centre(v, 1, 3), q = centre(v, 3, 3);
        // The checks scan a quarter of a cell in width over three rows. With w=40 the box is 10 by
        // 3 pixels, and at least 10 dark pixels there means a line runs across it.
        int w = v.getWidth() / v.getNbCol();
        assertTrue(ink(img, in.x - w / 2, in.y - 1, w / 4, 3) >= w / 4, "IN");
        assertTrue(ink(img, q.x + w / 4, q.y - 1, w / 4, 3) >= w / 4, "Q");

        v = (PlcProgramGraphicalViewer) view(program(ctnr, "Legacy"), null, null);
        img = render(v);
        assertEquals("contact %M1 EquationNetworkBlock coilLL984 %M2", at(v, img, 0, 0) + " " + at(v, img, 1, 0) + " " + at(v, img, 10, 0));
        assertTrue(v.getGraphicalObject(centre(v, 5, 3)) instanceof CellEquationNetworkBlockView);
        // the equation, centred in the block
        Point p = centre(v, 5, 3);
        // A 40 by 30 pixel box around the centre of cell (5,3) must hold more than 20 dark pixels
        // of equation text.
        assertTrue(ink(img, p.x - 20, p.y - 15, 40, 30) > 20);
    }

    @Test
    void fbdSectionDrawsBlocksPinsLinkAndTextBoxAndSfcChartItsObjects() throws Exception
    {
        PlcProgramContainer ctnr = read("examples/demo.xef");
        PlcProgramGraphicalViewer v = (PlcProgramGraphicalViewer) view(program(ctnr, "Mixer"), null, null);
        BufferedImage img = render(v);
        // The three function blocks at their top-left cells; any cell a block covers gives its
        // tooltip, here (5,3).
        assertEquals("FFBBlock FFBBlock FFBBlock", at(v, img, 4, 2) + " " + at(v, img, 7, 5) + " " + at(v, img, 14, 2));
        assertEquals("FBI_1 : AND", v.getGraphicalObject(centre(v, 5, 3)).getTooltipText());
        // the pins' stubs (FBI_1's IN1 and OUT rows), the link between them, the text box
        Point in1 = centre(v, 4, 2.5), out = centre(v, 7, 2.5), link = centre(v, 11, 2.5);
        int w = v.getWidth() / v.getNbCol();
        assertTrue(ink(img, in1.x - w / 2, in1.y - 1, w / 4, 3) > 0);
        assertTrue(ink(img, out.x + w / 4, out.y - 1, w / 4, 3) > 0);
        // At least 2w dark pixels over a 2w-wide, 3-row band means the link runs through it, while
        // the same band 3w lower must stay empty.
        assertTrue(ink(img, link.x - w, link.y - 1, 2 * w, 3) >= 2 * w);
        assertEquals(0, ink(img, link.x - w, link.y + 3 * w, 2 * w, 3));
        Point box = centre(v, 10, 8.5);
        assertTrue(ink(img, box.x - 3 * w, box.y - 3, 6 * w, 6) > 30);

        PlcProgram chart = program(ctnr, "Filling");
        v = (PlcProgramGraphicalViewer) view(chart, null, null);
        img = render(v);
        // The SFC objects by cell, with transitions followed by their condition variable when they
        // have one.
        assertEquals(Arrays.asList("step", "altBranch", "transition Start", "transition %M20", "step", "step",
                "transition", "transition Level_Low", "altJoint", "jumpSFC"),
                Arrays.asList(at(v, img, 0, 0), at(v, img, 0, 1), at(v, img, 0, 2), at(v, img, 1, 2), at(v, img, 0, 3),
                        at(v, img, 1, 3), at(v, img, 0, 4), at(v, img, 1, 4), at(v, img, 1, 5), at(v, img, 0, 6)));
        assertEquals("Drain", v.getGraphicalObject(centre(v, 1, 3)).getInstancename());
        // the link from the step Init to the branch below it, centre to centre
        Link l = (Link) ChartSourceParser.parse(chart, ctnr.getSignature(), ctnr.getPlcPrefix(), ctnr.getFunctionBlocks(), 2)
                .getLinks().iterator().next();
        assertEquals("[0.5,0.5, 0.5,1.0, 0.5,1.5]", Arrays.toString(l.getLinkPoints().stream()
                .map(lp -> ((Link.LinkPoint) lp).p.getX() + "," + ((Link.LinkPoint) lp).p.getY()).toArray()));
    }

    static String text(PlcProgramViewer v)
    {
        // Script viewers keep their text area as their first child.
        return ((JTextArea) v.getComponent(0)).getText();
    }

    @Test
    void stAndIlSectionsShowAsTextAndOtherLanguagesFallBackToUnmonitoredText() throws Exception
    {
        PlcProgramContainer ctnr = read("examples/demo.xef");
        PlcProgramViewer st = view(program(ctnr, "Dosing"), "plc", null);
        // ST is shown exactly as the program's source text and can be monitored.
        assertEquals(program(ctnr, "Dosing").getSourceText(), text(st));
        assertTrue(st.isMonitorable());
        assertEquals("LD Pulse\nADD %MW11, 1\nST %MW11", text(view(program(ctnr, "Counter"), "plc", null)));

        // An in-memory program whose only element is LL984Text, a language without a dedicated
        // viewer.
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<program><LL984Text>A B</LL984Text></program>"))).getDocumentElement();
        PlcProgram other = new PlcProgram("Other", null, null, e, (Element) e.getFirstChild(), ctnr);
        PlcProgramViewer v = view(other, "plc", null);
        // Such a program falls back to a script viewer that shows the raw text and cannot be
        // monitored.
        assertTrue(v instanceof PlcProgramScriptViewer);
        assertEquals("A B", text(v));
        assertFalse(v.isMonitorable());
    }

    @Test
    void tooltipShowsTheVariableUnderTheMouseAndClickOnACallSelectsItsSection() throws Exception
    {
        // The panel gets its own reader, which lets a click on a call load the called section.
        PlcProgramPanel panel = new PlcProgramPanel();
        XefPlcProgramReader reader = new XefPlcProgramReader();
        reader.setFilePath("examples/demo.xef");
        panel.setPlcProgramReader(reader);
        PlcProgramContainer ctnr = read("examples/demo.xef");
        PlcProgramGraphicalViewer v = (PlcProgramGraphicalViewer) view(program(ctnr, "Conveyor"), null, panel);
        JScrollPane scroll = (JScrollPane) v.getParent().getParent();
        // The first paint sizes the objects, so the mouse events below find them at their cells.
        render(v);

        Point p = centre(v, 0, 0);
        v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_MOVED, 0, 0, p.x, p.y, 0, false));
        // The tooltip manager is one of the viewer's mouse-motion listeners and is picked out by
        // its type.
        PlcProgramTooltipMgr tooltip = (PlcProgramTooltipMgr) Arrays.stream(v.getMouseMotionListeners())
                .filter(l -> l instanceof PlcProgramTooltipMgr).findFirst().get();
        assertEquals("Start", tooltip.getText());
        BufferedImage img = render(v);
        // After the move, a repaint draws the tooltip on the viewer itself: the pixel 16 pixels
        // right of and below the pointer must have the RGB value 0xffffe1.
        assertEquals(0xffffe1, img.getRGB(p.x + 16, p.y + 16) & 0xffffff);

        p = centre(v, 9, 6);
        // A single click at cell (9,6), where the coil SR_Reset is drawn.
        v.dispatchEvent(new MouseEvent(v, MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 1, false));
        // The click replaced the scroll pane's view with the called section's script viewer.
        JComponent shown = (JComponent) scroll.getViewport().getView();
        assertTrue(text((PlcProgramViewer) shown).startsWith("Dose := 0;"));
    }
}
