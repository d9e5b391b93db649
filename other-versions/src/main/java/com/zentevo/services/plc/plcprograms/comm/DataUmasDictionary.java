/*
 * Brings PLC variables in line with the controller's data dictionary. refreshVariableInfo splits
 * the given variables: those already initialized or named with a leading "%" are only registered
 * as direct items by address, and the rest are looked up by name through
 * WebService.getVariablesInfos, first in one batch and, if that throws, one name at a time. Each
 * answer with a true status is written back onto the matching variable: a symbol id built by
 * buildAddress, the type, the address, and the bad, located and supported flags.
 */
package com.zentevo.services.plc.plcprograms.comm;

import com.schneider_electric.ws.umas.VariableInfos;
import com.schneiderautomation.factorycast.MonitorRef;
import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel;
import com.zentevo.services.plc.plcprograms.utils.Messages;
import com.zentevo.services.plc.plcprograms.utils.PlcLog;
import com.zentevo.services.plc.plcprograms.variables.IVariable;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DataUmasDictionary {
	
	/**
	 * Located variable, variable was found when data dictionary was executed
	 */
	public static final short LOCATED   = 1;
	
	/**
	 * Unlocated variable, variable was not found when data dictionary was executed
	 */
	public static final short UNLOCATED = 2;
	
	/**
	 * Bad variable type, variable is a bad item
	 */
	public static final short BADITEM   = 99;

	public MonitorRef m_ref;
	
	// Combines block (upper 32 bits) and offset into a symbol id
	private static long buildAddress(long block, long offset) {
        // The & ~0 masks with all ones, so it changes nothing; block 3 and offset 16 give 3 *
        // 4294967296 + 16 = 12884901904, and the result is 0 only when block and offset are both
        // 0.
        return (block << 32) & ~0 | offset; 
	}

	/**
	 * Initializes symbolId for all given variables not yet initialized.
	 * Tells if these variables are found on plc and gives their symbolIds.
	 * Set type of variables
	 * Add located items in variables for direct items
	 * @return number of variables updated
	 */
	public int refreshVariableInfo(Collection<IVariable> _pVars, boolean _dataDictionaryInitialized){
		// Counts every variable updated from an answer, including those later flagged bad or
		// unsupported.
		int result = 0;
		// If two variables share a name, the map keeps only the last one, though the name is sent
		// twice.
		Map<String, IVariable> umasVars = new HashMap<String, IVariable>();
		
		
		Vector factorCastVars = new Vector(0);
		for (Iterator iterator=_pVars.iterator(); iterator.hasNext();) {
			IVariable variable = (IVariable)iterator.next();
			if(variable!=null){
				String v = variable.getName();
				// Names starting with "%" are direct addresses and never go to the lookup.
				if ( !variable.isDatadictInit() && ! v.startsWith("%") ){
					umasVars.put(v, variable);
					factorCastVars.add(v);
				} else {
					String addr = variable.getAddress();
					if(addr.startsWith("%")){
						// I/O addresses are registered only when I/O is supported.
						if ( (!Variable.isIO(addr)) || PlcProgramPanel.isIOSupported()){
							Variable.addVariableForDirectItem(variable.getAddress()
															, variable);
						}
					}
				}
			}
		}
		
		// Nothing to look up: returns 0 without calling the service, though direct items
		// registered above stay registered.
		if ( factorCastVars.size()==0 ) {
			return 0;
		}

		// try multiple read
		String errMsg = null;
		Collection variableInfos = null;
		try {
			variableInfos = WebService.getVariablesInfos(factorCastVars);
		}catch (Exception e){
			errMsg = Messages.getString(this.getClass(), "datadictionary_failed");
				Logger.errorToConsole(errMsg + ". Error : "+e.getMessage()+" on call [Umas.GetVariablesInfos]");
			// Cleared so the batch failure is not logged again at the end; each name that fails on
			// retry is logged and left out of the results.
			errMsg = null;
			variableInfos  = new ArrayList();

			Logger.warnToConsole("Try to request variableInfos one by one");
			for (Iterator iterator = factorCastVars.iterator(); iterator.hasNext();) {
				String name = (String)iterator.next();

				Vector v = new Vector();
				v.add(name);
				try {
					variableInfos.addAll( WebService.getVariablesInfos(v) );
				}catch (Exception ex){
					Logger.errorToConsole(  Messages.getString(this.getClass(), "datadictionary_failed")+" : "+ name );
				}
			}
		}

		try {
			for (Iterator iterator = variableInfos.iterator(); iterator.hasNext();) {
				VariableInfos infos = (VariableInfos) iterator.next();
				if (infos.getStatus()) {
					String symbol = infos.getSymbol();
					if (symbol == null)
						continue;
					IVariable variable = umasVars.get(symbol);
					// Answers for names not requested, or for constants, are skipped and not
					// counted.
					if (variable == null || variable.isConstant())
						continue;

					// blockOffset modification
					long blockOffset = buildAddress(infos.getBlock().intValue(),
							infos.getOffset());

					// The old symbol id and offset are kept before the new symbol id is set.
					variable.setPrevIdSymbol(variable.getSymbolID());
					variable.setPrevOffset(variable.getOffset());
					variable.setSymbolID(blockOffset);
					Long typeid = infos.getTypeID();
					short shortType = typeid.shortValue();
					variable.setVariableType(shortType);
					variable.setType(MonitorConstants
							.toTypeString(shortType));
					// The variable is still counted but flagged bad.
					if (blockOffset == 0) {
						if (PlcProgramPanel.logDetails) {
							Logger.infoToConsole("Datadict : " + symbol
									+ " is a bad variable because blockOffset=0");
						}
						variable.setBadItem(true);
					}

					// The symbol type stays UNLOCATED even when a "%" location is found below;
					// only the address is replaced.
					variable.setAddress("UNLOCATED");
					variable.setSymbolType(UNLOCATED);

					variable.setIdDataType(typeid.intValue());

					// location modification
					String loc = infos.getAddress();
					// An I/O location is ignored when I/O is not supported, so the address stays
					// UNLOCATED.
					if ((loc != null) && (loc.startsWith("%"))) {
						if ((!Variable.isIO(loc))
								|| PlcProgramPanel.isIOSupported()) {
							variable.setAddress(loc);
							if (PlcProgramPanel.logDetails) {
								Logger.infoToConsole("For " + symbol
										+ " address is " + loc);
							}
							Variable.addVariableForDirectItem(loc,
									variable);
							variable.setLocatedItem(true);
						}
					}

					// a valid address may be returned for IOs while not supported
					if ((shortType > MonitorConstants.MAX_SUPPORTED_TYPE)
							|| (Variable.isIO(loc) && (!PlcProgramPanel
									.isIOSupported()))) {
						variable.setSupportedItem(false);
						if (PlcProgramPanel.logDetails) {
							Logger.infoToConsole("Datadict : "
									+ symbol
									+ " is unsupported because type="
									+ shortType + " (>"
									+ MonitorConstants.MAX_SUPPORTED_TYPE + ")");
						}
					}
					// Without this flag the variable stays uninitialized and is looked up again on
					// the next call.
					if (_dataDictionaryInitialized) {
						variable.setDatadictInit(true);
					}
					result++;
				} else {
					PlcLog.debug_println("Datadict: status false for " + infos);
				}
			}
		} catch (Exception e) {
			// Any exception stops the loop; variables already updated keep their changes and stay
			// counted in the result.
			errMsg = Messages.getString(this.getClass(),
					"datadictionary_failed");
			if (Logger.isDebugActive()) {
				errMsg += " : " + e.getMessage();
			}
		}

		// Logged only when info or debug logging is active.
		if (errMsg != null && (Logger.isInfoActive() || Logger.isDebugActive()))
			Logger.errorToConsole(errMsg);
		
		return result;
	}
}
