/*
 * Reads program blocks through WebService.readBlock, turns each Base64, zlib-compressed payload
 * into text, and returns it either as bytes or as XML run through the stylesheet held by
 * PersistentStorage.INSTANCE. Each public read first turns the variable's hexadecimal memory
 * address into a decimal string and then calls _readblockFromWs. The two-argument getSourceCode
 * can cut a single field out of the block by offset and size. The three-argument getSourceCode
 * builds on it, adds a fixed header and transforms the result. A stylesheet must already be loaded
 * into PersistentStorage before the transforming methods return text.
 */
package com.zentevo.services.plc.plcprograms.dynamic;

import com.zentevo.services.plc.plcprograms.comm.WebService;
import com.zentevo.services.plc.plcprograms.utils.BASE64Decoder;
import com.zentevo.services.plc.plcprograms.utils.PlcLog;
import com.zentevo.services.plc.plcprograms.utils.ZipUnzipUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public final class PlcApiAdaptor implements IPlcAccessApi {
	private static String host = null;
	public static PlcApiAdaptor INSTANCE = null;
	
	
	/**
	 * Creates the adaptor on the first call only. Later calls return that same instance and ignore
	 * their hostaddress argument.
	 */
	public static PlcApiAdaptor GetInstance(String hostaddress){
		if(INSTANCE == null){
			INSTANCE = new PlcApiAdaptor(hostaddress);
		}
		return INSTANCE;
	}

	private PlcApiAdaptor(String hostname) {
		host = hostname;
	}

	
	/**
	 * Return the content of the file in a string
	 * 
	 * @param filePath file path as a String
	 * @throws IOException
	 */
	private static String fileToString(String filePath) throws IOException {
		// Maps the whole file read-only and decodes it with the platform default charset.
		// FileChannel.map rejects sizes above Integer.MAX_VALUE. The finally block closes the
		// stream, and with it the channel, whether decoding succeeds or throws.
		FileInputStream fis = new FileInputStream(new File(filePath));
		// create a read-only memory-mapped file giving channel, channel.size
		try {
			FileChannel chan = fis.getChannel();
			java.nio.MappedByteBuffer buf = chan.map(FileChannel.MapMode.READ_ONLY, 
					0, chan.size());
			// extract the memory-mapped file e.g., put it into a String
			return Charset.defaultCharset().decode(buf).toString();

		} finally {
			fis.close();
		}
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			// Get the size of the file
			long length = file.length();
			// You cannot create an array using a long type.
			// It needs to be an int type.
			byte[] bytes = new byte[(int)length];
			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			// A single read may return fewer bytes than asked, so the loop keeps filling the
			// remaining space until the array is full or read returns -1. For example, a 10-byte
			// file read as 6 then 4 ends with offset 10.
			while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}
			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file "+file.getName());
			}
			return bytes;
		} finally {
			// Close the input stream
			is.close();
		}
	}
	

	public String getAddressDecimalValue(String address) {
		// Drops the first two characters and parses the rest as hexadecimal, so "0x1A" gives 26
		// and returns "26". A string shorter than two characters, a non-hex digit or a value above
		// 7FFFFFFF throws, because Integer.parseInt runs before the widening to long.
		long decimal = Integer.parseInt(address.substring(2), 16);
		return String.valueOf(decimal);
	}
	
	/**
	 * Same parse as getAddressDecimalValue, but returned as an int for use as an offset or size
	 * inside a block.
	 */
	public int getAddressDecimal(String address) {
		return Integer.parseInt(address.substring(2), 16);
	}
	
	/**
	 * Returns the inflated block text, or null when the address is empty or the read fails.
	 * Failures are only printed.
	 */
	public String getLinkedBlock(Address variable, String codeMode){
		String blkProgram = null;
		if (!(variable.getMemoryAddress().isEmpty())) {
			try {
				blkProgram = _readblockFromWs(getAddressDecimalValue(variable.getMemoryAddress()), codeMode);
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
		}
		return blkProgram;
	}


	@Override
	public byte[] getSourceCode(Address variable, String codeMode) {
		String buffer = null;

		if (!(variable.getMemoryAddress().isEmpty())) {
			try {
				buffer = _readblockFromWs(getAddressDecimalValue(variable.getMemoryAddress()), codeMode);
				// With an offset and no code mode, only the size bytes starting at offset are
				// kept. The block text is first turned back into bytes with the platform default
				// charset.
				if (variable.getOffsetAddress() != null && codeMode == null) {
					byte[] blockBytes = buffer.getBytes();
					int offset = getAddressDecimal(variable.getOffsetAddress());
					int size = getAddressDecimal(variable.getSizeAddress());
					byte[] extracted = new byte[size];
					int i = offset;
					int j = 0;
					int count = 0;
					
					// Remove 0
					while(i < offset + size){
						 if(blockBytes[i] != 0 && blockBytes[i+1] == 0){
							 extracted[j] = blockBytes[i];
							i++;
							count++;
						}else if(blockBytes[i] == 0 && blockBytes[i+1] == 0){
							extracted[j] = blockBytes[i];
							i++;
							count++;
						}
						i++;
						j++;
					}
					// Leaves the last kept byte out of the length, so in the example count becomes
					// 2 and the trailing zero pair is cut off.
					count = count-1;
										
					// The kept bytes are decoded as UTF-8 and encoded again, so the returned array
					// holds the field as UTF-8.
					String extractedText = new String(extracted, 0, count, "UTF8");
					buffer = extractedText;
					return extractedText.getBytes("UTF8");
				} else if (codeMode != null) {
					byte[] blockBytes = buffer.getBytes();
					int offset = getAddressDecimal(variable.getOffsetAddress());
					int size = getAddressDecimal(variable.getSizeAddress());
					byte[] extracted = new byte[size];
					int i = offset;
					int j = 0;
					int count = 0;
					
					// Remove 0
					while(i < offset + size){
						 if(blockBytes[i] != 0 && blockBytes[i+1] == 0){
							 extracted[j] = blockBytes[i];
							i++;
							count++;
						}else if(blockBytes[i] == 0 && blockBytes[i+1] == 0){
							extracted[j] = blockBytes[i];
							i++;
							count++;
						}
						i++;
						j++;
					}
					count = count-1;
										
					String extractedText = new String(extracted, 0, count, "UTF8");
					buffer = extractedText;
					return extractedText.getBytes("UTF8");
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				buffer = null;
			} catch (Exception ex) {
				ex.printStackTrace();
				buffer = null;
			} 
		}
		// Reached when the address is empty, when no branch applied, or when slicing threw. The
		// result is then the unsliced block, or an empty array if none or slicing threw; never null.
		byte[] result = new byte[0];
		if(buffer != null){
			result = buffer.getBytes();
		}
		return result;
	}


	/**
	 * Fetches the Base64 text for the address, decodes it and inflates it with
	 * ZipUnzipUtils.decompressZLIB. The same inflation runs whether or not codeMode is set. Any
	 * failure is printed and yields null instead of an exception.
	 */
	private String _readblockFromWs(String adress, String codeMode) throws Exception {
		String buffer = null;
			
		try{
			String encoded = WebService.readBlock(adress);
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] decoded = decoder.decodeBuffer(encoded);
			if(codeMode != null){
				try {
					buffer = ZipUnzipUtils.decompressZLIB(decoded);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}else{
				try {
					buffer = ZipUnzipUtils.decompressZLIB(decoded);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Reads the stream one character at a time in the named charset. An unknown charset name or a
	 * read error prints the error and returns null.
	 */
	private String _toUnicode(InputStream is, String charSetName) {
		StringBuffer out = new StringBuffer();
		try {
			// Read bytes and to convert to text
			InputStreamReader isr = new InputStreamReader(is, charSetName);
			BufferedReader br = new BufferedReader(isr);
			int ch;
			while ((ch = br.read()) > -1) {
				out.append((char) ch);
			}
			br.close();
			return out.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	
	
	

	/**
	 * Return decoded source code
	 * 
	 * @throws Exception 
	 */
	public String getSourceCodeInPLC(Address variable, String codeMode) throws Exception {
		InputStream is = null;
		String buffer = null;

		if (!(variable.getMemoryAddress().isEmpty())) {
			try {
				buffer = _readblockFromWs(getAddressDecimalValue(variable.getMemoryAddress()), codeMode);
				is = new ByteArrayInputStream(buffer.getBytes());
				
				// The block's default-charset bytes are fed to the stylesheet. The memory address
				// only labels the warning that is logged when the transform fails, in which case
				// null is returned.
				buffer = PersistentStorage.INSTANCE.xslTransform(is, variable.getMemoryAddress());

			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} 
		}

		return buffer;

	}
	
	
	
	/**
	 * Transforms a fixed XML file from the local disk instead of a block from the web service.
	 * Returns null if the address is empty, the file is missing or the transform fails.
	 */
	private String _getSourceCodePLC(Address variable) {
		InputStream is = null;
		String buffer = null;

		if (!(variable.getMemoryAddress().isEmpty())) {
			try {
				String filePath = "D:\\vendor\\programviewer\\ws\\com.zentevo.services.plc.plcprograms\\FM.xml";
				is = new FileInputStream(new File(filePath));
				buffer = PersistentStorage.INSTANCE.xslTransform(is, variable.getMemoryAddress());

			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} 
		}
		return buffer;
	}
	
	
	/**
	 * Reads the block at WebService.BLOCK_TREEVIEW with no code mode, so the whole inflated text
	 * comes back, or null if the read fails.
	 */
	public String getProgramList() throws Exception
	{
		String buffer = null;
		String adress = WebService.BLOCK_TREEVIEW;

		try {
			buffer = _readblockFromWs(adress, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return buffer;
	}
	


	@Override
	public String getSourceCode(Address variable, String codeMode, byte option) {
		String xmlInput = null;
		String xmlResult = null;
		// Never null. It is empty when the address is empty or the read or slicing failed.
		byte[] sourceBytes = getSourceCode(variable, codeMode);
		if(codeMode != null){
			try{
			// Ajout de la ligne de caracteres : <?xml version="1.0" standalone="yes"?>
			byte[] charDeb = new byte[40];
			// The 40 assignments below fill charDeb exactly, with j ending at 40. The header is
			// decoded with the default charset before the source text is appended.
			int j = 0;
			charDeb[j++] = (byte)0x3c;
			charDeb[j++] = (byte)0x3f;
			charDeb[j++] = (byte)0x78;
			charDeb[j++] = (byte)0x6d;
			charDeb[j++] = (byte)0x6c;
			charDeb[j++] = (byte)0x20;
			charDeb[j++] = (byte)0x76;
			charDeb[j++] = (byte)0x65;
			charDeb[j++] = (byte)0x72;
			charDeb[j++] = (byte)0x73;
			charDeb[j++] = (byte)0x69;
			charDeb[j++] = (byte)0x6f;
			charDeb[j++] = (byte)0x6e;
			charDeb[j++] = (byte)0x3d;
			charDeb[j++] = (byte)0x22;
			charDeb[j++] = (byte)0x31;
			charDeb[j++] = (byte)0x2e;
			charDeb[j++] = (byte)0x30;
			charDeb[j++] = (byte)0x22;
			charDeb[j++] = (byte)0x20;
			charDeb[j++] = (byte)0x73;
			charDeb[j++] = (byte)0x74;
			charDeb[j++] = (byte)0x61;
			charDeb[j++] = (byte)0x6e;
			charDeb[j++] = (byte)0x64;
			charDeb[j++] = (byte)0x61;
			charDeb[j++] = (byte)0x6c;
			charDeb[j++] = (byte)0x6f;
			charDeb[j++] = (byte)0x6e;
			charDeb[j++] = (byte)0x65;
			charDeb[j++] = (byte)0x3d;
			charDeb[j++] = (byte)0x22;
			charDeb[j++] = (byte)0x79;
			charDeb[j++] = (byte)0x65;
			charDeb[j++] = (byte)0x73;
			charDeb[j++] = (byte)0x22;
			charDeb[j++] = (byte)0x3f;
			charDeb[j++] = (byte)0x3e;
			charDeb[j++] = (byte)0xd;
			charDeb[j++] = (byte)0xa;
			String bofXml = new String(charDeb);
			xmlInput = bofXml + new String(sourceBytes);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if (sourceBytes == null){
			return null;
		}
		if (xmlInput == null)
		{
			// Without an offset, the block text is used as it is, with no header. With an offset,
			// the extracted field gets the same 40-byte header, and both parts are decoded as
			// UTF-8.
			if (variable.getOffsetAddress() == null)
				xmlInput = new String(sourceBytes);
			else
			{
				try{
				// Ajout de la ligne de caracteres : <?xml version="1.0"
				// standalone="yes"?>
				byte[] charDeb = new byte[40];
				int j = 0;
				charDeb[j++] = (byte)0x3c;
				charDeb[j++] = (byte)0x3f;
				charDeb[j++] = (byte)0x78;
				charDeb[j++] = (byte)0x6d;
				charDeb[j++] = (byte)0x6c;
				charDeb[j++] = (byte)0x20;
				charDeb[j++] = (byte)0x76;
				charDeb[j++] = (byte)0x65;
				charDeb[j++] = (byte)0x72;
				charDeb[j++] = (byte)0x73;
				charDeb[j++] = (byte)0x69;
				charDeb[j++] = (byte)0x6f;
				charDeb[j++] = (byte)0x6e;
				charDeb[j++] = (byte)0x3d;
				charDeb[j++] = (byte)0x22;
				charDeb[j++] = (byte)0x31;
				charDeb[j++] = (byte)0x2e;
				charDeb[j++] = (byte)0x30;
				charDeb[j++] = (byte)0x22;
				charDeb[j++] = (byte)0x20;
				charDeb[j++] = (byte)0x73;
				charDeb[j++] = (byte)0x74;
				charDeb[j++] = (byte)0x61;
				charDeb[j++] = (byte)0x6e;
				charDeb[j++] = (byte)0x64;
				charDeb[j++] = (byte)0x61;
				charDeb[j++] = (byte)0x6c;
				charDeb[j++] = (byte)0x6f;
				charDeb[j++] = (byte)0x6e;
				charDeb[j++] = (byte)0x65;
				charDeb[j++] = (byte)0x3d;
				charDeb[j++] = (byte)0x22;
				charDeb[j++] = (byte)0x79;
				charDeb[j++] = (byte)0x65;
				charDeb[j++] = (byte)0x73;
				charDeb[j++] = (byte)0x22;
				charDeb[j++] = (byte)0x3f;
				charDeb[j++] = (byte)0x3e;
				charDeb[j++] = (byte)0xd;
				charDeb[j++] = (byte)0xa;
				String bofXml = new String(charDeb, "UTF8");
				xmlInput = bofXml + new String(sourceBytes, "UTF8");
				}catch(UnsupportedEncodingException e){e.printStackTrace();}
			}
		}
		try {
			// The String overload catches its own failures, logs the input and returns null, so a
			// failed transform makes this method return null.
			xmlResult = PersistentStorage.INSTANCE.xslTransform(xmlInput, variable.getMemoryAddress());
		} catch (Exception e) {
			e.printStackTrace();
			PlcLog.err_println("================== xmlResult ===================");
			PlcLog.err_println(xmlInput);
			PlcLog.err_println("================================================");
			return "";
		}
		return xmlResult;
	}


	@Override
	public String getSourceCodeStream(Address variable, String codeMode) {
		return null;
	}

}
