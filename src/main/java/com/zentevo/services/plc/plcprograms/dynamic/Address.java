/*
 * Holds a memory address with an optional offset and size, all as strings. The one-argument
 * constructor leaves the offset and size null, and only the memory address has a setter.
 */
package com.zentevo.services.plc.plcprograms.dynamic;

public class Address {
	private String memoryAddress;
	private String offset;
	private String size;
	
	public Address(String memoryAddress){
		this.memoryAddress = memoryAddress;
	}
	
	public Address(String memoryAddress, String offset, String size){
		this.memoryAddress = memoryAddress;
		this.offset = offset;
		this.size = size;
	}

	public String getMemoryAddress() {
		return memoryAddress;
	}

	public void setMemoryAddress(String memoryAddress) {
		this.memoryAddress = memoryAddress;
	}

	public String getOffsetAddress() {
		return offset;
	}	

	public String getSizeAddress() {
		return size;
	}	
}
