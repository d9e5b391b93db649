package com.zentevo.services.plc.plcprograms.dynamic;

/**
 * Interface used for the direct access to the PLC, represented by its Address.
 */
public interface IPlcAccessApi {

	/**
	 * Charset names in the form Java accepts when converting between String and bytes.
	 */
	static final String CHARSET_UTF8= "UTF8";
	static final String CHARSET_ASCII = "ASCII";

	public byte[] getSourceCode(Address address, String programName);

	public String getSourceCodeStream(Address address, String programName);

	public String getSourceCode(Address address, String programName, byte value);

}
