package com.zentevo.services.plc.plcprograms.comm;

import com.schneiderautomation.factorycast.MonitorRef;
import com.zentevo.services.plc.plcprograms.utils.PlcDebug;

import java.util.Vector;

/**
 * Classe pour l'enregistrement des monitors
 */

class MonitorRegistrator implements Runnable {

	/**
	 * Instance de la classe
	 */
	private static MonitorRegistrator singleton = null;
	public static final int STARTED  = 0;
	public static final int STOPPED  = 1;
	public static boolean isSUSPENDED = false;
	protected int state = STOPPED;
	/**
	 * FIFO of MonitorRefs waiting for register(), drained by a single worker thread.
	 */
	protected Vector buffer = new Vector();
	private static Thread currentThread = null;

	/**
	 * Retourne la reference sur la classe
	 * 
	 * @return reference sur la classe MonitorRegistrator
	 */
	public static synchronized MonitorRegistrator getSingleton() {
		if (singleton == null) {
			singleton = new MonitorRegistrator();
		}
		return singleton;
	}

	private MonitorRegistrator() {
		super();
	}

	/**
	 * Ajoute une variable dans la liste des monitors
	 * 
	 * @param ref reference sur le monitor
	 */
	
	public synchronized void add(MonitorRef ref) {
		
		PlcDebug.isOn();
	
		synchronized (this) {
			buffer.add(ref);
		}
		startIfStopped();
	}
	

	/**
	 * state becomes STARTED even when a worker already runs, so a new thread starts only on a move
	 * from STOPPED.
	 */
	public synchronized void startIfStopped() {
		if (state == STOPPED) {
			currentThread = new Thread(this);
			currentThread.start();
		}
		state = STARTED;
	}
	
	public synchronized void suspended() {
		synchronized (this) {
			isSUSPENDED = true;
		}
	}
	
	public synchronized void resume() {
			isSUSPENDED = false;
			startIfStopped();
	}


	/**
	 * While suspended the loop keeps its current ref and repeats. It returns only once reset sets
	 * state to STOPPED.
	 */
	public void run() {
		MonitorRef ref = null;

		synchronized(this) {
			if (buffer.size() > 0)
				ref = (MonitorRef)buffer.remove(0);
		}

		while (ref != null) {

			if (isSUSPENDED) {
				if (hasFinished()) {
					return;
				}
				// on se met en attente
				continue;
			}

			ref.register();

			synchronized(this) {
				if (buffer.size() > 0)
					ref = (MonitorRef)buffer.remove(0);
				else
					ref = null;
			}
		}

		// Re-checks under the lock to catch refs added after the last removal.
		synchronized(this) {
			state = STOPPED;
			// In between, a MonitorRef could have been added
			if (buffer.size() > 0)
				startIfStopped();
			else
				currentThread = null;
		}
	}

	
	
	/**
	 * The old instance is dropped and isSUSPENDED stays true until resume(). A running worker sees
	 * STOPPED and exits without registering the ref it holds.
	 */
	public static void reset() {
		if (singleton != null ) {
			synchronized(singleton) {
				singleton.state = STOPPED;
				singleton.suspended();
				singleton.buffer.clear();
			}
		}
		if (currentThread != null) {
			currentThread = null;
		}
		singleton = null;
	}

	public boolean hasFinished() {
		boolean ok;
		synchronized(this) {
			ok = (state == STOPPED);
		}
		return ok;
	}
	
}
