/*
 * Draws a PLC program on a grid in one of three layouts (0 ladder, 1 FBD, 2 SFC), using CellView
 * wrappers built from a CellModel, and registers the variables on screen for live monitoring. init
 * sets the layout, grid size and pixel size; setAllCells turns the model's text boxes, links,
 * cells and branch/joins into three view collections. paint records the clip and per-cell pixel
 * size, then draws the background, grid dots, text boxes, links, cells, tooltip and the pinned row
 * and column headers. monitoring(true, host) relies on that last clip and cell size to choose
 * visible variables; value changes then come back through monitoredVariableChanged to the model
 * and an optional listener.
 */
package com.zentevo.services.plc.plcprograms.ui.panel;

import com.zentevo.services.plc.plcprograms.Cell;
import com.zentevo.services.plc.plcprograms.CellModel;
import com.zentevo.services.plc.plcprograms.CellUtils;
import com.zentevo.services.plc.plcprograms.Link;
import com.zentevo.services.plc.plcprograms.comm.MonitorListener;
import com.zentevo.services.plc.plcprograms.comm.MonitorListenerManager;
import com.zentevo.services.plc.plcprograms.comm.ResynchMonitorListener;
import com.zentevo.services.plc.plcprograms.ui.CellLinkFBView;
import com.zentevo.services.plc.plcprograms.ui.CellView;
import com.zentevo.services.plc.plcprograms.ui.CellViewColors;
import com.zentevo.services.plc.plcprograms.ui.CellViewFactory;
import com.zentevo.services.plc.plcprograms.ui.CellViewUtils;
import com.zentevo.services.plc.plcprograms.ui.PlcProgramSectionLinkMgr;
import com.zentevo.services.plc.plcprograms.ui.PlcProgramTooltipMgr;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JScrollPane;

/**
 * The viewer passes itself as both the monitor listener and the resynchronization listener when
 * registering, so value changes arrive at monitoredVariableChanged; the two resynchronization
 * callbacks have empty bodies.
 */
@SuppressWarnings("serial")
public class PlcProgramGraphicalViewer extends PlcProgramViewer implements MonitorListener, ResynchMonitorListener {
    /**
     * Grid size in cells; the setters keep it at least 1, so the divisions by nbCol and nbRow in
     * setSize and the drawing methods are defined.
     */
    private int nbCol = 1;
    private int nbRow = 1;
    /**
     * Row height per unit of column width, set by init for each layout; setSize multiplies column
     * width by it, so a 30 px ladder column gives rows of about 20 px.
     */
    private float ratio = (float) 2 / (float) 3;
    /**
     * Static, so the default cell width chosen by one viewer's init is also the value any other
     * viewer's next init or setSize call sees.
     */
    private static int cellWidthDef = 30;
    // 0 = ladder, 1 = FBD, 2 = SFC
    private int lineStyle = 0;
    /**
     * Null until setAllCells; register and monitoredVariableChanged read their variables, items,
     * signature and prefix from it.
     */
    private CellModel cellModel = null;


    /**
     * Public static and mutable: a change affects size rounding and every drawing offset in all
     * viewers.
     */
    public static int BORDER_WIDTH = 2;
    /**
     * Height of the top band holding column labels; every grid y coordinate is shifted down by it.
     */
    public static int HEADER_HEIGHT = CellUtils.HEADER_HEIGHT;
    /**
     * Width of the left band holding row labels; every grid x coordinate is shifted right by it.
     */
    public static int COL_WIDTH = CellUtils.COL_WIDTH;
    
    /**
     * Text box views, painted first so links and cells draw over them.
     */
    private Collection textBoxesView = new Vector<>();
    /**
     * Link views; paint draws them in two passes, full links plus the vertical segments of
     * CellLinkFBView elements.
     */
    private Collection fbLinkView = new Vector<>();
    /**
     * Views of both cells and branch/joins; the name and point lookups search only this
     * collection.
     */
    private Collection cellView = new Vector<>();

    /**
     * Sub-steps per cell: 1 for ladder and FBD, 5 for SFC; it drives size rounding and the SFC
     * grid and headers.
     */
    int nbPointByCell = 1;

    /**
     * The tooltip and link managers receive this panel's mouse events from the constructor; the
     * tooltip manager is also handed to every view built by fillCellViewCollection.
     */
    private PlcProgramTooltipMgr tooltipMgr = new PlcProgramTooltipMgr(this);
    private PlcProgramSectionLinkMgr linkMgr = new PlcProgramSectionLinkMgr(this);

    /**
     * Its viewport position keeps the headers pinned while scrolling, and its viewport background
     * follows the monitoring state in paint.
     */
    private JScrollPane scrollpane = null;

    /**
     * Header label caches built lazily by initRowAndColStr at the size of the first call; init
     * nulls them so the next paint rebuilds them for the new grid.
     */
    String[] rowsStr = null;
    String[] colsStr = null;

    /**
     * Host given on the last unregister; the next unregister also clears its registrations.
     */
    private String previousHost = null;
    /**
     * Host of the current monitoring request; set by monitoring, nulled by unregister.
     */
    private String hostParam = null;
    int unusedIndex = 0;

    /**
     * Clip of the last paint in panel coordinates; paint(Collection, ...) dereferences it, so it
     * is only valid after paint(Graphics) has set it.
     */
    private Shape clip = null;

    /**
     * Pixel size of one grid cell from the last paint; -1 before any paint, and cell spans are
     * multiplied by these values to build visibility rectangles.
     */
    int wCell = -1;
    int hCell = -1;

    /**
     * Optional second receiver for forwarded variable changes.
     */
    MonitorListener monitorListener = null;

    /**
     * The scroll pane must be non-null, since paint and every header method read its viewport.
     */
    public PlcProgramGraphicalViewer(JScrollPane scp) {
        this.addMouseListener(tooltipMgr);
        this.addMouseMotionListener(tooltipMgr);
        this.addMouseListener(linkMgr);
        this.addMouseMotionListener(linkMgr);
        this.scrollpane = scp;
    }

    /**
     * Init the style <br>
     * 
     */
    public void init(int maxCol, int maxRow, int style) {
        // Old tooltips are cleared because the grid they were placed on is about to change.
        if (tooltipMgr != null)
            tooltipMgr.clearAllTooltips();

        this.setBackground(Color.WHITE);
        this.setForeground(Color.BLACK);

        // For a style outside 0 to 2 none of the branches below runs, so ratio, cellWidthDef and
        // nbPointByCell keep their previous values and paint draws no grid or headers.
        this.lineStyle = style;
        if (style == 0) {
            // cell ladder
            this.ratio = (float) 2 / (float) 3;
            cellWidthDef = 30;
            this.nbPointByCell = 1;
            // Ladder views get at least 12 rows, so a program of 5 rows is still shown on a 12-row
            // grid.
            if (maxRow < 12) {
                maxRow = 12;
            }

        }
        if (style == 1) {
            // cell fbd
            this.ratio = (float) 1;
            cellWidthDef = 16;
            this.nbPointByCell = 1;
            // FBD views get at least 50 rows.
            if (maxRow < 50) {
                maxRow = 50;
            }
        }
        if (style == 2) {
            // cell sfc
            this.ratio = (float) 5 / (float) 6;
            cellWidthDef = 85;
            this.nbPointByCell = 5;
            // SFC views get at least 10 rows, each five sub-steps tall.
            if (maxRow < 10) {
                maxRow = 10;
            }
        }

        // The setters clamp the counts to at least 1 and must run before setSize, which divides by
        // them.
        this.setNbCol(maxCol);
        this.setNbRow(maxRow);

        // Only the width matters here: setSize recomputes the height, so the second argument is
        // ignored apart from being passed on.
        this.setSize(cellWidthDef * maxCol, (int) (cellWidthDef * maxRow * ratio));

        // Dropping the label caches makes the next paint rebuild them for the new row and column
        // counts.
        this.colsStr = null;
        this.rowsStr = null;

    }

    /**
     * register refuses to monitor when this returns false, whatever host is given.
     */
    public boolean isMonitorable() {
        return super.isMonitored();
    }

    /**
     * Trims the width so that width minus both borders is a multiple of nbCol * nbPointByCell,
     * doubles it for ladders over 11 columns, and derives the height from column width, ratio and
     * nbRow, rounded down to a multiple of nbRow * nbPointByCell. Example for a ladder with 11
     * columns and 12 rows asked for 330 px: (330 - 4) % 11 = 7 gives 323; 323 / 11 = 29, and 29 *
     * 2/3 * 12 is about 232, which trims to 228.
     */
    public void setSize(int x, int y) {
        x = x - ((x - 2 * BORDER_WIDTH) % (nbCol * nbPointByCell));

        if (lineStyle == 0 && nbCol > 11)
            x *= 2;
        y = (int) ((x / nbCol) * ratio * nbRow);
        y = y - (y % (nbRow * nbPointByCell));
        this.setPreferredSize(new Dimension(x, y));
        super.setSize(x, y);
    }

    /**
     * Draw the panel <br>
     * 
     */

    private void drawLinesForLadder(Graphics g) {
        // Marks each grid intersection with a one-pixel dot, a drawLine whose start and end are
        // the same point, starting right of the row label band and below the header band.
        int w = this.getWidth() - BORDER_WIDTH - COL_WIDTH;
        int h = this.getHeight() - 0 - 0;
        int x1 = 0;
        int y1 = 0;
        int x2;
        int y2;
        int wCol = w / nbCol;
        int hRow = h / nbRow;

        // rows
        for (int j = 0; j < nbRow + 1; j++) {
            x1 = BORDER_WIDTH + COL_WIDTH;
            y1 = 0 + hRow * j + HEADER_HEIGHT;

            x2 = x1;
            y2 = y1;
            for (int i = 0; i < nbCol + 1; i++) {
                x2 = i * wCol + x1;
                g.drawLine(x2, y2, x2, y2);
            }
        }

        // While monitored, the 3 px left rail is drawn in the "on" color; the color is reset to
        // the foreground before the 2 px right rail.
        if (CellView.isMonitored())
            g.setColor(CellViewColors.getColorOn());

        // colonnes
        x1 = COL_WIDTH;
        y1 = 0 + HEADER_HEIGHT;
        x2 = x1;
        y2 = h;
        g.drawLine(x2, y1, x1, y2);
        g.drawLine(x2 + 1, y1, x1 + 1, y2);
        g.drawLine(x2 + 2, y1, x1 + 2, y2);

        g.setColor(this.getForeground());
        x2 = w + COL_WIDTH;
        y1 = 0 + HEADER_HEIGHT;
        y2 = h;
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x2 + 1, y1, x2 + 1, y2);

    }
    
    /**
     * With k = 10, every tenth row gets a dot at each column while the other rows get dots only on
     * every tenth column; row 3 of a 30-column grid has dots at columns 0, 10, 20 and 30.
     */
    private void drawLinesForFBD(Graphics g) {
        int w = this.getWidth() - BORDER_WIDTH - COL_WIDTH;
        int h = this.getHeight() - 0 - 0;
        int x1 = 0;
        int y1 = 0;
        int x2;
        int y2;
        int k = 10;
        int wCol = w / nbCol;
        int hRow = h / nbRow;
        // rows
        for (int j = 0; j < nbRow + 1; j++) {
            if (j % k == 0) {
                x1 = BORDER_WIDTH + COL_WIDTH;
                y1 = 0 + hRow * j + HEADER_HEIGHT;
                x2 = x1;
                y2 = y1;
                for (int i = 0; i < nbCol + 1; i++) {
                    x2 = i * wCol + x1;
                    g.drawLine(x2, y2, x2, y2);
                }
            } else {
                x1 = BORDER_WIDTH + COL_WIDTH;
                y1 = 0 + hRow * j + HEADER_HEIGHT;
                x2 = x1;
                y2 = y1;
                for (int i = 0; i < nbCol + 1; i += k) {
                    x2 = i * wCol + x1;
                    g.drawLine(x2, y2, x2, y2);
                }
            }

        }

    }

    /**
     * The local nbCol and nbRow hide the fields and count sub-steps, five per cell for SFC; rows
     * on a cell boundary get a dot at each sub-step, and the rows between get dots only on
     * cell-boundary columns.
     */
    private void drawLinesForSFC(Graphics g) {
        int w = this.getWidth() - BORDER_WIDTH - COL_WIDTH;
        int h = this.getHeight() - 0 - 0;
        int x1 = 0;
        int y1 = 0;
        int x2;
        int y2;
        int nbCol = this.nbCol * nbPointByCell;
        int nbRow = this.nbRow * nbPointByCell;

        int wCol = w / nbCol;
        int hRow = h / nbRow;

        for (int j = 0; j < nbRow + 1; j++) {

            if (j % nbPointByCell == 0) {
                // rows
                x1 = BORDER_WIDTH + COL_WIDTH;
                y1 = 0 + hRow * j + HEADER_HEIGHT;
                x2 = x1;
                y2 = y1;
                for (int i = 0; i < nbCol + 1; i++) {
                    x2 = i * wCol + x1;
                    g.drawLine(x2, y2, x2, y2);
                }
            } else {
                x1 = BORDER_WIDTH + COL_WIDTH;
                y1 = 0 + hRow * j + HEADER_HEIGHT;
                x2 = x1;
                y2 = y1;
                for (int i = 0; i < nbCol + 1; i += nbPointByCell) {
                    x2 = i * wCol + x1;
                    g.drawLine(x2, y2, x2, y2);
                }
            }

        }
    }

    /**
     * Each array holds nbRow + 1 or nbCol + 1 labels: ladder uses the index itself, FBD the index
     * plus coef, SFC the index plus one. An array that is already built is kept, so its size is
     * set by the first call after init.
     */
    private void initRowAndColStr(int nbRow, int nbCol, int coef, int offset) {
        // init rows numbers
        if (rowsStr == null) {
            rowsStr = new String[nbRow + 1];
            for (int i = 0; i <= nbRow; i++) {
                if (lineStyle == 0)
                    rowsStr[i] = String.valueOf(i);
                else if (lineStyle == 1)
                    rowsStr[i] = String.valueOf(i + coef);
                else if (lineStyle == 2)
                    rowsStr[i] = String.valueOf(i + 1);
            }
        }
        // init columns numbers
        if (colsStr == null) {
            colsStr = new String[nbCol + 1];
            for (int i = 0; i <= nbCol; i++) {
                if (lineStyle == 0)
                    colsStr[i] = String.valueOf(i);
                else if (lineStyle == 1)
                    colsStr[i] = String.valueOf(i + coef);
                else if (lineStyle == 2)
                    colsStr[i] = String.valueOf(i + 1);
            }
        }

    }

    /**
     * draw the limits of the panel with rows and columns number <br>
     * 
     */
    private void drawRowAndColNumbersForLadder(Graphics g) {
        // The row band sits at the viewport's x, so it stays in place when scrolling sideways; the
        // column band sits at the viewport's y, so it stays in place when scrolling down. Each
        // position is computed after its rectangle and label are drawn, so iteration i draws in
        // the band of grid row or column i - 1; label i > 0 thus sits over grid row i - 1, giving
        // "1" to the first row.
        int w = this.getWidth() - BORDER_WIDTH - COL_WIDTH;
        int h = this.getHeight() - 0 - 0;

        int wCol = w / nbCol;
        int hRow = h / nbRow;

        int w1 = wCol;

        int nbRow = this.nbRow + 1;
        int nbCol = this.nbCol + 1;

        int offset = 1;

        // Passing counts one larger than the grid lets the loops below read labels up to index
        // nbRow and nbCol.
        this.initRowAndColStr(nbRow, nbCol, offset, 0);

        // draw rows occurence
        Point pt = scrollpane.getViewport().getViewPosition();
        int offsetX = pt.x;
        int offsetY = pt.y;

        int x_rows = pt.x;
        int y_rows = 0;

        int x_rowsNb = pt.x;
        int y_rowsNb = 0;

        for (int i = 0; i < nbRow; i++) {
            CellViewUtils.paintRect(x_rows, y_rows - offsetY, COL_WIDTH, hRow, Color.lightGray, g);
            // write rows
            if (i > 0) {
                CellViewUtils.paintStringCentered(x_rowsNb, COL_WIDTH + x_rowsNb + BORDER_WIDTH, y_rowsNb + hRow / 2 - offsetY,
                        10, rowsStr[i], g);
            }
            y_rows = hRow * i + HEADER_HEIGHT + offsetY;
            y_rowsNb = y_rows;
        }
        // draw columns occurence
        x_rows = pt.x;
        y_rows = 0;

        x_rowsNb = pt.x;
        y_rowsNb = 0;

        for (int i = 0; i < nbCol; i++) {
            CellViewUtils.paintRect(x_rows - offsetX, offsetY, wCol, HEADER_HEIGHT, Color.lightGray, g);
            // write columns
            if (i > 0) {
                CellViewUtils.paintStringCentered(x_rowsNb - offsetX, x_rowsNb + w1 - offsetX, HEADER_HEIGHT / 2 + offsetY,
                        10, colsStr[i], g);
            }
            x_rows = wCol * i + BORDER_WIDTH + COL_WIDTH + offsetX;
            x_rowsNb = x_rows;
        }

    }

    /**
     * Bands are ten cells tall or wide and start at every tenth row or column; the label arrays
     * are built with coef 10, so index 0 shows "10" and index 10 shows "20". The loops run ten
     * steps past the grid so the last band still gets its label.
     */
    private void drawRowAndColNumbersForFBD(Graphics g) {
        int w = this.getWidth() - BORDER_WIDTH - COL_WIDTH;
        int h = this.getHeight() - 0 - 0;

        int wCol = w / nbCol;
        int hRow = h / nbRow;
        int k = 10;

        int nbRow = this.nbRow + k;
        int nbCol = this.nbCol + k;

        int offset = k;
        int hRowk = hRow * k;
        int wColk = wCol * k;

        this.initRowAndColStr(nbRow, nbCol, offset, 1);
        // The top-left corner is painted at the origin here and again at the scroll offset after
        // both loops, so the pinned corner covers the point where the row and column bands cross.
        CellViewUtils.paintRect(0, 0, COL_WIDTH + BORDER_WIDTH, HEADER_HEIGHT, Color.lightGray, g);

        // draw rows occurence
        Point pt = scrollpane.getViewport().getViewPosition();
        int offsetX = pt.x;
        int offsetY = pt.y;

        int x_rows = pt.x;
        int y_rows = 0;

        int x_rowsNb = pt.x + COL_WIDTH + BORDER_WIDTH;
        int y_rowsNb = 0;
        for (int i = 0; i < nbRow; i++) {
            y_rows = hRow * i + HEADER_HEIGHT + offsetY;
            y_rowsNb = y_rows;
            // write rows
            if (i % k == 0) {

                CellViewUtils.paintRect(x_rows, y_rows - offsetY, COL_WIDTH + BORDER_WIDTH, hRowk, Color.lightGray, g);
                CellViewUtils.paintStringCentered(x_rows, COL_WIDTH + x_rows, y_rowsNb + hRowk
                        / 2 - offsetY, 10, rowsStr[i], g);
            }

        }

        x_rows = pt.x;
        y_rows = 0;

        x_rowsNb = pt.x;
        y_rowsNb = 0;

        for (int i = 0; i < nbCol; i++) {

            x_rows = wCol * i + BORDER_WIDTH + COL_WIDTH + offsetX;
            x_rowsNb = x_rows;
            if (i % k == 0) {
                CellViewUtils.paintRect(x_rows - offsetX, offsetY, wColk, HEADER_HEIGHT, Color.lightGray, g);
                // write columns
                CellViewUtils.paintStringCentered(x_rowsNb - offsetX, x_rowsNb + wColk - offsetX, HEADER_HEIGHT / 2 + offsetY,
                        10, colsStr[i], g);
            }

        }
        CellViewUtils.paintRect(offsetX, offsetY, COL_WIDTH + BORDER_WIDTH, HEADER_HEIGHT, Color.lightGray, g);

    }

    /**
     * One band per whole cell, each nbPointByCell sub-steps tall or wide, labeled from "1" because
     * SFC labels are the index plus one.
     */
    private void drawRowAndColNumbersForSFC(Graphics g) {
        int w = this.getWidth() - BORDER_WIDTH - COL_WIDTH;
        int h = this.getHeight() - 0 - 0;

        int nbCol = this.nbCol * nbPointByCell;
        int nbRow = this.nbRow * nbPointByCell;

        int wCol = w / nbCol;
        int hRow = h / nbRow;
        int hRowk = hRow * nbPointByCell;
        int wColk = wCol * nbPointByCell;

        // Unlike the other layouts, the labels are built from the cell counts, not the sub-step
        // counts, matching the loops below that run once per cell.
        this.initRowAndColStr(this.nbRow, this.nbCol, nbPointByCell, 1);
        CellViewUtils.paintRect(0, 0, COL_WIDTH + BORDER_WIDTH, HEADER_HEIGHT, Color.lightGray, g);

        // draw rows occurence
        Point pt = scrollpane.getViewport().getViewPosition();
        int offsetX = pt.x;
        int offsetY = pt.y;

        int x_rows = pt.x;
        int y_rows = 0;

        int x_rowsNb = pt.x + COL_WIDTH + BORDER_WIDTH;
        int y_rowsNb = 0;
        for (int i = 0; i < this.nbRow; i++) {
            y_rows = hRowk * i + HEADER_HEIGHT + offsetY;
            y_rowsNb = y_rows;
            // write rows
            CellViewUtils.paintRect(x_rows, y_rows - offsetY, COL_WIDTH + BORDER_WIDTH, hRowk, Color.lightGray, g);
            CellViewUtils.paintStringCentered(x_rows, COL_WIDTH + x_rows, y_rowsNb
                    + hRowk / 2 - offsetY, 10, rowsStr[i], g);

        }

        x_rows = pt.x;
        y_rows = 0;

        x_rowsNb = pt.x;
        y_rowsNb = 0;

        for (int i = 0; i < this.nbCol; i++) {

            x_rows = wColk * i + BORDER_WIDTH + COL_WIDTH + offsetX;
            x_rowsNb = x_rows;
            CellViewUtils.paintRect(x_rows - offsetX, offsetY, wColk, HEADER_HEIGHT, Color.lightGray, g);
            // write columns
            CellViewUtils.paintStringCentered(x_rowsNb - offsetX, x_rowsNb + wColk - offsetX, HEADER_HEIGHT / 2 + offsetY,
                    10, colsStr[i], g);

        }
        CellViewUtils.paintRect(offsetX, offsetY, COL_WIDTH + BORDER_WIDTH, HEADER_HEIGHT, Color.lightGray, g);

    }

    /**
     * set the collections for the viewer <br>
     * 
     */

    public void setAllCells(CellModel cellModel) {
        // Child components and tooltip text positions are reset before the null check, so a null
        // model stops with these cleared but with the three view collections as they were.
        this.removeAll();
        tooltipMgr.clearTextPositions();
        this.cellModel = cellModel;
        if (this.cellModel == null)
            return;
        clearCellViewCollection(textBoxesView);
        clearCellViewCollection(fbLinkView);
        clearCellViewCollection(cellView);

        // Text boxes and links are built first; their order in the collections is the order in
        // which they are painted.
        fillCellViewCollection(cellModel.getTextBoxes(), textBoxesView, cellModel);

        fillCellViewCollection(cellModel.getLinks(), fbLinkView, cellModel);

        // Cells and branch/joins share one collection, so they are painted in the same pass and
        // both can be found by the lookup methods.
        fillCellViewCollection(cellModel.getAll(), cellView, cellModel);

        fillCellViewCollection(cellModel.getBranchAndJoins(), cellView, cellModel);

    }

    /**
     * Elements that are neither a Cell nor a Link make no view and are skipped; cells are built
     * with the model's function blocks.
     */
    private void fillCellViewCollection(Collection src, Collection dest, CellModel cm) {
        for (Iterator iter = src.iterator(); iter.hasNext();) {
            Object o = iter.next();
            CellView viewelt = null;
            if (o instanceof Cell) {
                viewelt = CellViewFactory.newCellView((Cell) o, cm.getFunctionBlocks());
            } else if (o instanceof Link) {
                viewelt = CellViewFactory.newCellView((Link) o);
            }
            if (viewelt != null) {
                dest.add(viewelt);
                viewelt.setTooltipMgr(tooltipMgr);
            }
        }
    }

    /**
     * Each view loses its tooltip manager before the collection is emptied; an exception while
     * iterating is printed, and then clear is not reached, so the collection is left as it was.
     */
    private void clearCellViewCollection(Collection c) {

        try {
            for (Iterator iter = c.iterator(); iter.hasNext();) {
                CellView viewelt = (CellView) iter.next();
                viewelt.setTooltipMgr(null);
            }
            c.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cell views are checked by a rectangle from their absolute location and their column and row
     * spans times wCell and hCell; link views count when any link point falls in the clip. Names
     * are added once per visible element, so the list can hold duplicates, and it stays empty
     * while clip is null.
     */
    private Collection _getVisibleVariableNames() {
        Collection list = new ArrayList();

        CellView e;
        Point2D pt;
        int w, h;
        Rectangle rec = null;

        for (Iterator iter = cellView.iterator(); iter.hasNext();) {
            e = (CellView) iter.next();
            w = 0;
            h = 0;
            rec = null;
            pt = e.getAbsoluteLocation();

            if (e.getCell() != null) {
                Point pt1 = new Point((int) pt.getX(), (int) pt.getY());
                w = wCell * e.getCell().getWidthCol();
                h = hCell * e.getCell().getHeightCol();
                rec = new Rectangle(pt1, new Dimension(w, h));
            }

            if (e.getLink() != null && clip != null) {
                boolean isVisible = false;
                for (Iterator iterator = e.getLink().getLinkPoints().iterator(); iterator.hasNext();) {
                    Link.LinkPoint lp = (Link.LinkPoint) iterator.next();
                    if (clip.contains(e.getAbsoluteLocation(lp.p))) {
                        isVisible = true;
                        break;
                    }
                }

                if (isVisible) {
                    list.addAll(e.getLink().getUsedVariableNames());
                }
            }

            if (clip != null && rec != null) {

                if (clip.intersects(rec)) {
                    list.addAll(e.getCell().getUsedVariableNames());
                }

            }

        }

        return list;
    }

    /**
     * Filters the model's variables and items to the names on screen and registers them for the
     * host with this viewer as both listeners. The monitored flag is set through a static on
     * CellView, which paint reads to pick the background.
     */
    private void register() {
        if (hostParam == null || !isMonitorable()) {
            CellView.setMonitored(false);
            return;
        }

        Collection list = _getVisibleVariableNames();

        Collection vars = CellModel.getVariablesFiltered(cellModel.getVariables(), list);
        Collection items = CellModel.getItemsFiltered(cellModel.getItems(), list);

        String registeredSignature = MonitorListenerManager.addToNamespaceAndRegister(hostParam, cellModel.getSignature(), cellModel
                .getPlcPrefix(), vars, items, this, this);

        // Monitoring is reported off only when registration returns no signature while the model
        // has one.
        if (registeredSignature == null && cellModel.getSignature() != null) {
            CellView.setMonitored(false);
        } else
            CellView.setMonitored(true);

        return;
    }

    /**
     * Both the previous and the current host are cleared; the current host then becomes the
     * previous one, so a later unregister still clears it.
     */
    private void unregister() {
        CellView.setMonitored(false);
        if (previousHost != null) {
            MonitorListenerManager.unRegisterAll(previousHost);
        }
        if (hostParam != null) {
            MonitorListenerManager.unRegisterAll(hostParam);
            previousHost = hostParam;
            hostParam = null;
        }
        return;
    }

    /**
     * The host is stored before either branch runs, so unregister also clears the host passed in
     * here.
     */
    public void monitoring(boolean toMonitor, String h) {
        hostParam = h;
        if (toMonitor)
            register();
        else
            unregister();

    }

    /**
     * Empty, so update draws nothing; paint fills the whole background itself.
     */
    public void update(Graphics g) {
    }

    public void paint(Graphics g) {
        if (g == null)
            return;
        
        // The clip is kept for _getVisibleVariableNames, so monitoring registration only sees what
        // the last paint covered. Before any paint it is null and no element counts as visible;
        // a paint without a clip (into an image, a printer) covers the whole viewer.
        clip = g.getClip();
        if (clip == null)
            clip = new Rectangle(getSize());
        
        // Layers are drawn back to front: background, grid dots, text boxes, links, cells,
        // tooltip, then headers, so the pinned headers cover content scrolled beneath them.
        int w = this.getWidth();
        int h = this.getHeight();

        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int wDiv = w - BORDER_WIDTH;
        int hDiv = h;

        // Cell size comes from the width minus one border: a 323 px ladder of 11 columns gives 321
        // / 11 = 29 px.
        wCell = wDiv / nbCol;
        hCell = hDiv / nbRow;

        Color c = g.getColor();
        // The viewport background follows the panel's, so any area outside the panel matches the
        // monitoring state.
        if (CellView.isMonitored()) {
            g.setColor(Color.LIGHT_GRAY);
            this.setBackground(Color.LIGHT_GRAY);
            this.scrollpane.getViewport().setBackground(Color.LIGHT_GRAY);
        } else {
            g.setColor(Color.WHITE);
            this.setBackground(Color.WHITE);
            this.scrollpane.getViewport().setBackground(Color.WHITE);
        }

        g.setColor(this.getBackground());
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(c);

        g.setColor(this.getForeground());

        if (lineStyle == 0)
            drawLinesForLadder(g);
        else if (lineStyle == 1)
            drawLinesForFBD(g);
        else if (lineStyle == 2)
            drawLinesForSFC(g);

        g.setColor(this.getForeground());

        this.paint(textBoxesView, wCell, hCell, g);

        // FBD link not vertical must cross element to be upper than them
        // but links must be below FB ladder top and bottom links always over
        // it
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        this.initColors(fbLinkView);
        if (this.lineStyle != 0) {
            this.paintVertical(fbLinkView, wCell, hCell, g);
            this.paint(fbLinkView, wCell, hCell, g);
        } else {
            this.paint(fbLinkView, wCell, hCell, g);
        }

        // Cell views are reset on every paint before their colors are set; link views only get
        // their colors set.
        this.reset(cellView);
        this.initColors(cellView);
        this.paint(cellView, wCell, hCell, g);

        // For ladder, vertical link segments are drawn after the cells so they lie over them.
        if (this.lineStyle == 0) {
            this.paintVertical(fbLinkView, wCell, hCell, g);
        }

        // display Tooltip
        tooltipMgr.paintTooTip(g);

        // Headers are drawn after the tooltip, so a tooltip under a header band is hidden.
        if (lineStyle == 0)
            drawRowAndColNumbersForLadder(g);
        else if (lineStyle == 1)
            drawRowAndColNumbersForFBD(g);
        else if (lineStyle == 2)
            drawRowAndColNumbersForSFC(g);

        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // The base class's painting runs last, over everything drawn here.
        super.paint(g);
    }

    /**
     * An element is drawn when its cell rectangle meets the clip or any of its link points lies in
     * it; SFC draws every element. Each drawn view is first sized to the cell size and given the
     * panel background.
     */
    private void paint(Collection list, int wCell, int hCell, Graphics g) {

        CellView e;
        Point2D pt;
        int w, h;
        int x, y;
        Rectangle rec = null;
        boolean ok = false;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            e = (CellView) iter.next();
            w = 0;
            h = 0;
            rec = null;
            ok = false;
            pt = e.getAbsoluteLocation();

            if (e.getCell() != null) {
                Point pt1 = new Point((int) pt.getX(), (int) pt.getY());
                w = wCell * e.getCell().getWidthCol();
                h = hCell * e.getCell().getHeightCol();
                rec = new Rectangle(pt1, new Dimension(w, h));
            }

            if (e.getLink() != null) {
                for (Iterator iterator = e.getLink().getLinkPoints().iterator(); iterator.hasNext();) {
                    Link.LinkPoint lp = (Link.LinkPoint) iterator.next();
                    if (clip.contains(e.getAbsoluteLocation(lp.p))) {
                        ok = true;
                        break;
                    }
                }
            }

            if (this.lineStyle == 2) {
                ok = true;
            }

            if (ok || (rec != null && clip.intersects(rec))) {
                e.setSize(wCell, hCell);
                e.setBackground(this.getBackground());
                e.paint(g);
            }

        }

    }

    /**
     * Only CellLinkFBView elements have vertical segments drawn here; the rest are skipped.
     */
    private void paintVertical(Collection list, int wCell, int hCell, Graphics g) {

        CellView e;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            e = (CellView) iter.next();
            if (e instanceof CellLinkFBView)
                ((CellLinkFBView) e).paintVertical(g);
        }

    }

    private void reset(Collection list) {
        CellView e;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            e = (CellView) iter.next();
            e.reset();
        }
    }

    private void initColors(Collection list) {
        CellView e;
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            e = (CellView) iter.next();
            e.initColors();
        }
    }

    public int getNbCol() {
        return nbCol;
    }

    /**
     * Zero or a negative count becomes 1, so -3 columns leaves a one-column grid.
     */
    public void setNbCol(int nbCol) {
        if (nbCol <= 0)
            nbCol = 1;
        this.nbCol = nbCol;
    }

    public int getNbRow() {
        return nbRow;
    }

    /**
     * Same clamp as setNbCol, keeping the row divisions defined.
     */
    public void setNbRow(int nbRow) {
        if (nbRow <= 0)
            nbRow = 1;
        this.nbRow = nbRow;
    }

    /**
     * The model is updated before the extra listener is told; either step is skipped when its
     * target is null.
     */
    public void monitoredVariableChanged(String name, String value) {
        if (cellModel != null)
            cellModel.monitoredVariableChanged(name, value);
        if (monitorListener != null)
            monitorListener.monitoredVariableChanged(name, value);
    }

    /**
     * Holds one listener; a new call replaces the old one, and null stops the forwarding.
     */
    public void setMonitorListener(MonitorListener monitorListener) {
        this.monitorListener = monitorListener;
    }

    public void needToResynchronize() {
    }

    public void ResetToResynchronize() {
    }

    /**
     * Matches instance names case-insensitively over cells and branch/joins only; the first match
     * in collection order wins, and null is returned when none matches, including for a null name.
     */
    public CellView getGraphicalObject(String name) {
        for (Iterator iter = cellView.iterator(); iter.hasNext();) {
            CellView cv = (CellView) iter.next();
            String insName = cv.getInstancename();
            if (insName != null && insName.equalsIgnoreCase(name))
                return cv;
        }
        return null;
    }
    
    /**
     * Returns the first cell view, in collection order, whose bounds contain the point, or null.
     */
    public CellView getGraphicalObject(Point p) {
        for (Iterator iter = cellView.iterator(); iter.hasNext();) {
            CellView cv = (CellView) iter.next();
            if (cv.getBounds().contains(p)) {
                return cv;
            }
        }
        return null;
        
    }

    /**
     * Same name match as getGraphicalObject, returning that view's absolute location, or null when
     * nothing matches.
     */
    public Point2D getPointOfgraphicalObject(String name) {
        for (Iterator iter = cellView.iterator(); iter.hasNext();) {
            CellView cv = (CellView) iter.next();
            String insName = cv.getInstancename();
            if (insName != null && insName.equalsIgnoreCase(name))
                return cv.getAbsoluteLocation();
        }
        return null;
    }
    
    private CellModel getCellModel() {
        return this.cellModel;
    }

}
