/*
 * Reads PLC programs and function blocks from a live controller instead of a file. The constructor
 * fetches the program list from the host, and getPlcProgramContainer builds one container from it
 * on the first call and returns that same container afterwards.
 */
package com.zentevo.services.plc.plcprograms.builder.dynamic;

import com.zentevo.services.plc.plcprograms.PlcProgramContainer;
import com.zentevo.services.plc.plcprograms.ProgramMap;
import com.zentevo.services.plc.plcprograms.builder.PlcProgramReaderInterface;
import com.zentevo.services.plc.plcprograms.dynamic.PlcApiAdaptor;
import com.zentevo.services.plc.plcprograms.ui.exceptions.DynamicModeException;

import java.io.FileNotFoundException;
import java.util.Map;

public class DynamicPlcProgramReader extends DynamicProgramReader implements
		PlcProgramReaderInterface {

	private PlcProgramContainer plcContainer = null;

	public DynamicPlcProgramReader(String host) throws Exception {
		super(PlcApiAdaptor.GetInstance(host).getProgramList());
	}

	@Override
	public PlcProgramContainer getPlcProgramContainer(PlcProgramContainer container) {
		// The container argument is ignored; the result is built once and cached in ctnr.
		if (ctnr == null) {
			ctnr = new PlcProgramContainer("Dynamic Plc", null, true);
			// Programs are set first because that read also fills plcContainer, which
			// getFunctionBlocks then reuses without reading again.
			ctnr.setPlcPrograms(getPlcPrograms());
			ctnr.setFunctionBlocks(getFunctionBlocks());
			resetDoc();

		}
		return ctnr;
	}

	private ProgramMap getPlcPrograms() {
		try {
			plcContainer = new DynamicXefProgramReader(programList)
					.getPlcProgramContainer(ctnr);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DynamicModeException(e);
		}
		if (plcContainer != null) {
			return plcContainer.getPlcProgramsMap();
		}
		return null;
	}

	private Map getFunctionBlocks() {
		if (plcContainer == null) {
			getPlcPrograms();
		}
		if (plcContainer != null) {
			return plcContainer.getFunctionBlocks();
		}
		return null;
	}

	@Override
	public void setFilePath(String filepath) throws FileNotFoundException {
		// Input always comes from the host given to the constructor, so every file path is
		// rejected.
		throw new DynamicModeException("Never call me!");
	}
}
