/*
 * Turns grid cells into pixel points and reads object positions from XML nodes:
 * searchObjectPosition finds the first "objPosition" child and hands it to getObjectPosition,
 * which reads its posX and posY attributes.
 */
package com.zentevo.services.plc.plcprograms;

import java.awt.geom.Point2D;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CellUtils {
    public static int HEADER_HEIGHT = 20;
    public static int COL_WIDTH = 20;

    public static Point2D getAbsoluteLocation(double colWidth, double rowHeight, int col, int row)
    {
        // Rows start below a fixed header offset, e.g. row 2 with rowHeight 15 gives 2*15+20 = 50.
        double y = row*rowHeight + HEADER_HEIGHT;
        // Column 3 with colWidth 10 gives 30+2+20 = 52.
        double x = col*colWidth + 2 + COL_WIDTH;
        return new Point2D.Double(Math.round(x), Math.round(y));
    }

    public static Point2D getObjectPosition(Node n)
    {
        double positionX = 0;
        double positionY = 0;
        Point2D.Double posit = new Point2D.Double();
        if (n.getAttributes() != null){
            for (int i = 0; i<n.getAttributes().getLength(); i++){
                String attName = n.getAttributes().item(i).getNodeName();
                String attValue = n.getAttributes().item(i).getNodeValue();
                try{
                    if (attName.equals("posX"))
                        positionX = Double.parseDouble(attValue);
                    if (attName.equals("posY"))
                       positionY = Double.parseDouble(attValue);
                }catch (Exception ex){
                    // A bad number resets both coordinates, though a later valid attribute can
                    // still set one again.
                    positionX = positionY = 0;
                }
            }
            posit.setLocation(positionX, positionY);
            return posit;
        }
        // A node without attributes yields (0,0).
        return posit;
    }

    public static Point2D searchObjectPosition(Node n){
        Point2D posit = null;
        try{
            if (n.getChildNodes() != null){
                NodeList l = n.getChildNodes();
                for (int i = 0; l != null && i < l.getLength(); i++){
                    Node e = l.item(i);
                    if (e != null && "objPosition".equals(e.getNodeName())){
                        posit = CellUtils.getObjectPosition(e);
                        // Only the first match counts; null comes back when there is none or the
                        // children can't be read.
                        return posit;
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
            posit = null;
        }
        return posit;
    }
}
