package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import java.util.Arrays;
import java.util.TimerTask;

/**
 * Timer task that follows the variables of its table and queues one RAM write of their current
 * values on every tick.
 */
public class PeriodicRecordRam extends TimerTask {
    Table table;
    ErrorListener errorListener;
    ISubscriber subscriber;
    private final Values values;

    public PeriodicRecordRam(Table table)
    {
        this.table = table;
        values = new Values(table.getVariablesNames());
        try {
            subscriber = TFProcess.getProcess().getChannel().subscribe(values.names, values);
        } catch (Exception e) {
            table.setTableStatus(ErrorListener.NAME_SPACE_ERROR, "VAR NOT ACCESSIBLE IN NAMESPACE" + e);
        }
    }

    public void setErrorListener(ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    public void run()
    {
        table.createAWriteToRamJob(values.current());
    }

    /**
     * The current values of a table's variables: NONE_VALUE before a variable's first value,
     * BAD_QUALITY while its quality is bad.
     */
    static class Values extends ValueListenerSupport {
        final String[] names;
        private final String[] current;

        Values(String[] names)
        {
            this.names = names;
            current = new String[names.length];
            Arrays.fill(current, ErrorListener.NONE_VALUE);
        }

        public void initValueChange(IData newValue, String name)
        {
            valueChange(newValue, name);
        }

        public synchronized void valueChange(IData newValue, String name)
        {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    current[i] = newValue.getQuality() == 0 ? ErrorListener.BAD_QUALITY : newValue.getString();
                }
            }
        }

        synchronized String[] current()
        {
            return current.clone();
        }
    }
}
