/*
 * Keeps one manager per CPU host and feeds PLC variables into a dynamic namespace and into monitor
 * subscriptions. addToNamespaceAndRegister is the main path. It filters the unlocated variables
 * and can refresh them from the data dictionary, which also yields extra located items. It then
 * stops communication and builds the namespace through initNameSpace and _initNameSpace, which
 * ends with a signature check. Each variable and located item is then registered through register
 * and _register, which create a MonitorManager and add an entry to the listener table, and
 * communication restarts. hostManager, dataDict and previousSign are static, so every host shares
 * them; unRegister removes a host's manager and disconnects it.
 */
package com.zentevo.services.plc.plcprograms.comm;

import com.schneider_electric.ws.umas.AppliInfos;
import com.schneider_electric.ws.umas.Stamp;
import com.schneiderautomation.dt.DT;
import com.schneiderautomation.namespace.DynamicNameSpace;
import com.schneiderautomation.namespace.VerInfo;
import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.ui.applet.PlcViewerAppletLauncher;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel;
import com.zentevo.services.plc.plcprograms.utils.Messages;
import com.zentevo.services.plc.plcprograms.utils.PlcLog;
import com.zentevo.services.plc.plcprograms.utils.PlcProgramsResources;
import com.zentevo.services.plc.plcprograms.variables.DirectItem;
import com.zentevo.services.plc.plcprograms.variables.IVariable;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * run() is called directly from the constructor rather than on a separate thread, so creating an
 * instance blocks until the connection attempt ends; only getInstance creates instances.
 */
public class MonitorListenerManager implements Runnable {
	/**
	 * Shared by all hosts, created on the first refresh request and reused afterwards.
	 */
	private static DataUmasDictionary dataDict = null;

	/**
	 * Hashtable that contains all the monitor listeners
	 */
	private MonitorListenerHashtable monitorListeners = new MonitorListenerHashtable();

	/**
	 * Contains a list of monitor listeners ready for registering
	 */
	private Collection<MonitorManager> monitors = new ArrayList<MonitorManager>();

	/**
	 * Current working <code>MonitorListenerManager</code>
	 */
	private static Map<String, MonitorListenerManager> hostManager = new Hashtable<String, MonitorListenerManager>();

	/**
	 * The host of the CPU to use.
	 */
	private String host = null;

	/**
	 * checkSignature accepts a PLC signature equal to any of these three strings, whatever
	 * signature was expected.
	 */
	private static final String SIGNATURE_SIMULATION_1 = "STATION:0.0.0/0/0/0/0";
	private static final String SIGNATURE_SIMULATION_2 = "STATION:0.0";
	private static final String SIGNATURE_SIMULATION_3 = "STATION:0";

	/**
	 * When true, checkSignature accepts every signature without asking the PLC.
	 */
	public static boolean DEBUG = false;

	/**
	 * Last known signature, built from the global and program stamps
	 */
	private static String previousSign = null;

	/**
	 * With a null host, host stays null and no connection is attempted.
	 */
	private MonitorListenerManager(String sTargetHost) {
		if (sTargetHost != null) {
			host = sTargetHost;
			run();
		}
	}

	/**
	 * Class-level lock, so two threads asking for the same host cannot create two managers;
	 * returns null and only logs when the host is null.
	 */
	private static synchronized MonitorListenerManager getInstance(String sTargetHost) {
		MonitorListenerManager manager = null;
		if (hostManager != null && sTargetHost != null) {
			manager = hostManager.get(sTargetHost);
			if (manager == null) {
				manager = new MonitorListenerManager(sTargetHost);
				hostManager.put(sTargetHost, manager);
			}

		} else {
			Logger.errorToConsole("SHOULD NOT BE NULL: hostManager=" + hostManager + ", host" + sTargetHost);
		}
		return manager;
	}

	/**
	 * Builds the full name from scope and variable name, then returns the address given back by
	 * the manager's listener table.
	 */
	private static synchronized String register(String sTargetHost, String sToScope, String sVariableName,
			String sDataType, MonitorListener listener, ResynchMonitorListener resynchListener, IVariable iVariable) {
		final MonitorListenerManager manager = getInstance(sTargetHost);
		String fullName = computeFullAdress(sToScope, sVariableName);
		String ret = manager._register(fullName, sDataType, listener, resynchListener, iVariable);
		if (Logger.isDebugActive()) {
			Logger.debugToConsole(PlcProgramsResources.getString("register") + " "
					+ fullName + ", " + sDataType + "=" + ret);
		}
		return ret;
	}

	/**
	 * Request registration of monitor value
	 * 
	 * @param sTargetHost
	 *            String
	 * @param sToScope
	 *            String
	 * @param iVariable
	 *            IVariable
	 * @param listener
	 *            MonitorListener
	 * @param resynchListener
	 *            ResynchMonitorListener
	 */
	public static synchronized String register(String sTargetHost, String sToScope, IVariable iVariable,
			MonitorListener listener, ResynchMonitorListener resynchListener) {
		// Name and type both come from the variable, so iVariable must not be null.
		return register(sTargetHost, sToScope, iVariable.getName(), iVariable.getType(), listener, resynchListener,
				iVariable);
	}

	/**
	 * Always false in classic mode or when the application reports no stamps. Otherwise a
	 * signature is built from the first two stamps and compared with previousSign; the first call
	 * after start therefore always reports a change. Exceptions are printed and the result stays
	 * false.
	 */
	public static boolean hasSignatureChanged(String host) throws Exception {
		boolean bChanged = false;
		if (PlcProgramPanel.getInstance().isClassicMode()) {
			return bChanged;
		}

		try {
			AppliInfos appInfo = WebService.getAppliInfo();
			if (appInfo.getStampsNb().intValue() <= 0)
				return bChanged;

			String sign = "";
			sign = sign.concat(" Global = " + ((Stamp) appInfo.getStamps().elementAt(0)).getStampValue());
			sign = sign.concat(" prog = " + ((Stamp) appInfo.getStamps().elementAt(1)).getStampValue());

			// previousSign is static, so a change seen through one host is not reported again for
			// another.
			bChanged = (previousSign == null || !previousSign.equals(sign));
			if (bChanged) {
				previousSign = sign;
				// Dynamic mode makes checkSignature accept any signature from then on.
				PlcViewerAppletLauncher.setDynamicMode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bChanged;
	}

	/**
	 * Returns the given signature when the namespace was built or its error was ignored, and null
	 * when the signature check failed.
	 */
	public static synchronized String addToNamespaceAndRegister(String sTargetHost, String sign, String prog,
			Collection<IVariable> unlocated, Collection<DirectItem> located, MonitorListener listener,
			ResynchMonitorListener resynchListener, boolean refreshFromDataDict) {
		if (Logger.isDebugActive()) {
			Logger.debugToConsole("Start Register All for " + sTargetHost);
		}
		// Reset here, before initNameSpace waits for the registrator to report hasFinished.
		MonitorRegistrator.reset();

		final MonitorListenerManager manager = getInstance(sTargetHost);

		String error = null;
		String plcSignature = sign;

		// Works on a new list so the caller's collection is never modified; tree variables are
		// added after the % filter, so they bypass it.
		Collection<IVariable> unlocatedWithoutPercent = new ArrayList<IVariable>();
		if (unlocated != null) {
			Iterator<IVariable> itA = unlocated.iterator();
			while (itA.hasNext()) {
				IVariable iVar = itA.next();
				if (!iVar.getName().startsWith("%")) {
					unlocatedWithoutPercent.add(iVar);
				}
			}
		}
		final Collection<IVariable> tree_variables = Variable.getTreeVariables();
		unlocatedWithoutPercent.addAll(tree_variables);

		// Copied for the same reason, so the refresh below can append derived items.
		Collection<DirectItem> locatedFull = new ArrayList<DirectItem>();

		if (located != null) {
			locatedFull.addAll(located);

		}

		// A refresh recomputes variable info from the data dictionary, then turns each address
		// mapped to variables into one extra located item.
		if (refreshFromDataDict) {

			if (PlcProgramPanel.logDetails) {
				Logger.infoToConsole("Refresh info with datadict");
			}

			if (dataDict == null) {
				dataDict = new DataUmasDictionary();
			}

			Variable.resetVariableForDirectItem();

			dataDict.refreshVariableInfo(unlocatedWithoutPercent, true);

			if (PlcProgramPanel.logDetails) {
				Logger.infoToConsole("Map variable with located");
			}

			Iterator<String> it = Variable.getDirectItemAddresses().iterator();
			while (it.hasNext()) {
				String strAdress = it.next();
				Collection<IVariable> ivars = Variable.getVariablesForDirectItem(strAdress);

				// Only the first variable mapped to an address decides the item's type; for
				// example an id of 25 gives the item DT.toName(25) and the boolean flag set.
				if (ivars.size() > 0) {
					IVariable ivar = ivars.iterator().next();
					short dataType = (short) ivar.getIdDataType();
					// BOOL or EBOOL
					boolean boolType = dataType == 1 || dataType == 25;
					DirectItem directItem = new DirectItem(strAdress, DT.toName((short) ivar.getIdDataType()),
							boolType);
					locatedFull.add(directItem);
				}
			}

		}
		if (PlcProgramPanel.logDetails) {
			Logger.infoToConsole("Stop comm");
		}

		// Communication stays stopped while the namespace is rebuilt and listeners are registered;
		// the start call further down comes on both the success and the failure path.
		ThreadSafeCommBean.INSTANCE.stop();

		error = initNameSpace(sTargetHost, sign, prog, unlocatedWithoutPercent, locatedFull, refreshFromDataDict);

		// In signature-ignore mode a mismatch is only logged, and the unlocated variables are
		// registered anyway.
		if (error != null) {
			// Check signature warning -> register on unlocated
			if (PlcProgramPanel.isSignatureIgnored()) {
				if (Logger.isErrorActive()) {
					Logger.errorToConsole(
							Messages.getString(MonitorListenerManager.class, "create_namespace_failed") + " "
									+ prog + " "
									+ Messages.getString(MonitorListenerManager.class, "with_signature")
									+ " " + sign + " <> " + error);
					Logger.errorToConsole("[EXPERT MODE] Check signature failed but ignored");
					Logger.errorToConsole("[EXPERT MODE] Warning, program's content may be wrong");
				}

				// Ignore error !!!
				error = null;
			}
		}

		if (error == null) {
			if (PlcProgramPanel.logDetails) {
				Logger.infoToConsole("Start register Unlocated");
			}

			Iterator<IVariable> it = unlocatedWithoutPercent.iterator();

			while (it.hasNext()) {
				IVariable ivar = it.next();

				// Mirrors the filters in _initNameSpace, so a variable left out of the namespace
				// is normally not registered either; located items are skipped here.
				if (ivar.isIO() && !PlcProgramPanel.isIOSupported()) {
					// Do not register i/o variable
					continue;
				}

				if (!ivar.isSupportedItem()) {
					continue;
				} else if (ivar.isBadItem()) {
					continue;
				}

				if (ivar.isLocatedItem()) {
					continue;
				}

				// With prog as scope, a variable named x is registered as "prog.x", matching its
				// namespace name.
				manager.register(sTargetHost, prog, ivar, listener, resynchListener);
			}

			
		} else {
			// On a real mismatch no unlocated variable is registered; only the located items below
			// are.
			PlcLog.err_println("unable to create name space for " + prog + " with signature " + sign);
			PlcLog.err_println("The plc signature is " + error);
			if (Logger.isErrorActive()) {
				Logger.errorToConsole(
						Messages.getString(MonitorListenerManager.class, "create_namespace_failed") + " "
								+ prog + " "
								+ Messages.getString(MonitorListenerManager.class, "with_signature") + " "
								+ sign + " <> " + error);
				Logger.warnToConsole("Only LOCATED variable should be animated");
			}
		}

		if (PlcProgramPanel.logDetails) {
			Logger.infoToConsole("Register LOCATED variable");
		}

		// Located items are registered whatever the signature outcome, with a null scope so the
		// address itself is the full name; a failing item is only logged and the loop continues.
		Iterator<DirectItem> it = locatedFull.iterator();
		while (it.hasNext()) {
			DirectItem item = it.next();

			try {
				manager.register(sTargetHost, null, item.getAddress(), item.getDataType(), listener, resynchListener,
						null);

			} catch (Exception e) {
				Logger.debugToConsole(e.getMessage());

			}

		}

		// Fired even when the namespace signature did not match.
		listener.fireInitNamespaceOk();

		if (PlcProgramPanel.logDetails) {
			Logger.infoToConsole("Start com");
		}
		ThreadSafeCommBean.INSTANCE.start();

		if (Logger.isDebugActive()) {
			Logger.debugToConsole("End Register All for " + sTargetHost);
		}

		// Null tells the caller that the signature check failed.
		String result = error != null ? null : plcSignature;

		try {
			// Refreshes previousSign after registration; any failure is ignored so the result is
			// still returned.
			hasSignatureChanged(sTargetHost);
		} catch (Exception e) {
			// Ignore error
		}

		return result;
	}

	/**
	 * Examples: ("MAIN", "x") and ("MAIN.", "x") both give "MAIN.x"; a null or empty scope gives
	 * "x".
	 */
	private static String computeFullAdress(String toScope, String variableName) {
		if (toScope != null && !"".equals(toScope)) {
			if (toScope.endsWith(".")) {
				return toScope + variableName;
			} else {
				return toScope + "." + variableName;
			}
		} else {
			return variableName;
		}
	}

	/**
	 * namespace initialisation
	 * 
	 * @param sTargetHost
	 * @param sign
	 *            signature
	 * @param progName
	 *            the program name to add in the namespace
	 * @param unlocated
	 *            the unlocated variables to add in the namespace
	 * @param located
	 *            the located items to add in the namespace
	 * @return null if the signature matches, else the PLC signature
	 */
	private static synchronized String initNameSpace(String sTargetHost, String sign, String progName,
			Collection<IVariable> unlocated, Collection<DirectItem> located, boolean refreshFromDataDict) {
		// The message template's first % is replaced by the count, for example "12 (Unlocated) ".
		if (Logger.isInfoActive()) {
			Logger.infoToConsole(Messages.getString(MonitorListenerManager.class, "try_to_register")
					.replaceFirst("%", unlocated.size() + " (Unlocated) "));
			Logger.infoToConsole(Messages.getString(MonitorListenerManager.class, "try_to_register")
					.replaceFirst("%", located.size() + " (Located) "));
		}

		final MonitorListenerManager manager = getInstance(sTargetHost);

		try {
			// Polls every 10 ms until the registrator reports it has finished; an interrupt ends
			// the wait early and initialisation goes on.
			while (!MonitorRegistrator.getSingleton().hasFinished()) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {

			// Any Throwable, errors included, ends here with a non-null marker that callers treat
			// as a signature mismatch.
			manager._initNameSpace(sign, progName, unlocated, located, refreshFromDataDict);
			if (Logger.isInfoActive()) {
				Logger.infoToConsole(Messages.getString(MonitorListenerManager.class, "register_ok"));
			}

		} catch (Throwable e) {
			if (Logger.isErrorActive()) {
				Logger.errorToConsole(Messages.getString(MonitorListenerManager.class, "register_not_ok") + " : " + e);
			}
			return "<UNKNOWN SIGNATURE>";
		}
		if (Logger.isDebugActive()) {
			Logger.debugToConsole("End initNameSpace " + sTargetHost);
		}
		// Null means the signature was accepted; otherwise the PLC's signature string is returned.
		return manager.checkSignature(sign);
	}

	private void _initNameSpace(String sign, String progName, Collection<IVariable> unlocated,
			Collection<DirectItem> located, boolean refreshFromDataDict) {
		DynamicNameSpace dyn = new DynamicNameSpace();

		Iterator<IVariable> it = unlocated.iterator();
		IVariable iVar = null;
		while (it.hasNext()) {
			iVar = it.next();
			// A numeric converted type overrides the variable's own type id, for example "5" gives
			// 5; any other text keeps getIdDataType().
			final String convertedType = MonitorUtils.convertType(iVar);
			int datatype = iVar.getIdDataType();
			try {
				datatype = Integer.parseInt(convertedType);
			} catch (Exception e) {
			}

			// A variable goes into the namespace only if the data dictionary has initialised it,
			// it is not a bad item, it is supported, and it is not I/O unless I/O is supported.
			if (iVar.isDatadictInit() && (!iVar.isIO() || PlcProgramPanel.isIOSupported()) && !iVar.isBadItem()
					&& iVar.isSupportedItem()) {

				String fullName = iVar.getDynamicName(progName);

				dyn.addVar(fullName, "UNLOCATED", iVar.getSymbolID(), iVar.getOffset(), datatype, iVar.getVariableType(),
						iVar.getSymbolType(), iVar.isReadOnly());
				if (Logger.isDebugActive()) {
					Logger.infoToConsole("OK for adding into namespace [" + iVar.getName() + "], fullname=" + fullName
							+ ", block=" + iVar.getSymbolID() + ", type=" + iVar.getType() + ", offset=" + iVar.getOffset()
							+ ", adress=" + iVar.getAddress() + ", idDataType=" + datatype);
				}
			} else {
				// Stays empty when the only reason for rejection is that the data dictionary did
				// not initialise the variable.
				String strType = "";
				
				if (iVar.isIO()) {
					strType = "(I/O variable)";
				} else if (iVar.isBadItem()) {
					strType = "(BAD Item)";
				} else if (!iVar.isSupportedItem()) {
					strType = "(Not Supported)";
				} 
				
				if (PlcProgramPanel.logDetails) {
					Logger.warnToConsole("KO for adding into namespace " + strType + " [" + iVar.getName() + "]"
							+ " block=" + iVar.getSymbolID() + ", type=" + iVar.getType() + ", offset=" + iVar.getOffset()
							+ ", adress=" + iVar.getAddress() + ", idDataType=" + datatype);
				}
			}
		}

		// Null entries in the located list are skipped.
		Iterator<DirectItem> it2 = located.iterator();
		{
			while (it2.hasNext()) {
				DirectItem item = it2.next();
				if (item != null) {
					dyn.addRegisterItem(item.getAddress());

					if (Logger.isDebugActive() || PlcProgramPanel.logDetails) {
						Logger.infoToConsole("OK for adding into namespace Direct Item : @=" + item + ", type="
								+ item.getDataType() + "");
					}
				}
			}
		}
		// Replaces the whole namespace on the communication bean; callers stop communication
		// before this.
		ThreadSafeCommBean.INSTANCE.setNameSpace(dyn);

	}

	/**
	 * Registers a parameter at once
	 * 
	 * @param sAddress
	 *            the monitored variable
	 * @param cListener
	 *            the listener for value changes
	 * @param resynchListener
	 * @return the address given back by the listener table
	 */
	private synchronized String _register(String sAddress, String sDataType, MonitorListener cListener,
			ResynchMonitorListener resynchListener, IVariable iVariable) {

		MonitorManager monitorManager = null;

		if (monitorManager == null) {
			// Each call makes a new MonitorManager, even for an address already registered, and
			// keeps it so unRegisterAll can deregister it.
			monitorManager = new MonitorManager(sDataType, sAddress, cListener, resynchListener, iVariable);
			monitors.add(monitorManager);
			monitorManager.register();
		} else {
			monitorManager.updateListeners();
		}

		// The returned address is what the public register methods hand back to their callers.
		String actualAddress = monitorListeners.register(sAddress, cListener);

		return actualAddress;
	}

	/**
	 * Unregisters all monitors of the given host
	 * 
	 * @param sTargetHost
	 *            the host of the CPU
	 */
	public static void unRegisterAll(String sTargetHost) {
		// getInstance creates and connects a manager when none exists for the host, so this call
		// can open a connection.
		if (Logger.isDebugActive()) {
			Logger.debugToConsole("Start Unregister All for " + sTargetHost);
		}
		if (getInstance(sTargetHost) != null)
			getInstance(sTargetHost).unRegisterAll();
		if (Logger.isDebugActive()) {
			Logger.debugToConsole("End Unregister All for " + sTargetHost);
		}
	}

	/**
	 * Empties the listener table first, then deregisters each monitor and clears the list, so a
	 * later registration starts from nothing.
	 */
	public synchronized void unRegisterAll() {
		monitorListeners.unregisterAll();

		synchronized (monitors) {
			Iterator<MonitorManager> it = monitors.iterator();
			while (it.hasNext()) {
				it.next().unregister();
			}
			monitors.clear();
		}
	}

	/**
	 * Returns null when the signature is accepted: in debug or dynamic mode, or when the PLC
	 * reports the expected or a simulation signature. It returns the marker "<UNKNOWN SIGNATURE>"
	 * when no program info is available or reading it fails, and the PLC's signature otherwise.
	 */
	public String checkSignature(String signature) {

		String project_signature = "<UNKNOWN SIGNATURE>";

		try {
			if (DEBUG || PlcViewerAppletLauncher.isDynamicMode()) {
				project_signature = null;
			} else {

				VerInfo prog_signature = ThreadSafeCommBean.INSTANCE.getProgramInfo();
				if (prog_signature != null) {
					project_signature = prog_signature.toString();

					if (project_signature.equals(signature) || project_signature.equals(SIGNATURE_SIMULATION_1)
							|| project_signature.equals(SIGNATURE_SIMULATION_2)
							|| project_signature.equals(SIGNATURE_SIMULATION_3)) {
						project_signature = null;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return project_signature;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// A failed connection or a failed isUnity check is only logged; the manager is still
		// stored and used by getInstance.
		try {
			if (Logger.isInfoActive()) {
				Logger.infoToConsole(
						Messages.getString(getClass(), "try_to_connect") + " " + host);
			}
			ThreadSafeCommBean.INSTANCE.connect(host, false);
			if (ThreadSafeCommBean.INSTANCE.isUnity()) {
				if (Logger.isInfoActive()) {
					Logger.infoToConsole(Messages.getString(getClass(), "connect_ok") + " "
							+ host);
				}
			} else {
				Logger.errorToConsole(Messages.getString(getClass(), "is_not_unity") + " "
						+ host);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (Logger.isErrorActive()) {
				Logger.errorToConsole("connect_failed " + host + " => "
						+ e.getClass() + " : " + e.getMessage());
			}
		}
	}

	/**
	 * Failures are printed and logged, never thrown.
	 */
	public void suspend() {
		try {
			ThreadSafeCommBean.INSTANCE.suspend();
		} catch (Exception e) {
			e.printStackTrace();
			if (Logger.isErrorActive()) {
				Logger.errorToConsole("disconnect_failed  => "
						+ e.getClass() + " : " + e.getMessage());
			}
		}

	}

	/**
	 * Failures are printed and logged, never thrown.
	 */
	public void resume() {
		try {
			ThreadSafeCommBean.INSTANCE.resume();
		} catch (Exception e) {
			e.printStackTrace();
			if (Logger.isErrorActive()) {
				Logger.errorToConsole("disconnect_failed  => "
						+ e.getClass() + " : " + e.getMessage());
			}
		}

	}

	/**
	 * Resets the registrator before disconnecting; failures are only logged.
	 */
	public void stop() {
		try {
			MonitorRegistrator.reset();
			ThreadSafeCommBean.INSTANCE.suspendAndDisconnect();
		} catch (Exception e) {
			e.printStackTrace();
			if (Logger.isErrorActive()) {
				Logger.errorToConsole("disconnect_failed  => "
						+ e.getClass() + " : " + e.getMessage());
			}
		}

	}

	/**
	 * Unregisters all listeners first, then removes the manager from the map and stops it; when no
	 * manager existed, unRegisterAll has just created one, and it is removed and stopped here.
	 */
	public static void unRegister(String host) {
		unRegisterAll(host);
		if (host != null) {
			MonitorListenerManager manager = hostManager.get(host);
			hostManager.remove(host);

			if (manager != null)
				manager.stop();

		}
	}

}
