package com.zentevo.services.plc.plcprograms.parser;

import com.zentevo.services.plc.plcprograms.CellModel;
import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.constants.CellConstants;
import com.zentevo.services.plc.plcprograms.constants.Constants;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

import static com.zentevo.services.plc.plcprograms.builder.XefPlcProgramReader.children;

/**
 * The drawing of an LD source: its networks (networkLD, networkLL984) one after the other; each
 * typeLine is a row whose objects follow each other from column 0, and an object of several rows
 * (an emptyLine of nbRows, a block, an LL984 EquationNetworkBlock) moves the next line down.
 */
public class LDSourceParser
{
	public static CellModel parse(PlcProgram program, String signature, String prefix, Map functionBlocks, int language)
	{
		Element source = program.getSource();
		String cols = source.getAttribute(Constants.NBCOLS_ATT);
		CellModel model = new CellModel(program, cols.length() > 0 ? Integer.parseInt(cols) : 11, signature, prefix, functionBlocks, language);
		int row = 0;
		for (Iterator n = children(source, null).iterator(); n.hasNext();) {
			for (Iterator i = children((Element) n.next(), null).iterator(); i.hasNext();) {
				Element e = (Element) i.next();
				if (e.getTagName().equals("typeLine")) {
					int next = row + 1;
					for (Iterator c = children(e, null).iterator(); c.hasNext();) {
						Element cell = (Element) c.next();
						next = Math.max(next, model.addCell(row, cell.getTagName(), cell));
					}
					row = next;
				} else if (e.getTagName().equals(CellConstants.TEXTBOX)) {
					model.addTextBox(e.getTagName(), e);
				} else {
					model.addCell(row, e.getTagName(), e);
				}
			}
		}
		return model;
	}
}
