/*
 * Tracks one PLC address and forwards its value changes to a MonitorListener as formatted strings.
 * The constructor picks a string or numeric MonitorRef from the data type, listens to the ref's
 * property changes, sets the address and queues the ref with MonitorRegistrator. The queued ref is
 * registered in the background. Each "value" event is converted to text, stored, and pushed to the
 * listener with the address.
 */
package com.zentevo.services.plc.plcprograms.comm;

import com.schneiderautomation.dt.DT;
import com.schneiderautomation.dt.FT;
import com.schneiderautomation.factorycast.CommBean;
import com.schneiderautomation.factorycast.MonitorNumber;
import com.schneiderautomation.factorycast.MonitorRef;
import com.schneiderautomation.factorycast.MonitorString;
import com.schneiderautomation.factorycast.comm.ValueAdaptor;
import com.zentevo.services.plc.plcprograms.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * classe gerant le monitoring pour une variable
 */

class MonitorManager implements PropertyChangeListener {
	
	public static final int BOOLEAN_MONITOR =  1;
    public static final int BIT_MONITOR =  2;
    public static final int INT_MONITOR =  4;
    public static final int REAL_MONITOR = 8;
    public static final int EBOOLEAN_MONITOR = 25;
    
    public MonitorRef m_ref;
    private String m_stringValue;
    private String m_address;
    private CommBean m_commBean;
    private MonitorListener m_listener;
    private ResynchMonitorListener m_resynchlistener;
    private int m_dataFormat;
    private int m_internalDataType;
    private Object m_value;

    private short m_dataType;
    
    MonitorManager(CommBean commBean, String dataType, String address, MonitorListener listener, ResynchMonitorListener rlistener) {
        super();
        m_address = address;
        m_listener = listener;
        m_commBean = commBean;
        // Both the type code that selects the ref kind and the numeric datatype given to numeric
        // refs come from the same DT conversion of the type name.
        m_internalDataType = DT.toDT(dataType);
        m_resynchlistener = rlistener;
        m_dataType = DT.getNumericDataType(DT.toDT(dataType));
        m_stringValue = "<N/A>"; // Pas encore lue

        ValueAdaptor adaptor = m_commBean.getAdaptor();
        // Creation du MonitorRef
        short sMax = 1;
        m_dataFormat = MonitorConstants.getFormatsFromDataType(DT.toDT(dataType));


        // Type code 9 is handled as a character string and the rest as numbers. A string's length
        // comes from the comm bean's variable lookup, and any failure there, such as an address it
        // does not know, falls back to 1.
        switch(m_internalDataType) {
            case 9: // chaine de caracteres
            	try{
               		sMax = m_commBean.getVarLookup().get(address).getMaxStrLen();
               	}catch (Exception e){
               		sMax = 1;
                }
                m_ref = new MonitorString(adaptor);
                m_ref.setQuantity(sMax);
                break;
            default:
                m_ref = new MonitorNumber(adaptor);
                m_ref.setDatatype(m_dataType);
        }

        // The listener is attached before the ref is queued for registration, so value events from
        // a registered ref reach propertyChange.
        m_ref.addPropertyChangeListener(this);
        // Mise a jour de l'adresse a monitorer
        m_ref.setAddress(address);
        // Mise en place du monitoring
        register();

    }
    /**
     * Enregistre le monitor aupres du MonitorRegistrator
     */

    public void register() {
        MonitorRegistrator.getSingleton().add(m_ref);
    }

    public void setValue(String value) {
        m_stringValue = value;
    }

    public void unregister() {
        this.m_ref.deregister();
    }

    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

    	String propName = propertyChangeEvent.getPropertyName();
        if (propName.equals("value"))
        {
            // A null value or a null formatting result leaves the stored value unchanged and
            // notifies no one.
            String vObjet =  getValueObject(propertyChangeEvent.getNewValue());
            if (vObjet != null){
                if (Logger.isDebugRtActive()){
                    Logger.debugRtToConsole("value change" + " "+ m_address + " = " + vObjet);
                }
                setValue(MonitorUtils.formatValue(m_internalDataType, vObjet));
                updateListeners();
            }
        }
        else if (propName.equals("subscribeStatus")) {
            String newStatus = (String)propertyChangeEvent.getNewValue();
            // le statut d'abonnement n'est pas exploite
            if (newStatus != null){
                newStatus.equals("");
            }
        }
    }

    /**
     * Mise a jour listeners
     */
    public void updateListeners() {
        // Sends the latest formatted value, which is "<N/A>" until the first value event arrives.
        m_listener.monitoredVariableChanged(m_address, m_stringValue);
    }


    synchronized int getFormat()
    {
        return m_dataFormat;
    }

    short getDatatype()
    {
        return m_ref.getDatatype();
    }

    private String getValueObject(Object value){
        // A null new value reuses the last stored one, so a repeated event formats the previous
        // reading again.
        if (value != null){
            m_value = value;
        }
        String vObjet;
       	if (m_ref instanceof MonitorNumber){
       		// Numeric refs are formatted with the display format derived from the data type and
       		// the ref's datatype; string refs pass their text through unchanged.
       		vObjet = FT.formatValue((Number)m_value, getFormat(), getDatatype());
       	}else{
       		vObjet = (String)m_value;
       	}

        return vObjet;
    }
}
