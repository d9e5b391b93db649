package com.zentevo.services.plc.plcprograms.parser;

import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.PlcProgramContainer;
import com.zentevo.services.plc.plcprograms.builder.XefPlcProgramReader;
import com.zentevo.services.plc.plcprograms.constants.Constants;
import com.zentevo.services.plc.plcprograms.ui.tree.SFCFolderTreeNode;
import com.zentevo.services.plc.plcprograms.ui.tree.SubPlcProgramTreeNode;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Splits an SFC program for the tree: its chart (chartSource), and its action and transition
 * sections (actionSource, transitionSource elements, each named by its name attribute and holding
 * one language source), as programs of the same task and section.
 */
public class SFCProgramParser
{
	private final PlcProgram chart;
	private final SFCFolderTreeNode actions;
	private final SFCFolderTreeNode transitions;

	public SFCProgramParser(PlcProgram prg, PlcProgramContainer ctnr)
	{
		chart = new PlcProgram(prg.getName(), prg.getTask(), prg.getSection(), prg.getElement(), prg.getSource(), ctnr);
		actions = folder("Actions", Constants.SFC_ACTION_SOURCE_TAG, prg, ctnr);
		transitions = folder("Transitions", Constants.SFC_TRANSITION_SOURCE_TAG, prg, ctnr);
	}

	private static SFCFolderTreeNode folder(String title, String tag, PlcProgram prg, PlcProgramContainer ctnr)
	{
		SFCFolderTreeNode node = new SFCFolderTreeNode(title);
		for (Element e : XefPlcProgramReader.children(prg.getElement(), tag)) {
			List<Element> source = XefPlcProgramReader.children(e, null);
			node.add(new SubPlcProgramTreeNode(new PlcProgram(e.getAttribute(Constants.PROGRAM_NAME_ATT), prg.getTask(),
					prg.getSection(), e, source.isEmpty() ? null : source.get(0), ctnr)));
		}
		return node;
	}

	public PlcProgram getChartProgram()
	{
		return chart;
	}

	public SFCFolderTreeNode getActionsNode()
	{
		return actions;
	}

	public SFCFolderTreeNode getTransitionNode()
	{
		return transitions;
	}
}
