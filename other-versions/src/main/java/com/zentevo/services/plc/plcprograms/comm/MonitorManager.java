/*
 * Wraps one library monitor for one address and passes its values as text to one MonitorListener.
 * The constructor picks a boolean, extended boolean, string or number monitor from the data type
 * id, subscribes itself to the monitor's property changes, sets the address and registers.
 * propertyChange turns "value" and "registered" events into formatted text and reports
 * "subscribeStatus" errors as "N/A". Formatted numbers are also sent under the address with "_raw"
 * appended.
 */
package com.zentevo.services.plc.plcprograms.comm;

import com.schneiderautomation.dt.DT;
import com.schneiderautomation.dt.FT;
import com.schneiderautomation.factorycast.MonitorBool;
import com.schneiderautomation.factorycast.MonitorNumber;
import com.schneiderautomation.factorycast.MonitorRef;
import com.schneiderautomation.factorycast.MonitorString;
import com.schneiderautomation.factorycast.comm.ValueAdaptor;
import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.ui.panel.PlcProgramPanel;
import com.zentevo.services.plc.plcprograms.variables.IVariable;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This class will manage a monitor and all the listeners linked to it
 * 
 */
class MonitorManager implements PropertyChangeListener {
	/**
	 * Data type ids. The constructor's switch uses BOOLEAN_MONITOR and EBOOLEAN_MONITOR for 1 and
	 * 25.
	 */
	public static final int INT_MONITOR = 4;
	/**
	 * INT_MONITOR, BIT_MONITOR and REAL_MONITOR fall to the default case, which gives a number
	 * monitor.
	 */
	public static final int BOOLEAN_MONITOR = 1;
	public static final int BIT_MONITOR = 2;
	public static final int EBOOLEAN_MONITOR = 25;
	public static final int REAL_MONITOR = 8;

	/**
	 * Description of the associated monitoring
	 */
	public MonitorRef m_ref;

	/**
	 * The current string value
	 */
	private String m_stringValue;

	/**
	 * The monitored address
	 */
	private String m_address;

	/**
	 * The current monitor listener
	 */
	private MonitorListener m_listener;

	/**
	 * The data format
	 */
	private int m_dataFormat;

	/**
	 * The data type
	 */
	private int m_internalDataType;

	/**
	 * The current value
	 */
	private Object m_value;

	/**
	 * Numeric type derived through DT; it is set on the monitor and read back by getDatatype for
	 * number formatting.
	 */
	private short m_dataType;
	private String m_dataType_str;
	/**
	 * Set true only when a number was formatted; it decides whether the raw value is sent too.
	 */
	private boolean isFormated = false;

	private IVariable m_ivar = null;

	/**
	 * Constructor
	 */
	MonitorManager(String sDataType, String sAddress, MonitorListener cListener,
			ResynchMonitorListener resynchListener, IVariable ivar) {
		// The constructor ends by calling register(), so the monitor is subscribed as soon as it
		// is built.
		m_ivar = ivar;
		m_address = sAddress;
		m_listener = cListener;
		m_internalDataType = DT.toDT(sDataType);
		m_dataType = DT.getNumericDataType(DT.toDT(sDataType));
		m_dataType_str = sDataType;
		m_stringValue = "<N/A>";
		ValueAdaptor valueAdaptor = ThreadSafeCommBean.INSTANCE.getAdaptor();

		m_dataFormat = MonitorConstants.getFormatsFromDataType(DT.toDT(sDataType));

		switch (m_internalDataType) {
		case BOOLEAN_MONITOR:
			m_ref = new MonitorBool(valueAdaptor);
			break;

		case EBOOLEAN_MONITOR:
			m_ref = new MonitorEBool(valueAdaptor);
			break;

		// Type id 9 gets a string monitor sized by the lookup's maximum string length; any
		// failure, including a missing lookup entry, falls back to a size of 1.
		case 9: {

			short quantity;
			try {
				quantity = ThreadSafeCommBean.INSTANCE.getVarLookup().get(m_address).getMaxStrLen();
			} catch (Exception e) {
				quantity = 1;

			}

			m_ref = new MonitorString(valueAdaptor);
			m_ref.setQuantity(quantity);
		}
			break;

		default:
			m_ref = new MonitorNumber(valueAdaptor);

		}
		// Listener added before the address is set and registration happens, so early events reach
		// propertyChange.
		m_ref.addPropertyChangeListener(this);

		// An I/O address with I/O unsupported gets the placeholder address, and register() will
		// not subscribe it.
		if (Variable.isIO(m_address) && !PlcProgramPanel.isIOSupported()) {
			m_ref.setAddress("UNLOCATED");
		} else {
			m_ref.setAddress(m_address);
		}
		m_ref.setDatatype(m_dataType);
		register();
	}

	/**
	 * Also skipped for addresses where Variable.shouldBeValue is true.
	 */
	public void register() {

		if ((!Variable.isIO(m_address) || PlcProgramPanel.isIOSupported()) && !Variable.shouldBeValue(m_address))
			m_ref.register();
	}

	public void setValue(String str) {
		m_stringValue = str;
	}

	public void unregister() {
		m_ref.deregister();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.
	 * PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String sProperty = evt.getPropertyName();
		Object newValue = evt.getNewValue();

		if (PlcProgramPanel.logDetails && Logger.isDebugRtActive())
			Logger.warnToConsole(
					"[SAComm][" + m_address + "]\nprop="
							+ sProperty + ", \nold value=" + evt.getOldValue() + ", \nnew value="
							+ newValue);

		// Both events take the same path; isFormated is cleared first so a stale flag from the
		// last update cannot trigger a raw notification.
		if (sProperty.equals("value") || sProperty.equals("registered")) {
			isFormated = false;
			String sValue = getValueObject(newValue);

			if (sValue != null) {
				if (Logger.isDebugRtActive()) {
					Logger.debugRtToConsole(
							"value change " + m_address + " = " + sValue);
				}
				sValue = MonitorUtils.formatValue(m_internalDataType, sValue);
				this.setValue(sValue);

				updateListeners();

				// For address "A" the listener first gets "A" with the formatted text, then
				// "A_raw" with m_value.toString().
				if (isFormated) {
					m_listener.monitoredVariableChanged(m_address + "_raw", m_value.toString());
				}

			}
		} else if (sProperty.equals("subscribeStatus")) {
			// A non-empty status replaces the stored value with "N/A" and pushes it to the
			// listener.
			String status = newValue.toString();
			if (status != null && !status.equals("")) {

				if (Logger.isWarnActive()) {
					String add = "";
					if (m_ivar != null) {
						add = "(1/2)";
					}
					Logger.warnToConsole(
							"[SAComm] subscribeStatus" + add + " : " + status);

					if (m_ivar != null) {
						Logger.warnToConsole("[SAComm] subscribeStatus (2/2) : "
								+ "address=" + m_ivar.getAddress() + ", block="
								+ m_ivar.getSymbolID() + ", offset=" + m_ivar.getOffset()
								+ ", type=" + m_dataType_str + "(" + m_dataType + "), "
								+ "m_dataFormat=" + m_dataFormat);
					}
				}

				status = "N/A";
				m_value = status;

				this.setValue(status);
				updateListeners();
			}

		}
	}

	/**
	 * Notifies the listener of the current string value
	 */
	public void updateListeners() {
		m_listener.monitoredVariableChanged(m_address, m_stringValue);
	}

	/**
	 * Returns the data format value
	 * 
	 * @return int the type
	 */
	synchronized int getFormat() {
		return m_dataFormat;
	}

	/**
	 * Return data type of variable
	 * 
	 * @return short
	 */
	short getDatatype() {
		return m_ref.getDatatype();
	}

	/**
	 * @param object
	 * @return the value of the variable
	 */
	private String getValueObject(Object object) {
		// A null event value keeps the previous m_value. Boolean and string monitors return its
		// text, and a failed number format falls back to that text too; with no value at all the
		// result is "N/A".
		String ret_val = null;

		if (object != null) {
			m_value = object;
		}

		if (m_ref instanceof MonitorNumber) {
			try {
				if (m_value instanceof Number) {
					ret_val = FT.formatValue((Number) m_value, getFormat(), getDatatype());
					isFormated = true;
				}

			} catch (Exception e) {
				ret_val = getValue_NA();
			}

		} else if (m_ref instanceof MonitorBool) {
			ret_val = getValue_NA();
		} else if (m_ref instanceof MonitorEBool) {
			ret_val = getValue_NA();
		} else if (m_ref instanceof MonitorString) {
			if (m_value instanceof String) {
				ret_val = (String) m_value;
			} else {
				ret_val = getValue_NA();
			}
		} else {
			ret_val = getValue_NA();
		}

		if (ret_val == null) {
			ret_val = getValue_NA();
		}

		return ret_val;

	}

	/**
	 * @return the current value as text, or N/A when there is none
	 */
	private String getValue_NA() {
		String ret_val = "N/A";
		if (m_value != null) {
			ret_val = m_value.toString();
		}
		return ret_val;
	}
}
