package com.zentevo.services.plc.plcprograms.parser;

import com.zentevo.services.plc.plcprograms.CellModel;
import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.constants.CellConstants;

import java.util.Arrays;
import java.util.Map;

/**
 * The drawing of an SFC chart: its steps, transitions and jumps at their positions, its branches
 * and joints, its text boxes, then its links from one object (by name) to another.
 */
public class ChartSourceParser
{
	public static CellModel parse(PlcProgram program, String signature, String prefix, Map functionBlocks, int language)
	{
		CellModel model = new CellModel(program, 0, signature, prefix, functionBlocks, language);
		FBDSourceParser.parseNetworks(model, program, CellConstants.SFC_LINK_SFC, CellConstants.DIRECTED_LINK_SOURCE,
				CellConstants.DIRECTED_LINK_DESTINATION, Arrays.asList(new String[] {CellConstants.SFC_ALT_BRANCH,
						CellConstants.SFC_ALT_JOINT, CellConstants.SFC_PAR_BRANCH, CellConstants.SFC_PAR_JOINT}));
		return model;
	}
}
