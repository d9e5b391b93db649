package com.schneiderautomation.factorycast;

import com.schneiderautomation.factorycast.comm.ValueAdaptor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Stand-in for the driver's monitor of one PLC variable: once registered it fires its "value"
 * property change with the PLC's value, and again each time the value changes.
 */
public abstract class MonitorRef
{
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final ValueAdaptor adaptor;
    private String address;
    private short datatype;
    private Object value = null;

    protected MonitorRef(ValueAdaptor adaptor)
    {
        this.adaptor = adaptor;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) { changes.addPropertyChangeListener(listener); }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public short getDatatype() { return datatype; }
    public void setDatatype(short datatype) { this.datatype = datatype; }
    /** The simulated PLC's strings have no fixed length: the whole value is read. */
    public void setQuantity(short quantity) { }

    public synchronized void register()
    {
        value = null;
        adaptor.register(this);
    }

    public void deregister()
    {
        adaptor.deregister(this);
    }

    /**
     * The PLC's text of the variable, null when the PLC does not hold it: fires "value" when it
     * gives a value other than the last one.
     */
    public synchronized void update(String text)
    {
        Object newValue = text == null ? null : convert(text);
        if (newValue != null && !newValue.equals(value)) {
            Object old = value;
            value = newValue;
            changes.firePropertyChange("value", old, newValue);
        }
    }

    /**
     * The value of the text, null when it gives none.
     */
    protected abstract Object convert(String text);
}
