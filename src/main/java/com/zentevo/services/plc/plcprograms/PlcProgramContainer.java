package com.zentevo.services.plc.plcprograms;

import com.zentevo.services.plc.plcprograms.variables.VariablesList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * What one file (or one PLC) holds: its programs, variables (supported and not), function-block
 * types (type name -> FunctionBlockInstance), the application signature and the PLC prefix under
 * which its variables are monitored.
 */
public class PlcProgramContainer
{
	private final String name;
	private final String deviceAddress;
	private final boolean localHost;
	private Collection plcPrograms = new ArrayList();
	private final VariablesList variables = new VariablesList();
	private final VariablesList unsupportedVariables = new VariablesList();
	private Map functionBlocks = new TreeMap();
	private String signature = null;
	private String plcPrefix = null;

	/**
	 * @param deviceAddress the PLC the programs come from, null for the PLC the viewer monitors
	 * @param localHost true when the programs are those of the monitored PLC
	 */
	public PlcProgramContainer(String name, String deviceAddress, boolean localHost)
	{
		this.name = name;
		this.deviceAddress = deviceAddress;
		this.localHost = localHost;
	}

	public String getName() { return name; }
	public String getDeviceAddress() { return deviceAddress; }
	public boolean isLocalHost() { return localHost; }
	public Collection getPlcPrograms() { return plcPrograms; }
	public void setPlcPrograms(Collection plcPrograms) { this.plcPrograms = plcPrograms; }
	public VariablesList getVariables() { return variables; }
	public VariablesList getUnsupportedVariables() { return unsupportedVariables; }
	public Map getFunctionBlocks() { return functionBlocks; }
	public void setFunctionBlocks(Map functionBlocks) { this.functionBlocks = functionBlocks; }
	public String getSignature() { return signature; }
	public void setSignature(String signature) { this.signature = signature; }
	public String getPlcPrefix() { return plcPrefix; }
	public void setPlcPrefix(String plcPrefix) { this.plcPrefix = plcPrefix; }
}
