package com.zentevo.services.plc.plcprograms.builder;

import com.zentevo.services.plc.plcprograms.PlcProgramContainer;

import java.io.FileNotFoundException;

/**
 * A source of PLC programs: a file, or a PLC.
 */
public interface PlcProgramReaderInterface
{
	/**
	 * Reads the programs into container, or into a new container when it is null, and returns it.
	 */
	public PlcProgramContainer getPlcProgramContainer(PlcProgramContainer container);

	public void setFilePath(String filepath) throws FileNotFoundException;
}
