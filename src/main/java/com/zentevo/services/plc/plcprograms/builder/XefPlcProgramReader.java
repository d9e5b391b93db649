/*
 * Builds a PlcProgramContainer from the XEF file given to setFilePath, which must be called first.
 * The DOM tree is walked in a fixed order: logic configuration (the module tree plus a map from
 * section name to its descriptor attributes), then variables, then function-block and program
 * elements in document order. readProgram relies on the first two steps when it resolves
 * activation conditions. Any exception stops the read and is only logged, so the returned
 * container may be partly filled.
 */
package com.zentevo.services.plc.plcprograms.builder;

import com.zentevo.services.plc.plcprograms.FunctionBlockInstance;
import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.LogicConf;
import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.PlcProgramContainer;
import com.zentevo.services.plc.plcprograms.PlcSection;
import com.zentevo.services.plc.plcprograms.PlcTask;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import static com.zentevo.services.plc.plcprograms.constants.Constants.*;

/**
 * Reads a PLC project exported as an XEF (XML) file: its sections (program and SFCProgram
 * elements), variables (dataBlock), function-block types (FBSource, EFBSource) and logic
 * configuration (logicConf). The container is named after the file; the root's signature
 * attribute is the application signature, and the container's name is the PLC prefix.
 */
public class XefPlcProgramReader implements PlcProgramReaderInterface
{
	/** the event sections' kinds, placed in the "Events" task */
	private static final List EVENT_SECTIONS = Arrays.asList(new String[] {"Timer", "Evt"});
	/** the elementary types monitoring supports; variables of other types are unsupported */
	private static final List SUPPORTED_TYPES = Arrays.asList(new String[] {"BOOL", "EBOOL", "INT", "UINT",
			"DINT", "UDINT", "REAL", "TIME", "DATE", "TOD", "DT", "STRING", "BYTE", "WORD", "DWORD"});

	/**
	 * Stays null until setFilePath accepts a path to an existing regular file; a rejected path
	 * keeps the previous file.
	 */
	private File file = null;

	public void setFilePath(String filepath) throws FileNotFoundException
	{
		File f = new File(filepath);
		if (!f.isFile()) throw new FileNotFoundException(filepath);
		file = f;
	}

	public PlcProgramContainer getPlcProgramContainer(PlcProgramContainer container)
	{
		if (container == null) {
			// The extension is removed whatever its case, so "Line1.XEF" gives "Line1"; a name
			// without that extension is kept whole.
			container = new PlcProgramContainer(file.getName().replaceFirst("\\.[xX][eE][fF]$", ""), null, true);
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			container.setSignature(root.hasAttribute(PLCV_SIGNATURE) ? root.getAttribute(PLCV_SIGNATURE) : null);
			container.setPlcPrefix(container.getName());
			Map descs = new HashMap();
			LogicConf.FuncModule rootModule = new LogicConf.FuncModule("Station", "");
			for (Element e : children(root, LOGIC_CONF_TAG)) readLogicConf(e, rootModule, descs);
			LogicConf.init(container.getName(), rootModule, descs);
			// Variables must be in the container before programs are read, because each activation
			// condition is looked up among them.
			for (Element e : children(root, DATA_BLOCK_TAG)) readVariables(e, container);
			for (Element e : children(root, null)) {
				String tag = e.getTagName();
				if (tag.equals(FB_SOURCE_TAG) || tag.equals(EFB_SOURCE_TAG)) {
					FunctionBlockInstance fb = readFunctionBlock(e, e.getAttribute(tag.equals(FB_SOURCE_TAG) ? FB_TYPE_ATT : EFB_TYPE_ATT));
					// Keyed by type name, so a later block of the same type replaces the earlier
					// one.
					container.getFunctionBlocks().put(fb.getTypeName(), fb);
				} else if (tag.equals(PROGRAM_TAG) || tag.equals(SFCPROGRAM_TAG)) {
					container.getPlcPrograms().add(readProgram(e, container, descs));
				}
			}
		} catch (Exception e) {
			Logger.errorToConsole("Unable to read " + file + ": " + e);
		}
		return container;
	}

	private PlcProgram readProgram(Element e, PlcProgramContainer container, Map descs)
	{
		// A program element with no identification child throws here, which ends the whole read in
		// the caller's catch.
		Element ident = children(e, IDENTPROGRAM_TAG).get(0);
		String name = ident.getAttribute(PROGRAM_NAME_ATT);
		String kind = ident.getAttribute(PROGRAM_SECTION_ATT);
		// Timer and Evt sections ignore their task attribute and are placed in the Events task.
		String taskId = EVENT_SECTIONS.contains(kind) ? PlcSection.EVENTS : ident.getAttribute(PROGRAM_TASK_ATT);
		Element source = null;
		for (Element s : children(e, null)) {
			// The source is the first child element other than the identification element, or null
			// if there is none.
			if (s != ident && source == null) source = s;
		}
		PlcProgram prg = new PlcProgram(name, new PlcTask(taskId, taskId), new PlcSection(kind, taskId), e, source, container);
		Map desc = (Map) descs.get(name);
		String condition = desc != null ? (String) desc.get(LOGIC_CONF_ACTIVATION_CONDITION_ATT) : null;
		if (condition != null && condition.length() > 0) {
			// The condition is inverted only when the logic-condition attribute equals the INV
			// constant; a missing descriptor or an empty condition leaves the program
			// unconditional.
			prg.setCondition(condition, LOGIC_CONF_LOGIC_CONDITION_ATT_INV.equals(desc.get(LOGIC_CONF_LOGIC_CONDITION_ATT)));
			Variable var = container.getVariables().getVariable(condition);
			// A condition that names no known variable is still registered, as a new BOOL variable
			// with no parent.
			Variable.getTreeVariables().add(var != null ? var : new Variable(null, condition, "BOOL"));
		}
		return prg;
	}

	private void readLogicConf(Element conf, LogicConf.FuncModule parent, Map descs)
	{
		for (Element e : children(conf, null)) {
			String tag = e.getTagName();
			if (tag.equals(LOGIC_CONF_TASK_DESC_TAG)) {
				// Task descriptors add no module level, so their contents attach to the same
				// parent.
				readLogicConf(e, parent, descs);
			} else if (tag.equals(LOGIC_CONF_SECTION_DESC_TAG) || tag.equals(LOGIC_CONF_SR_SECTION_DESC_TAG)) {
				Map atts = new HashMap();
				NamedNodeMap map = e.getAttributes();
				for (int i = 0; i < map.getLength(); i++) atts.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
				// Keyed by section name, so a later descriptor with the same name replaces the
				// earlier attributes.
				descs.put(e.getAttribute(LOGIC_CONF_NAME_ATT), atts);
			} else if (tag.equals(LOGIC_CONF_FM_DESC_TAG)) {
				LogicConf.FuncModule fm = new LogicConf.FuncModule(e.getAttribute(LOGIC_CONF_FM_NAME_ATT), e.getAttribute(LOGIC_CONF_FM_ID_ATT));
				parent.childs.add(fm);
				readLogicConf(e, fm, descs);
			}
		}
	}

	private void readVariables(Element block, PlcProgramContainer container)
	{
		for (Element e : children(block, VARIABLES_TAG)) {
			String type = e.getAttribute(VARIABLE_TYPENAME_ATT);
			Variable var = new Variable(e.getAttribute(VARIABLE_NAME_ATT), type);
			// A missing attribute reads as an empty string, so the topological address is the
			// fallback. An empty result means unlocated: the address becomes null and the symbol
			// type 2, and 1 otherwise.
			String address = e.hasAttribute(VARIABLE_ADDRESS_ATT) ? e.getAttribute(VARIABLE_ADDRESS_ATT) : e.getAttribute(VARIABLE_TOPOLOGICAL_ADDRESS_ATT);
			var.setAddress(address.length() > 0 ? address : null);
			var.setSymbolType((short) (address.length() > 0 ? 1 : 2));
			List comments = children(e, VARIABLES_COMMENT_TAG);
			// A comment child element takes precedence over the comment attribute.
			var.setComment(comments.isEmpty() ? e.getAttribute(VARIABLE_COMMENT_ATT) : ((Element) comments.get(0)).getTextContent());
			var.setSymbolID(number(e, VARIABLE_SYMBOL_ID_ATT));
			var.setOffset((int) number(e, VARIABLE_OFFSET_ATT));
			var.setVariableType((short) number(e, VARIABLE_VAR_TYPE_ATT));
			var.setReadOnly("true".equalsIgnoreCase(e.getAttribute(VARIABLE_READ_ONLY_ATT)));
			// The type is cut at its first "[" and upper-cased before the lookup, so "ebool"
			// matches EBOOL and "INT[4]" matches INT.
			boolean supported = SUPPORTED_TYPES.contains(type.replaceFirst("\\[.*", "").toUpperCase());
			(supported ? container.getVariables() : container.getUnsupportedVariables()).add(var);
		}
	}

	private FunctionBlockInstance readFunctionBlock(Element e, String typeName)
	{
		FunctionBlockInstance fb = new FunctionBlockInstance(typeName, typeName);
		readParameters(e, FB_INPUT_PARAM_TAG, typeName, fb.getInputs());
		readParameters(e, FB_OUTPUT_PARAM_TAG, typeName, fb.getOutputs());
		readParameters(e, FB_IN_OUT_PARAM_TAG, typeName, fb.getInOuts());
		return fb;
	}

	/**
	 * Each parameter is put at the position its PositionPin attribute gives, else after the last.
	 */
	private void readParameters(Element fb, String tag, String parent, Map params)
	{
		for (Element group : children(fb, tag)) {
			for (Element p : children(group, FB_VARIABLES_TAG)) {
				// The default key is one past the current count: with two parameters present, the
				// next goes to 3. A PositionPin that hits an existing key replaces that parameter,
				// and if several are present the last one wins.
				int pos = params.size() + 1;
				for (Element att : children(p, FB_ATTRIBUTE_TAG)) {
					if (FB_POSITION_PIN_TAG_VALUE.equals(att.getAttribute(FB_NAME_TAG))) pos = Integer.parseInt(att.getAttribute(FB_VALUE_TAG));
				}
				params.put(Integer.valueOf(pos), new Variable(parent, p.getAttribute(VARIABLE_NAME_ATT), p.getAttribute(VARIABLE_TYPENAME_ATT)));
			}
		}
	}

	private static long number(Element e, String att)
	{
		String v = e.getAttribute(att);
		// An absent attribute counts as 0, while a non-numeric value throws and aborts the read.
		return v.length() > 0 ? Long.parseLong(v) : 0;
	}

	/**
	 * The child elements of e with that tag, or all of them when tag is null.
	 */
	public static List<Element> children(Element e, String tag)
	{
		List<Element> res = new ArrayList<Element>();
		// Only direct children are visited, in document order, and text and comment nodes are
		// skipped.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) res.add((Element) n);
		}
		return res;
	}
}
