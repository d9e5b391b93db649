/*
 * Keeps one process-wide XSLT transformer, compiled by setupXslt from a stylesheet given as bytes
 * or text, and applies it to XML given as a string or a stream. setupXslt must run before any
 * xslTransform call. Until then the transformer is null: the overloads taking a memory address log
 * a warning and return null, while xslTransform(InputStream) throws. A later setupXslt replaces
 * the stylesheet for every caller.
 */
package com.zentevo.services.plc.plcprograms.dynamic;

import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.utils.PlcLog;
import com.zentevo.services.plc.plcprograms.utils.PlcProgramsResources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class PersistentStorage {
	public static final PersistentStorage INSTANCE = new PersistentStorage();
	
	private Address fbTypesBlocAddress;
	private Transformer xslTransformer;
	
	private PersistentStorage(){
		
	}
	
	public void setupXslt(byte[] xsl){
		setupXslt(new StreamSource(new ByteArrayInputStream(xsl)));
	}
	
	private void setupXslt(StreamSource streamSource){
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			// An empty value allows no protocol for external DTD access, both while compiling the
			// stylesheet and in transformers built from this factory.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			xslTransformer = factory.newTransformer(streamSource);
		} catch (TransformerConfigurationException e) {
			// On failure xslTransformer keeps its previous value and the caller gets the error.
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}
	
	public void setupXslt(String xsl){
		setupXslt(new StreamSource(new StringReader(xsl)));
	}
	
	/**
	 * On any failure, logs a warning labelled with memoryAddress, dumps the input text and returns
	 * null instead of throwing.
	 */
	public String xslTransform(String xmlContent, String memoryAddress){
		String buffer = null;
		try{
			StringReader sr = new StringReader(xmlContent);
			buffer = xslTransform(new StreamSource(sr));
			
		}catch(Exception e){
			Logger.warnToConsole(getPrefix("xslTransform") + " " + memoryAddress);
			PlcLog.err_println("================== xmlContent ===================");
			PlcLog.err_println(xmlContent);
			PlcLog.err_println("================================================");
		}
		return buffer;
	}
	
	/**
	 * Like the String form, but a failure logs only the warning and does not dump the input.
	 */
	public String xslTransform(InputStream in, String memoryAddress){
		String buffer = null;
		try {
			buffer = xslTransform(new StreamSource(in));
		} catch (Exception e) {
			Logger.warnToConsole(getPrefix("xslTransform") + " " + memoryAddress);
		}
		return buffer;
	}
	
	public String xslTransform(InputStream in) throws Exception{
		return xslTransform(new StreamSource(in));
	}
	
	private String xslTransform(StreamSource ss) throws Exception{
		String buffer = null;
		try {
			StringWriter stringWriter = new StringWriter();
			StreamResult res = new StreamResult(stringWriter);
		    xslTransformer.transform(ss, res);
		    buffer = stringWriter.toString();
		} catch (Exception e) {
			throw e;
		} 
		return buffer;
	}

	public Address getFbTypesBlocAddress() {
		return fbTypesBlocAddress;
	}

	public void setFbTypesBlocAddress(Address fbTypesBlocAddress) {
		this.fbTypesBlocAddress = fbTypesBlocAddress;
	}
	
	/**
	 * Looks up the message stored under this class's full name, a dot and the method name.
	 */
	private static String getPrefix(String method){
		return PlcProgramsResources.getString(PersistentStorage.class.getName() + "." + method);
	}
}
