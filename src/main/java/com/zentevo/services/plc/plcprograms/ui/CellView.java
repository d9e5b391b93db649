/*
 * Paints one cell of a program drawing according to its element name (contacts, coils, blocks,
 * text boxes, and SFC steps, transitions, branches and jumps), and builds its tooltip. Every paint
 * is bracketed by prePaint and postPaint: prePaint picks the colour from the selection and, while
 * the shared monitored flag is set, from the live value; postPaint restores the colour. For ladder
 * cells, postPaint also stores in the model whether power leaves the cell. The next cell's
 * isLeftAvailable reads that status, so cells further left must be painted first. reset clears the
 * stored status.
 */
package com.zentevo.services.plc.plcprograms.ui;

import com.zentevo.services.plc.plcprograms.BooleanStatus;
import com.zentevo.services.plc.plcprograms.Cell;
import com.zentevo.services.plc.plcprograms.CellModel;
import com.zentevo.services.plc.plcprograms.CellUtils;
import com.zentevo.services.plc.plcprograms.FunctionBlockInstance;
import com.zentevo.services.plc.plcprograms.Link;
import com.zentevo.services.plc.plcprograms.constants.CellConstants;
import com.zentevo.services.plc.plcprograms.constants.Constants;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Iterator;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * The view of one cell (or link) of a drawing: its symbol and variable, in the colour of its live
 * value while monitored. The viewer sets its size to one grid cell before painting it.
 */
@SuppressWarnings("serial")
public class CellView extends JComponent
{
	public static Color FOREGROUND_SELECTED_COLOR = Color.ORANGE;
	/**
	 * Static, so one switch turns live colouring and tooltip values on or off for every view at
	 * once.
	 */
	private static boolean monitored = false;

	protected Cell cell = null;
	protected Link link = null;
	private PlcProgramTooltipMgr tooltipMgr = null;
	private boolean selected = false;
	/**
	 * Colour of the Graphics saved by prePaint and put back by postPaint, so one view's colour
	 * does not carry into whatever is drawn next.
	 */
	private Color oldColor = null;

	public static boolean isMonitored() { return monitored; }
	public static void setMonitored(boolean m) { monitored = m; }

	/**
	 * A view holds a cell or a link. Methods that find no cell fall back to the link, so one of
	 * the two must be set before asking for a tooltip or a colour.
	 */
	public void setCell(Cell cell)
	{
		this.cell = cell;
		init();
	}

	public void setLink(Link link)
	{
		this.link = link;
		init();
	}

	/**
	 * Called once the cell is set.
	 */
	protected void init()
	{
	}

	public Cell getCell() { return cell; }
	public Link getLink() { return link; }
	public void setTooltipMgr(PlcProgramTooltipMgr mgr) { tooltipMgr = mgr; }
	public void setSelected(boolean selected) { this.selected = selected; }

	public String getInstancename()
	{
		return cell != null ? cell.getInstanceName() : null;
	}

	/**
	 * The pixel location of the cell's top left corner (of a link: its source).
	 */
	public Point2D getAbsoluteLocation()
	{
		if (cell == null) return getAbsoluteLocation(link.getSourcePoint());
		return CellUtils.getAbsoluteLocation(getWidth(), getHeight(), (int) cell.getCol(), (int) cell.getRow());
	}

	public Point2D getAbsoluteLocation(Point2D p)
	{
		// Maps grid coordinates to pixels: x is scaled by the cell width and shifted by COL_WIDTH
		// plus 2, y is scaled by the cell height and shifted by HEADER_HEIGHT. With 40 by 30
		// cells, grid point (3, 2) lands at 122 + COL_WIDTH, 60 + HEADER_HEIGHT.
		return new Point2D.Double(p.getX() * getWidth() + 2 + CellUtils.COL_WIDTH, p.getY() * getHeight() + CellUtils.HEADER_HEIGHT);
	}

	/**
	 * The pixels the cell covers.
	 */
	public Rectangle getBounds()
	{
		if (cell == null) return super.getBounds();
		Point2D p = getAbsoluteLocation();
		// A cell spans at least one column even when its width is 0, and heightCol rows. Two
		// columns and three rows of 40 by 30 cells give an 80 by 90 rectangle.
		return new Rectangle((int) p.getX(), (int) p.getY(), getWidth() * Math.max(1, cell.getWidthCol()), getHeight() * cell.getHeightCol());
	}

	/**
	 * The text of the tooltip: the variable (with its value while monitored), or the block.
	 */
	public String getTooltipText()
	{
		String v = getVariable();
		if (v != null) {
			// A value is added only while monitored and when it is known, for example "Start = 1".
			// Otherwise the bare variable name is shown.
			String value = monitored ? getRTValue(v) : null;
			return value != null ? v + " = " + value : v;
		}
		FunctionBlockInstance fbi = cell != null ? cell.getFunctionBlockInstance() : null;
		return fbi != null ? fbi.getName() + " : " + fbi.getTypeName() : getInstancename();
	}

	protected String getVariable()
	{
		return cell != null ? cell.getVariableName() : link.getVariableName();
	}

	protected String getRTValue(String name)
	{
		return cell != null ? cell.getRTValue(name) : link.getRTValue();
	}

	public void initColors()
	{
		setForeground(selected ? FOREGROUND_SELECTED_COLOR : Color.BLACK);
	}

	/**
	 * Forgets the power flow of the last paint.
	 */
	public void reset()
	{
		// A null status makes isOut false, so the next cell sees no power from this one until this
		// one is painted again.
		if (isLadder()) cell.getModel().setCellStatus(cell.getCol(), cell.getRow(), null);
	}

	private boolean isLadder()
	{
		return cell != null && cell.getCodeMode() == Constants.CODE_MODE_LADDER;
	}

	/**
	 * True when the live value of the cell's expression is known (for ladder links: always).
	 */
	public boolean isExpressionAvailable()
	{
		String v = getVariable();
		// Without a variable, only ladder horizontal and vertical link cells count as available,
		// because their state comes from power flow. A link view without a variable is never
		// available.
		if (v == null) return cell != null && (CellConstants.LD_HORIZONTAL_LINK.equals(cell.getName()) || CellConstants.isVLink(cell.getName()));
		return getRTValue(v) != null;
	}

	/**
	 * True when the cell shows "on": its variable set (not set for inverted symbols); a ladder
	 * link when power reaches it.
	 */
	public boolean isExpressionOn()
	{
		String v = getVariable();
		if (v == null) return isLeftAvailable();
		// Inversion flips the reading: a closed contact whose variable is "1" shows off, and one
		// whose variable is "0" shows on.
		return isExpressionOn(v) != isInverted();
	}

	public boolean isExpressionOn(String expression)
	{
		String v = expression != null ? getRTValue(expression) : null;
		// Only "1" or "true", in any case, counts as on; an unknown (null) value counts as off.
		return "1".equals(v) || "true".equalsIgnoreCase(v);
	}

	private boolean isInverted()
	{
		if (cell == null) return false;
		String type = cell.getProperty(CellConstants.CONTACT_TYPE);
		return CellConstants.CLOSED_CONTACT.equals(type) || CellConstants.N_CONTACT.equals(type)
				|| CellConstants.NOT_COIL.equals(cell.getProperty(CellConstants.COIL_TYPE))
				|| "true".equalsIgnoreCase(cell.getProperty(CellConstants.SFC_TRANSITION_INVERT_LOGIC));
	}

	/**
	 * True when power reaches the left side of a ladder cell: the left rail, the cell before it,
	 * or a vertical link to the row above or below.
	 */
	protected boolean isLeftAvailable()
	{
		if (!isLadder()) return false;
		CellModel m = cell.getModel();
		double c = cell.getCol(), r = cell.getRow();
		// Power comes from the left rail at column 0, from the cell before in the same row, or
		// through a vertical link. A vertical link at this cell joins the row above; one in the
		// row below joins that row.
		return c == 0 || isOut(m, c, r) || (isVLinkAt(m, c, r) && isOut(m, c, r - 1))
				|| (isVLinkAt(m, c, r + 1) && isOut(m, c, r + 1));
	}

	private static boolean isOut(CellModel m, double c, double r)
	{
		Cell prev = m.getPreviousCell(c, r);
		// The status is looked up at the previous cell's column in row r, where that cell's
		// postPaint stored it.
		BooleanStatus s = prev != null ? m.getCellStatus(prev.getCol(), r) : null;
		return s != null && s.isOn();
	}

	private static boolean isVLinkAt(CellModel m, double c, double r)
	{
		Cell v = m.getCell(c, r);
		return v != null && CellConstants.isVLink(v.getName());
	}

	/**
	 * Sets the colour: selected, else on/off while monitored and known, else the foreground.
	 */
	protected void prePaint(Graphics g)
	{
		oldColor = g.getColor();
		Color c = getForeground();
		// Selection wins over monitoring, and a cell whose value is unknown keeps its foreground
		// colour.
		if (!selected && monitored && isExpressionAvailable()) {
			c = isExpressionOn() ? CellViewColors.getColorOn() : CellViewColors.getColorOff();
		}
		g.setColor(c);
	}

	/**
	 * Keeps the power flow the ladder cell hands to its right, and restores the colour.
	 */
	protected void postPaint(Graphics g)
	{
		if (isLadder()) {
			// Only an LL984 contact whose expression is off stops power; every other ladder cell
			// passes on whatever reaches its left side. For example, an on contact at column 0
			// stores ON, and the cell after it then sees power.
			boolean passes = !CellConstants.LL984_CONTACT.equals(cell.getName()) || isExpressionOn();
			cell.getModel().setCellStatus(cell.getCol(), cell.getRow(), BooleanStatus.valueOf(passes && isLeftAvailable()));
		}
		g.setColor(oldColor);
	}

	public void paint(Graphics g)
	{
		// A view holding only a link draws nothing here.
		if (cell == null) return;
		prePaint(g);
		Point2D p = getAbsoluteLocation();
		double x = p.getX(), y = p.getY(), w = getWidth(), h = getHeight();
		double cx = x + w / 2, my = y + h / 2;
		int font = CellViewUtils.getFontSize(getHeight(), cell.getCodeMode());
		String name = cell.getName();
		String var = cell.getVariableName();
		switch (name) {
			case CellConstants.LL984_CONTACT: {
				String type = cell.getProperty(CellConstants.CONTACT_TYPE);
				// A contact is two stubs, up to 35% and from 65% of the width, with two plates
				// over the middle half of the height. A closed contact adds a slash, and P or N
				// contacts add that letter.
				CellViewUtils.drawLine(x, my, x + w * 0.35, my, g);
				CellViewUtils.drawLine(x + w * 0.65, my, x + w, my, g);
				CellViewUtils.drawLine(x + w * 0.35, y + h * 0.25, x + w * 0.35, y + h * 0.75, g);
				CellViewUtils.drawLine(x + w * 0.65, y + h * 0.25, x + w * 0.65, y + h * 0.75, g);
				if (CellConstants.CLOSED_CONTACT.equals(type)) CellViewUtils.drawLine(x + w * 0.3, y + h * 0.75, x + w * 0.7, y + h * 0.25, g);
				if (CellConstants.P_CONTACT.equals(type)) CellViewUtils.paintStringCentered((int) x, (int) (x + w), (int) my, font, "P", g);
				if (CellConstants.N_CONTACT.equals(type)) CellViewUtils.paintStringCentered((int) x, (int) (x + w), (int) my, font, "N", g);
				label(var, x, y, w, font, g);
				break;
			}
			case CellConstants.COIL:
			case CellConstants.COILLL984: {
				CellViewUtils.drawLine(x, my, x + w * 0.35, my, g);
				CellViewUtils.drawLine(x + w * 0.65, my, x + w, my, g);
				// The coil is an oval covering the middle 30% of the width and half the height.
				g.drawOval((int) (x + w * 0.35), (int) (y + h * 0.25), (int) (w * 0.3), (int) (h * 0.5));
				String type = cell.getProperty(CellConstants.COIL_TYPE);
				String[] types = {CellConstants.NOT_COIL, CellConstants.SET_COIL, CellConstants.RESET_COIL, CellConstants.P_COIL,
						CellConstants.N_COIL, CellConstants.CALL_COIL, CellConstants.HALT_COIL, CellConstants.HASH_COIL, CellConstants.L_COIL};
				for (int i = 0; i < types.length; i++) {
					// The coil type's index in types picks the letter at the same index, so
					// SET_COIL at 1 gives "S" and HASH_COIL at 7 gives "#". Both hold nine
					// entries.
					if (types[i].equals(type)) CellViewUtils.paintStringCentered((int) x, (int) (x + w), (int) my, font, "/SRPNCH#L".substring(i, i + 1), g);
				}
				label(var, x, y, w, font, g);
				break;
			}
			case CellConstants.LD_HORIZONTAL_LINK:
				// Spans widthCol cells, so a 3-column link is 3w long.
				CellViewUtils.drawLine(x, my, x + w * cell.getWidthCol(), my, g);
				break;
			case CellConstants.VLINK:
				// Runs up the left edge from the middle of the row above to the middle of this
				// row, which is why isLeftAvailable treats a vertical link as joining row r-1 to
				// row r.
				CellViewUtils.drawLine(x, my - h, x, my, g);
				break;
			case CellConstants.FFBLOCK_NAME:
				paintBlock(x, y, w, h, font, g);
				break;
			case "compareBlock":
			case "operateBlock":
			case CellConstants.TEXTBOX: {
				// Text boxes show their element text; compare and operate blocks show their
				// expression, or their statement when there is none.
				String text = CellConstants.TEXTBOX.equals(name) ? cell.getNode().getTextContent().trim()
						: cell.getProperty(CellConstants.LD_EXPRESSION) != null ? cell.getProperty(CellConstants.LD_EXPRESSION) : cell.getProperty(CellConstants.LD_STATEMENT);
				double tw = w * cell.getWidthCol(), th = h * cell.getHeightCol();
				g.drawRect((int) x, (int) y, (int) tw, (int) th);
				// The text is cut to the box width minus 4 pixels.
				CellViewUtils.paintStringCentered((int) x, (int) (x + tw), (int) (y + th / 2), font, CellViewUtils.trunckString(text, font, (int) tw - 4, g), g);
				break;
			}
			case CellConstants.SFC_STEP_SFC:
			case CellConstants.SFC_STEP_TYPE_MACRO: {
				CellViewUtils.drawLine(cx, y, cx, y + h * 0.2, g);
				CellViewUtils.drawLine(cx, y + h * 0.8, cx, y + h, g);
				CellViewUtils.paintRect(x + w * 0.2, y + h * 0.2, w * 0.6, h * 0.6, getBackground(), g);
				String type = cell.getProperty(CellConstants.SFC_STEP_TYPE);
				// An initial step gets a second frame 3 pixels inside the first.
				if (CellConstants.SFC_STEP_TYPE_INIT.equals(type)) g.drawRect((int) (x + w * 0.2) + 3, (int) (y + h * 0.2) + 3, (int) (w * 0.6) - 6, (int) (h * 0.6) - 6);
				// A macro step is recognised by its type or by its element name, and gets bars at
				// 30% and 70% of the height.
				if (CellConstants.SFC_STEP_TYPE_MACRO.equals(type) || CellConstants.SFC_STEP_TYPE_MACRO.equals(name)) {
					CellViewUtils.drawLine(x + w * 0.2, y + h * 0.3, x + w * 0.8, y + h * 0.3, g);
					CellViewUtils.drawLine(x + w * 0.2, y + h * 0.7, x + w * 0.8, y + h * 0.7, g);
				}
				CellViewUtils.paintStringCentered((int) x, (int) (x + w), (int) my, font, cell.getInstanceName(), g);
				break;
			}
			case CellConstants.SFC_TRANSITION_SFC: {
				CellViewUtils.drawLine(cx, y, cx, y + h, g);
				g.fillRect((int) (cx - w * 0.15), (int) my - 1, (int) (w * 0.3), 3);
				// The condition is the variable, or the section name when there is none, with "NOT
				// " in front when the transition is inverted.
				String cond = var != null ? var : cell.getProperty(CellConstants.SFC_SECTION_NAME);
				if (cond != null && isInverted()) cond = "NOT " + cond;
				CellViewUtils.paintString(cx + w * 0.18, my, font, cond, false, g);
				break;
			}
			case CellConstants.SFC_ALT_BRANCH:
			case CellConstants.SFC_PAR_BRANCH:
			case CellConstants.SFC_ALT_JOINT:
			case CellConstants.SFC_PAR_JOINT: {
				// A branch has its trunk in the top half and its legs in the bottom half; a joint
				// is the reverse. Legs stand at each column centre, so with 3 columns of 40 pixels
				// the bar runs from cx to cx + 80.
				boolean branch = name.endsWith("Branch");
				double last = cx + w * (cell.getWidthCol() - 1);
				CellViewUtils.drawLine(cx, branch ? y : my, cx, branch ? my : y + h, g);
				for (int i = 0; i < cell.getWidthCol(); i++) {
					CellViewUtils.drawLine(cx + w * i, branch ? my : y, cx + w * i, branch ? y + h : my, g);
				}
				CellViewUtils.drawLine(cx, my, last, my, g);
				// Parallel ones get a second bar 3 pixels below the first.
				if (name.startsWith("par")) CellViewUtils.drawLine(cx, my + 3, last, my + 3, g);
				break;
			}
			case CellConstants.SFC_JUMP_SFC:
				CellViewUtils.drawLine(cx, y, cx, my, g);
				// A downward arrowhead 10 pixels wide and 8 tall, with the target name to its
				// right.
				g.fillPolygon(new int[] {(int) cx - 5, (int) cx + 5, (int) cx}, new int[] {(int) my, (int) my, (int) my + 8}, 3);
				CellViewUtils.paintString(cx + 8, my + 4, font, cell.getInstanceName(), false, g);
				break;
			default:
				break;
		}
		postPaint(g);
	}

	private static void label(String var, double x, double y, double w, int font, Graphics g)
	{
		// The variable is centred over two cell widths, from half a cell left of the cell to half
		// a cell right of it, one point smaller than the symbol font.
		CellViewUtils.paintStringCentered((int) (x - w / 2), (int) (x + w * 1.5), (int) (y + font / 2), font - 1, var, g);
	}

	/**
	 * A function block: its body, type and instance names, and its pins with their effective
	 * parameters outside.
	 */
	private void paintBlock(double x, double y, double w, double h, int font, Graphics g)
	{
		double bw = w * cell.getWidthCol(), bh = h * cell.getHeightCol();
		// The body is inset a quarter cell on each side and half a row at top and bottom, so a 3
		// by 4 block of 40 by 30 cells gets a 100 by 90 body.
		CellViewUtils.paintRect(x + w * 0.25, y + h * 0.5, bw - w * 0.5, bh - h, getBackground(), g);
		FunctionBlockInstance fbi = cell.getFunctionBlockInstance();
		if (fbi != null) {
			// The instance name sits above the body, and the type name just inside its top edge.
			CellViewUtils.paintStringCentered((int) x, (int) (x + bw), (int) (y + h * 0.2), font, fbi.getName(), g);
			CellViewUtils.paintStringCentered((int) x, (int) (x + bw), (int) (y + h * 0.5 + font), font, fbi.getTypeName(), g);
		}
		// Pass 0 draws getPins(true) on the left edge with stubs pointing right; pass 1 draws
		// getPins(false) on the right edge with stubs pointing left.
		for (int k = 0; k < 2; k++) {
			int i = 0;
			for (Iterator it = cell.getPins(k == 0).iterator(); it.hasNext(); i++) {
				Element pin = (Element) it.next();
				// Outside ladder code, pin i sits on row line i + 1: the second pin of a block at
				// y is at y + 2h, or at y + 1.5h in ladder.
				double py = y + h * (i + (isLadder() ? 0.5 : 1)); // LD: mid-row, where the rung runs
				double px = k == 0 ? x : x + bw;
				double in = k == 0 ? w * 0.25 : -w * 0.25;
				CellViewUtils.drawLine(px, py, px + in, py, g);
				if ("true".equalsIgnoreCase(pin.getAttribute(Constants.FBBLOCK_INVERTED_PIN_ATT))) {
					// An inverted pin gets a 6-pixel circle at the middle of its stub.
					g.drawOval((int) (px + in / 2 - 3), (int) py - 3, 6, 6);
				}
				// The formal parameter is written inside the body just past the stub, and the
				// effective one outside the edge, half a font higher.
				CellViewUtils.paintString(px + in * 1.2, py, font - 2, pin.getAttribute(Constants.FBBLOCK_FORMAL_PARAMETER_ATT), k == 1, g);
				CellViewUtils.paintString(px - in * 0.2, py - font / 2, font - 2, pin.getAttribute(Constants.FBBLOCK_EFFECTIVE_PARAMETER_ATT), k == 0, g);
			}
		}
	}
}
