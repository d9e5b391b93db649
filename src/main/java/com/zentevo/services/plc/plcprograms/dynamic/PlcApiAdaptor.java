package com.zentevo.services.plc.plcprograms.dynamic;

import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.comm.WebService;
import com.zentevo.services.plc.plcprograms.ui.applet.PlcViewer;
import com.zentevo.services.plc.plcprograms.utils.BASE64Decoder;
import com.zentevo.services.plc.plcprograms.utils.PlcLog;
import com.zentevo.services.plc.plcprograms.utils.ZipUnzipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * PlcApiAdaptor contains the key interactions with the PLC
 */
public final class PlcApiAdaptor implements IPlcAccessApi {

	/** the host address is used by the http commands for all PLC requests */
	private static String host = null;

	/** instance (singleton) */
	public static PlcApiAdaptor INSTANCE = null;

	private final boolean useStub = false;

	/**
	 * Returns the singleton instance, creating it with the given host on the
	 * first call.
	 */
	public static PlcApiAdaptor GetInstance(String host) {
		// Only the first call's host is stored; later calls return the existing instance and
		// ignore their argument.
		if (INSTANCE == null)
			INSTANCE = new PlcApiAdaptor(host);
		return INSTANCE;
	}

	private PlcApiAdaptor(String host) {
		// host is static, so getHost returns the value from the one construction.
		PlcApiAdaptor.host = host;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Returns the contents of the file in a byte array.
	 * 
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than requested, so the loop continues until the array is
		// full or read returns -1 at end of stream.
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			// Reached when the stream ends before file.length() bytes have been read.
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}

	public String getAddressDecimalValue(String hexaAddress) {
		// Drops a two-character prefix such as "0x" and parses the rest as hex, for example "0x1F"
		// gives 31 and the result "31". A value above 0x7FFFFFFF throws NumberFormatException.
		int result = Integer.parseInt(hexaAddress.substring(2), 16);

		return String.valueOf(result);
	}

	public int getAddressDecimal(String hexaAddress) {
		String hexa = null;
		// A null address parses "0" and gives 0. A string shorter than two characters leaves hexa
		// null, and parseInt then throws NumberFormatException.
		if (hexaAddress != null) {
			try {
				hexa = hexaAddress.substring(2); // cut "0x"
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			hexa = "0";
		int result = Integer.parseInt(hexa, 16);

		return result;
	}

	public String getLinkedBlock(Address addr, String programName) {
		String result = null;
		// The memory address must be non-null. An empty one skips the read, and read errors are
		// printed, so both cases return null.
		if (!addr.getMemoryAddress().isEmpty()) {
			try {
				result = _readblockFromWs(
						getAddressDecimalValue(addr.getMemoryAddress()),
						programName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * retrieve the source code (xml) and interpret it into a byte-array.
	 */
	@Override
	public byte[] getSourceCode(Address addr, String programName) {
		String result = null;

		// Without an address, or with an empty one, nothing is read and an empty array is
		// returned.
		if ((addr != null) && (!addr.getMemoryAddress().isEmpty())) {
			try {
				result = _readblockFromWs(
						getAddressDecimalValue(addr.getMemoryAddress()),
						programName);
				int offset = getAddressDecimal(addr.getOffsetAddress());
				int size = getAddressDecimal(addr.getSizeAddress());

				// Programs properties extraction
				if ((size != 0) && (addr.getOffsetAddress() != null)
						&& (programName == null)) {

					// Properties extraction runs only when programName is null and an offset is
					// set. The text is read as two-byte characters from offset, and the low byte
					// is kept only where the second byte is zero.
					byte[] b_result = result.getBytes();

					if (size == 0)
						size = result.length();

					byte[] extracted = new byte[size];
					// number of bytes kept from the two-byte characters
					int count = 0;
					int indice = 0, i = offset;
					for (; i < offset + size; i++, indice++) {
						if ((b_result[i] != 0) && b_result[i + 1] == 0) {
							extracted[indice] = b_result[i];
							i++;
							count++;
						} else if ((b_result[i] == 0) && b_result[i + 1] == 0) {
							extracted[indice] = b_result[i];
							i++;
							count++;
						}
					}
					// The last kept byte is dropped. With offset 0 and size 6, the input
					// 'A',0,'B',0,0,0 keeps A, B and 0, so count 3 becomes 2 and the result is
					// "AB".
					count--;
					byte[] trimmed = new byte[count];
					System.arraycopy(extracted, 0, trimmed, 0, count);
					result = new String(trimmed, "UTF8");

					return result.getBytes("UTF8");
				}

				else if ((size != 0) && (programName != null)) {
					// Function Blocks extraction
					byte[] b_result = result.getBytes();

					// The same extraction applies for function blocks whenever programName is
					// given, whatever the offset.
					int count = 0;
					int indice = 0, i = offset;
					byte[] extracted = new byte[size];
					for (; i < offset + size; i++, indice++) {
						if ((b_result[i] != 0) && b_result[i + 1] == 0) {
							extracted[indice] = b_result[i];
							i++;
							count++;
						} else if ((b_result[i] == 0) && b_result[i + 1] == 0) {
							extracted[indice] = b_result[i];
							i++;
							count++;
						}
					}
					count--;

					byte[] trimmed = new byte[count];
					System.arraycopy(extracted, 0, trimmed, 0, count);
					result = new String(trimmed, "UTF8");

					return result.getBytes("UTF8");
				}

			} catch (IOException e) {
				e.printStackTrace();
				result = null;
			} catch (Exception e) {
				e.printStackTrace();
				result = null;
			}

		}
		// Reached when size is zero or an exception was caught; the decompressed text is returned
		// in platform encoding when size is zero, or an empty array if nothing was read or on an exception.
		if (result != null) {
			return result.getBytes();
		} else {
			return new byte[] {};
		}
	}

	/*
	 * Connector to PLC Web Service to read xml source
	 */
	private String _readblockFromWs(String block, String programName)
			throws Exception {
		// The block is fetched from the web service, Base64-decoded and zlib-decompressed. Every
		// failure is printed and gives null instead of an exception.
		String decompressedString = null;
		String result = null;
		byte[] rawData;

		try {
			result = WebService.readBlock(block);

			BASE64Decoder decoder = new BASE64Decoder();
			rawData = decoder.decodeBuffer(result);

			if (programName != null)
				try {
					decompressedString = ZipUnzipUtils
							.decompressZLIB(rawData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			else
				try {
					decompressedString = ZipUnzipUtils
							.decompressZLIB(rawData);
				} catch (Exception e) {
					e.printStackTrace();
				}

			rawData = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
		result = decompressedString;
		return result;
	}

	public String getSourceCodeInPLC(Address addr, String programName)
			throws Exception {
		String result = null;
		// A null read result makes result.getBytes throw NullPointerException, which propagates to
		// the caller.
		if (!addr.getMemoryAddress().isEmpty()) {
			try {
				result = _readblockFromWs(
						getAddressDecimalValue(addr.getMemoryAddress()),
						programName);
				ByteArrayInputStream bais = new ByteArrayInputStream(
						result.getBytes());
				result = PersistentStorage.INSTANCE.xslTransform(bais,
						addr.getMemoryAddress());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * retrieve the ADaM-IEC program tree (xml)
	 */
	public String getProgramList() throws Exception {
		String result = null;

		try {
			Logger.infoToConsole("Load program list from API");
			// Progress is set to 20 before the tree is loaded.
			PlcViewer.progressManager.setProgress(20);
			result = _readblockFromWs(WebService.BLOCK_TREEVIEW, null);
			System.out.println(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

		/**
		 * Retrieve the source code (xml), prefix it with an xml prolog when
		 * needed and apply the xsl transformation to it.
		 */
		@Override
		public String getSourceCode(Address addr, String programName, byte charSet) {

			String result = null;
			// The two-argument overload always returns an array, which is empty on failure.
			byte[] b_result = getSourceCode(addr, programName);

			if (programName != null) {

				try {
					// The prolog below is exactly 40 bytes including CR LF, so the array is filled
					// with no trailing zeros.
					byte[] newBytes = new byte[40];
					int i = 0;
					// add the contents of the xml prolog
					newBytes[i++] = '<';
					newBytes[i++] = '?';
					newBytes[i++] = 'x';
					newBytes[i++] = 'm';
					newBytes[i++] = 'l';
					newBytes[i++] = ' ';
					newBytes[i++] = 'v';
					newBytes[i++] = 'e';
					newBytes[i++] = 'r';
					newBytes[i++] = 's';
					newBytes[i++] = 'i';
					newBytes[i++] = 'o';
					newBytes[i++] = 'n';
					newBytes[i++] = '=';
					newBytes[i++] = '"';
					newBytes[i++] = '1';
					newBytes[i++] = '.';
					newBytes[i++] = '0';
					newBytes[i++] = '"';
					newBytes[i++] = ' ';
					newBytes[i++] = 's';
					newBytes[i++] = 't';
					newBytes[i++] = 'a';
					newBytes[i++] = 'n';
					newBytes[i++] = 'd';
					newBytes[i++] = 'a';
					newBytes[i++] = 'l';
					newBytes[i++] = 'o';
					newBytes[i++] = 'n';
					newBytes[i++] = 'e';
					newBytes[i++] = '=';
					newBytes[i++] = '"';
					newBytes[i++] = 'y';
					newBytes[i++] = 'e';
					newBytes[i++] = 's';
					newBytes[i++] = '"';
					newBytes[i++] = '?';
					newBytes[i++] = '>';
					newBytes[i++] = '\r';
					newBytes[i++] = '\n';

					String prologue = new String(newBytes);
					String strResult = new String(b_result);

					/* check whether we have a clean xml structure or not. */
					if (strResult.startsWith("<?xml")) {
						result = strResult;
					} else {
						// The prolog is added only when absent, so the document never carries two
						// XML declarations.
						result = prologue + strResult;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (b_result == null)
				return null;
			else if (result == null) {
				/** check if we extract UF or FB */
				if (addr.getOffsetAddress() == null) {
					try {
						// A null offset means the bytes are decoded as UTF8 without a prolog.
						result = new String(b_result, "UTF8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return "Error";
					}
				} else {
					// With an offset, the extracted properties always get the prolog prepended.
					try {
						byte[] newBytes = new byte[40];
						int i = 0;

						// add the contents of the prologue
						newBytes[i++] = '<';
						newBytes[i++] = '?';
						newBytes[i++] = 'x';
						newBytes[i++] = 'm';
						newBytes[i++] = 'l';
						newBytes[i++] = ' ';
						newBytes[i++] = 'v';
						newBytes[i++] = 'e';
						newBytes[i++] = 'r';
						newBytes[i++] = 's';
						newBytes[i++] = 'i';
						newBytes[i++] = 'o';
						newBytes[i++] = 'n';
						newBytes[i++] = '=';
						newBytes[i++] = '"';
						newBytes[i++] = '1';
						newBytes[i++] = '.';
						newBytes[i++] = '0';
						newBytes[i++] = '"';
						newBytes[i++] = ' ';
						newBytes[i++] = 's';
						newBytes[i++] = 't';
						newBytes[i++] = 'a';
						newBytes[i++] = 'n';
						newBytes[i++] = 'd';
						newBytes[i++] = 'a';
						newBytes[i++] = 'l';
						newBytes[i++] = 'o';
						newBytes[i++] = 'n';
						newBytes[i++] = 'e';
						newBytes[i++] = '=';
						newBytes[i++] = '"';
						newBytes[i++] = 'y';
						newBytes[i++] = 'e';
						newBytes[i++] = 's';
						newBytes[i++] = '"';
						newBytes[i++] = '?';
						newBytes[i++] = '>';
						newBytes[i++] = '\r';
						newBytes[i++] = '\n';

						String prologue = new String(newBytes, "UTF8");
						String strResult = new String(b_result);
						result = prologue + strResult;

					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}

				}

			}
			String xmlResult = "";
			try {
				// A null address gives an empty string instead of a transform.
				if(addr==null) {
					return "";
				}
				// On failure, the input text is logged between separator lines and an empty string
				// is returned.
				xmlResult = PersistentStorage.INSTANCE.xslTransform(result,
						addr.getMemoryAddress());
			} catch (Exception e) {
				e.printStackTrace();
				PlcLog.err_println("================== xmlResult ===================");
				PlcLog.err_println(result);
				PlcLog.err_println("================================================");
			}

			return xmlResult;
		}

	@Override
	public String getSourceCodeStream(Address address, String programName) {
		// Always returns null.
		return null;
	}

}
