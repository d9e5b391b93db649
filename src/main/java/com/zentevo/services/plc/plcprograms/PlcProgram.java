package com.zentevo.services.plc.plcprograms;

import com.zentevo.services.plc.plcprograms.comm.MonitorListener;
import com.zentevo.services.plc.plcprograms.constants.Constants;
import com.zentevo.services.plc.plcprograms.variables.DirectItem;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A section of the file: name, task, section kind, language, its XML element (program,
 * SFCProgram, actionSource or transitionSource) and its source element (LDSource, FBDSource,
 * chartSource, STSource, ILSource). It listens to the value of its activation condition, if any.
 * Ordered by task, section and name.
 */
public class PlcProgram implements MonitorListener, Comparable
{
	private static final Pattern DIRECT_ADDRESS = Pattern.compile("%[A-Za-z]+[0-9]+(\\.[0-9]+)*");

	private final String name;
	private final PlcTask task;
	private final PlcSection section;
	private final Element element;
	private final Element source;
	private final PlcProgramContainer container;
	private String conditionName = null;
	private boolean conditionInverse = false;
	private volatile String conditionValue = null;

	public PlcProgram(String name, PlcTask task, PlcSection section, Element element, Element source, PlcProgramContainer container)
	{
		this.name = name;
		this.task = task;
		this.section = section;
		this.element = element;
		this.source = source;
		this.container = container;
	}

	public String getName() { return name; }
	public PlcTask getTask() { return task; }
	public PlcSection getSection() { return section; }
	public PlcProgramContainer getPlcProgramContainer() { return container; }
	/** the program, SFCProgram, actionSource or transitionSource element */
	public Element getElement() { return element; }
	/** the language source element, as the file holds it */
	public Element getSource() { return source; }
	/** the text of the source (ST, IL) */
	public String getSourceText() { return source != null ? source.getTextContent() : null; }
	/** the source's tag: LDSource, FBDSource, chartSource, STSource or ILSource */
	public String getLanguage() { return source != null ? source.getTagName() : null; }

	public boolean isLD() { return Constants.LDSOURCE_TAG.equals(getLanguage()); }
	public boolean isFBD() { return Constants.FBDSOURCE_TAG.equals(getLanguage()); }
	public boolean isSFC() { return Constants.CHARTSOURCE_TAG.equals(getLanguage()); }
	public boolean isST() { return Constants.STSOURCE_TAG.equals(getLanguage()); }
	public boolean isIL() { return Constants.ILSOURCE_TAG.equals(getLanguage()); }

	/**
	 * The located addresses (%M10, %MW3...) the source names, once each, with the type their
	 * letters give.
	 */
	public Collection getItems()
	{
		Map items = new TreeMap();
		if (source != null) collectItems(source, items);
		return items.values();
	}

	private static void collectItems(Node node, Map items)
	{
		if (node.getNodeType() == Node.TEXT_NODE) addItems(node.getNodeValue(), items);
		NamedNodeMap atts = node.getAttributes();
		for (int i = 0; atts != null && i < atts.getLength(); i++) addItems(atts.item(i).getNodeValue(), items);
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) collectItems(children.item(i), items);
	}

	private static void addItems(String text, Map items)
	{
		Matcher m = DIRECT_ADDRESS.matcher(text);
		while (m.find()) {
			String address = m.group().toUpperCase();
			String letters = address.replaceAll("[^A-Z]", "");
			String type = letters.endsWith("W") ? "INT" : letters.endsWith("D") ? "DINT" : letters.endsWith("F") ? "REAL" : "EBOOL";
			if (!items.containsKey(address)) items.put(address, new DirectItem(address, type));
		}
	}

	/**
	 * The activation condition of the section (the logic configuration's activationCondition);
	 * inverse when its logicCondition is "inverse".
	 */
	public void setCondition(String variableName, boolean inverse)
	{
		conditionName = variableName;
		conditionInverse = inverse;
	}

	public boolean isConditionManaged() { return conditionName != null; }
	public String getVariableConditionName() { return conditionName; }

	/**
	 * Keeps the value of the condition variable, named bare or with the PLC prefix.
	 */
	public void monitoredVariableChanged(String variable, String value)
	{
		if (conditionName != null && (variable.equalsIgnoreCase(conditionName)
				|| variable.equalsIgnoreCase(Variable.appendWithPoint(container.getPlcPrefix(), conditionName)))) {
			conditionValue = value;
		}
	}

	/**
	 * True without a condition; with one, when its last value ("1"/"true") meets the logic
	 * condition; false before any value.
	 */
	public boolean isActive()
	{
		if (conditionName == null) return true;
		String v = conditionValue;
		if (v == null) return false;
		return (v.equals("1") || v.equalsIgnoreCase("true")) != conditionInverse;
	}

	public int compareTo(Object o)
	{
		PlcProgram p = (PlcProgram) o;
		int cmp = task.compareTo(p.task);
		if (cmp == 0) cmp = section.compareTo(p.section);
		return cmp != 0 ? cmp : name.compareTo(p.name);
	}

	public String toString()
	{
		return name;
	}
}
