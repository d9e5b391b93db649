package com.zentevo.services.plc.plcprograms.parser;

import com.zentevo.services.plc.plcprograms.CellModel;
import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.constants.CellConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import static com.zentevo.services.plc.plcprograms.builder.XefPlcProgramReader.children;

/**
 * The drawing of an FBD source: its blocks at their positions, its text boxes, then its links
 * from a block's pin (parentObjectName, pinName) to another's.
 */
public class FBDSourceParser
{
	public static CellModel parse(PlcProgram program, String signature, String prefix, Map functionBlocks, int language)
	{
		CellModel model = new CellModel(program, 0, signature, prefix, functionBlocks, language);
		parseNetworks(model, program, CellConstants.FBD_LINK_FB, CellConstants.LINK_SOURCE, CellConstants.LINK_DESTINATION, Collections.EMPTY_LIST);
		return model;
	}

	/**
	 * Adds the objects of each network of the program's source to the model (those named in
	 * branches as branches and joints), then its links (linkTag elements) from the srcTag end to
	 * the dstTag end.
	 */
	static void parseNetworks(CellModel model, PlcProgram program, String linkTag, String srcTag, String dstTag, Collection branches)
	{
		List links = new ArrayList();
		for (Iterator n = children(program.getSource(), null).iterator(); n.hasNext();) {
			for (Iterator i = children((Element) n.next(), null).iterator(); i.hasNext();) {
				Element e = (Element) i.next();
				String tag = e.getTagName();
				if (tag.equals(linkTag)) {
					links.add(e);
				} else if (branches.contains(tag)) {
					model.addBranchAndJoin(tag, e);
				} else if (tag.equals(CellConstants.TEXTBOX)) {
					model.addTextBox(tag, e);
				} else {
					model.addCell(0, tag, e);
				}
			}
		}
		for (Iterator i = links.iterator(); i.hasNext();) {
			Element e = (Element) i.next();
			model.addLink(end(e, srcTag), end(e, dstTag));
		}
	}

	/**
	 * "object.pin", or the object's name for an end without pin.
	 */
	private static String end(Element link, String tag)
	{
		Element e = children(link, tag).get(0);
		String pin = e.getAttribute(CellConstants.LINK_PIN_NAME);
		return e.getAttribute(CellConstants.LINK_PARENT_OBJECT_NAME) + (pin.length() > 0 ? "." + pin : "");
	}
}
