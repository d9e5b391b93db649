/*
 * Keeps one PLC connection manager per host and builds the data the PLC is monitored through. A
 * manager's constructor connects its CommBeanDynNameSpace at once. addToNamespaceAndRegister then
 * resets the shared MonitorRegistrator and loads the PLC data dictionary. It builds a
 * DynamicNameSpace from the tree and direct-address variables and compares the PLC program
 * signature with the expected one. Next it creates one MonitorManager per variable while
 * communication is stopped, then resumes the registrator and restarts communication. unRegisterAll
 * and unRegister undo this: they drop listeners and monitors, then suspend and disconnect the
 * bean.
 */
package com.zentevo.services.plc.plcprograms.comm;

import com.schneiderautomation.factorycast.CommBeanDynNameSpace;
import com.schneiderautomation.namespace.DynamicNameSpace;
import com.schneiderautomation.namespace.VerInfo;
import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.utils.Messages;
import com.zentevo.services.plc.plcprograms.utils.PlcProgramsResources;
import com.zentevo.services.plc.plcprograms.variables.DirectItem;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * classe permettant la gestion des connexions d'une application avec un automate
 */

public class MonitorListenerManager implements Runnable {

    /**
     * Static, so it holds the dictionary built by the most recent namespace setup, whichever host
     * that was for.
     */
    private static DataUmasDictionary dataDict = null;
    private static String signatureappli = null;
    private static boolean signatureChange = false;
    /**
     * Address-to-listener table whose register result becomes the value returned by each
     * registration.
     */
    private MonitorListenerHashtable monitorListeners = new MonitorListenerHashtable();
    /**
     * Every MonitorManager created for this host, kept so unRegisterAll can deregister each one
     * and then clear the list.
     */
    private Collection monitors = new ArrayList();
    /**
     * Maps each host string to its single manager; entries are added by getInstance and removed
     * only by unRegister.
     */
    private static Hashtable hostManager = new Hashtable();
    // store the host and the thread creater if create.
    private String host = null;
    private Thread startCommThread = null;
    private CommBeanDynNameSpace commBean = null;
    /**
     * Program signatures reported by a simulated station; checkSignature accepts any of these in
     * place of the expected signature.
     */
    private static final String SIGNATURE_SIMULATION_1 = "STATION:0.0.0/0/0/0/0";
    private static final String SIGNATURE_SIMULATION_2 = "STATION:0.0";
    private static final String SIGNATURE_SIMULATION_3 = "STATION:0";

    /**
     * Constructeur par defaut
     *
     * @param host essential l'adresse IP
     */
    private MonitorListenerManager(String host) {
        // run() is called directly, not on a new thread, so the connection attempt finishes before
        // getInstance stores the manager.
        if (host != null) {
            this.host = host;
            this.run();
        }
    }

    /**
     * Synchronized on the class, so two first calls for the same host cannot create two
     * connections. Hashtable rejects a null key, so host must be non-null here.
     */
    private static synchronized MonitorListenerManager getInstance(String host) {
        MonitorListenerManager manager = (MonitorListenerManager) hostManager.get(host);
        if (manager == null) {
            manager = new MonitorListenerManager(host);
            hostManager.put(host, manager);
        }
        return manager;
    }

    /**
     * Enregistre l'adresse pour le monitor
     *
     * @param host     l'adresse IP
     * @param parent   le nom de variable parent
     * @param name     le nom de la variable
     * @param dataType le type de donnee
     * @param listener le MonitoListener associe
     * @return resultat de l'enregistrement
     */
    private static synchronized String register(String host, String parent, String name, String dataType, MonitorListener listener, ResynchMonitorListener rlistener) {
        MonitorListenerManager manager = MonitorListenerManager.getInstance(host);
        // With a parent the variable name is qualified, so the monitor and the listener table both
        // use the full dotted address.
        String fullAddress = computeFullAdress(parent, name);
        String result = manager._register(fullAddress, dataType, listener, rlistener);
        if (Logger.isDebugActive()) {
            Logger.debugToConsole(PlcProgramsResources.getString("register") + " " + fullAddress + ", " + dataType + "=" + result);
        }
        return result;
    }

    /**
     * Enregistre la variable pour le monitor
     *
     * @param host     l'adresse IP
     * @param parent   le nom de variable parent
     * @param variable la variable
     * @param listener le MonitoListener associe
     * @return adresse complete
     */
    public static synchronized String register(String host, String parent, Variable variable, MonitorListener listener, ResynchMonitorListener rlistener) {
        return register(host, parent, variable.getName(), variable.getType(), listener, rlistener);
    }

    public static boolean signatureChange() {
        return signatureChange;
    }

    public static String getSignatureChange() {
        return signatureappli;
    }

    public static synchronized String addToNamespaceAndRegister(String host, String signature, String parent, Collection treeVariables, Collection dataItemVariables, MonitorListener listener, ResynchMonitorListener rlistener) {
        if (Logger.isDebugActive()) {
            Logger.debugToConsole("Start Register All for " + host);
        }

        // The namespace is built from this combined collection, but monitors are created only for
        // the treeVariables passed in.
        Collection collVariables = Variable.getTreeVariables();
        collVariables.addAll(treeVariables);
        // reset drops queued refs and sets the static suspended flag, so refs queued by the
        // registrations below are held until resume() is called further down.
        MonitorRegistrator.reset();
        MonitorListenerManager manager = MonitorListenerManager.getInstance(host);
        String signat = signature;

        // Returns null when the namespace was installed and the signatures match; otherwise it
        // returns the PLC's signature or "<UNKNOWN SIGNATURE>".
        String error = initNameSpace(host, signature, parent, collVariables, dataItemVariables);

        // Communication stays stopped while monitors are created, and startCom runs only after the
        // registrator has been resumed.
        manager.stopCom();
        if (error == null) {
            for (Iterator i = treeVariables.iterator(); i.hasNext(); ) {
                Variable variable = (Variable) i.next();
                MonitorListenerManager.register(host, parent, variable, listener, rlistener);
            }
        } else {
            System.err.println("unable to create name space for " + parent + " with signature " + signature);
            System.err.println("The plc signature is "  + error);
            if (Logger.isErrorActive()) {
                Logger.errorToConsole(Messages.getString(MonitorListenerManager.class, "create_namespace_failed") + " " + parent + " " + Messages.getString(MonitorListenerManager.class, "with_signature") + " " + signature + " <> " + error);
            }
        }
        // Direct items are registered even when the namespace failed, with a null parent so their
        // address is used unchanged.
        for (Iterator i = dataItemVariables.iterator(); i.hasNext(); ) {
            DirectItem item = (DirectItem) i.next();

            MonitorListenerManager.register(host, null, item.getAddress(), item.getDataType(), listener, rlistener);
        }
        MonitorRegistrator.getSingleton().resume();

        manager.startCom();

        if (Logger.isDebugActive()) {
            Logger.debugToConsole("End Register All for " + host);
        }
        // The convention is the reverse of initNameSpace: the expected signature comes back on
        // success and null on any mismatch or failure. For example, expected "A" and PLC "A"
        // return "A", while PLC "B" returns null.
        if (error != null){
        	signat = null;
    	}
        return signat;
    }

    private synchronized void stopCom() {
        if (this.commBean != null) {
            this.commBean.stop();
        }
    }

    private synchronized void startCom() {
        if (this.commBean != null) {
            this.commBean.start();
        }
    }


    /**
     * Joins parent and address with exactly one dot: ("Main", "x") and ("Main.", "x") both give
     * "Main.x", and (null, "x") gives "x".
     */
    private static String computeFullAdress(String parent, String address) {
        if (parent == null) {
            return address;
        } else if (parent.endsWith(".")) {
            return parent + address;
        } else {
            return parent + "." + address;
        }
    }

    /**
     * Waits for pending registrations, then installs the namespace. Any Throwable from building it
     * is logged, not rethrown, and gives "<UNKNOWN SIGNATURE>"; otherwise the result comes from
     * checkSignature.
     */
    private static synchronized String initNameSpace(String host, String signature, String parent, Collection treeVariables, Collection dataItemVariables) {

        if (Logger.isInfoActive()) {
            Logger.infoToConsole(Messages.getString(MonitorListenerManager.class, "try_to_register").replaceFirst("%", treeVariables.size() + " (Unlocated) "));
            Logger.infoToConsole(Messages.getString(MonitorListenerManager.class, "try_to_register").replaceFirst("%", dataItemVariables.size() + " (Located) "));
        }

        MonitorListenerManager manager = MonitorListenerManager.getInstance(host);

        try {
            // Polls every 10 ms until the registrator state is STOPPED. A registrator freshly
            // created after reset starts STOPPED, so this ends at once on the
            // addToNamespaceAndRegister path.
            while (!MonitorRegistrator.getSingleton().hasFinished()) {
                Thread.sleep(10);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        try {
            manager._initNameSpace(signature, parent, treeVariables, dataItemVariables);
            if (Logger.isInfoActive()) {
                Logger.infoToConsole(Messages.getString(MonitorListenerManager.class, "register_ok"));
            }
        } catch (Throwable t) {
            if (Logger.isErrorActive()) {
                Logger.errorToConsole(Messages.getString(MonitorListenerManager.class, "register_not_ok") + " : " + t);
            }
            return "<UNKNOWN SIGNATURE>";
        }

        if (Logger.isDebugActive()) {
            Logger.debugToConsole("End initNameSpace " + host);
        }
        return manager.checkSignature(signature);
    }

    /**
     * Does nothing when no comm bean exists; checkSignature then fails on the null bean and
     * reports "<UNKNOWN SIGNATURE>".
     */
    private void _initNameSpace(String signature, String parent, Collection treeVariables, Collection dataItemVariables) {
        if (this.commBean != null) {
            // The PLC's data dictionary first: symbol ids, offsets and addresses of the variables it
            // holds. It refills the tree variables (the collection given here) from its argument.
            dataDict = new DataUmasDictionary(this.commBean, signature);
            dataDict.refreshVariableInfo(new ArrayList(treeVariables));
            DynamicNameSpace nameSpace = new DynamicNameSpace();

            // Each variable's symbol data, as refreshed by the dictionary above, becomes one
            // namespace entry named relative to parent.
            for (Iterator i = treeVariables.iterator(); i.hasNext(); ) {
                Variable variable = (Variable) i.next();
                String dataType = MonitorUtils.convertType(variable);
                int iDt = variable.getIdDataType();

                try {
                    // A numeric converted type overrides the variable's own data type id: "5"
                    // gives 5. Any non-numeric result keeps getIdDataType().
                    iDt = Integer.parseInt(dataType);
                } catch (Exception e) {
                }
                nameSpace.addVar(
                        variable.getDynamicName(parent),
                        variable.getAddress(),
                        variable.getSymbolID(),
                        variable.getOffset(),
                        iDt,
                        variable.getVariableType(),
                        variable.getSymbolType(),
                        variable.isReadOnly());
            }
            for (Iterator i = dataItemVariables.iterator(); i.hasNext(); ) {
                DirectItem item = (DirectItem) i.next();
                // Direct addresses go in as register items, without the symbol data the tree
                // variables carry.
                nameSpace.addRegisterItem(item.getAddress());
            }
            this.commBean.setNameSpace(nameSpace);
        }
    }

    /**
     * Enregistre l'adresse pour le monitor
     *
     * @param fullAddress l'adresse complete de la variable
     * @param dataType le type de donnee
     * @param listener le MonitoListener associe
     * @return resultat de l'enregistrement
     */
    private synchronized String _register(String fullAddress, String dataType, MonitorListener listener, ResynchMonitorListener rlistener) {
        // Each call creates a new MonitorManager, so registering one address twice gives two
        // monitors.
        MonitorManager monitor = null;

        if (monitor == null) {
            monitor = new MonitorManager(this.commBean, dataType, fullAddress, listener, rlistener);
            this.monitors.add(monitor);
        } else {
            monitor.updateListeners();
        }
        return this.monitorListeners.register(fullAddress, listener);
    }

    /**
     * Unregister les variables
     *
     * @param host l'adresse IP
     */
    public static void unRegisterAll(String host) {
        if (Logger.isDebugActive()) {
            Logger.debugToConsole("Start Unregister All for " + host);
        }
        MonitorListenerManager.getInstance(host).unRegisterAll();
        if (Logger.isDebugActive()) {
            Logger.debugToConsole("End Unregister All for " + host);
        }
    }

    /**
     * Unregister les variables
     */
    public synchronized void unRegisterAll() {
        // Listeners are dropped first, then each monitor's ref is deregistered, with the list
        // locked while it is walked and cleared.
        this.monitorListeners.unregisterAll();
        synchronized(this.monitors) {
            for (Iterator i = this.monitors.iterator(); i.hasNext(); ) {
                MonitorManager monitor = (MonitorManager) i.next();
                monitor.unregister();
            }
            this.monitors.clear();
        }
    }

    /**
     * Returns null when the signature is accepted, otherwise the PLC's signature text. A match, or
     * a PLC reporting one of the three simulation signatures such as "STATION:0", is accepted
     * whatever was expected. A null expected signature or missing program info is refused. With
     * DEBUG set, every reachable case is accepted, and any exception gives "<UNKNOWN SIGNATURE>".
     */
    public String checkSignature(String signature) {
        try {
            VerInfo programinfo = this.commBean.getServer().getProgramInfo();
            String appli;

            if (programinfo != null) {
                appli = programinfo.toString();
            } else {
                appli = "<UNKNOWN SIGNATURE>";
            }

            if (!DEBUG && ((programinfo == null) || (signature == null) || (appli == null)
                    || ((!appli.equals(signature))
                    && (!appli.equals(SIGNATURE_SIMULATION_1))
                    && (!appli.equals(SIGNATURE_SIMULATION_2))
                    && (!appli.equals(SIGNATURE_SIMULATION_3)))))
            {
                // Les signatures sont differentes
                return appli;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "<UNKNOWN SIGNATURE>";
    }

    /**
     * The bean is kept even when the PLC is not a Unity controller or connect throws; either case
     * is only logged.
     */
    public void run() {
        try {
            this.commBean = new CommBeanDynNameSpace();
            if (Logger.isInfoActive()) {
                Logger.infoToConsole(Messages.getString(getClass(), "try_to_connect") + " " + this.host);
            }
            this.commBean.connect(this.host, false);

            if (this.commBean.isUnity()) {
                if (Logger.isInfoActive()) {
                    Logger.infoToConsole(Messages.getString(getClass(), "connect_ok") + " " + this.host);
                }
            } else {
                Logger.errorToConsole(Messages.getString(getClass(), "is_not_unity") + " " + this.host);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            if (Logger.isErrorActive()) {
                exception.getStackTrace();
                Logger.errorToConsole("connect_failed" + " " + this.host + " => " + exception.getClass() + " : " + exception.getMessage());
            }
        }
    }

    /**
     * Pauses the bean's exchanges without disconnecting, and logs any failure instead of throwing
     * it.
     */
    public void suspend() {
        try {
            if (this.commBean != null) {
                this.commBean.suspend();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            if (Logger.isErrorActive()) {
                exception.getStackTrace();
                Logger.errorToConsole("disconnect_failed" + " " + " => " + exception.getClass() + " : " + exception.getMessage());
            }
        }
    }

    public void resume() {
        try {
            if (this.commBean != null) {
                this.commBean.resume();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            if (Logger.isErrorActive()) {
                exception.getStackTrace();
                Logger.errorToConsole("disconnect_failed" + " " + " => " + exception.getClass() + " : " + exception.getMessage());
            }
        }
    }

    /**
     * Resets the registrator for every host, since it is a single static instance, before
     * suspending and disconnecting this host's bean.
     */
    public void stop() {
        try {
            MonitorRegistrator.reset();
            if (this.commBean != null) {
                this.commBean.suspend();
                this.commBean.disconnect();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            if (Logger.isErrorActive()) {
                exception.getStackTrace();
                Logger.errorToConsole("disconnect_failed" + " " + " => " + exception.getClass() + " : " + exception.getMessage());
            }
        }
    }

    /**
     * ferme la connection avec l'IP et detruit le MonitorListenerManager
     *
     * @param host l'adresse IP du PLC
     */

    public static void unRegister(String host) {
        // Listeners and monitors are released before the manager leaves the table and its
        // connection is closed.
        unRegisterAll(host);
        MonitorListenerManager manager = (MonitorListenerManager) MonitorListenerManager.hostManager.get(host);
        MonitorListenerManager.hostManager.remove(host);
        if (manager != null) {
            manager.stop();
        }
    }


    /**
     * Public static switch read only by checkSignature, where true skips the signature comparison.
     */
    public static boolean DEBUG = false;
}
