/*
 * Subscribes to the table's variables and its trigger variable in a single subscription. Each
 * change updates the stored current values through the inherited Values listener. A change of the
 * trigger variable is then compared with the previous trigger value under the table's trigger
 * type. When the rule fires, the RAM-trigger statistic is incremented and a snapshot of the
 * current values is queued as a RAM write of the table.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;

import java.util.Arrays;

/**
 * Follows the variables of its table and queues a RAM write of their current values when the
 * table's trigger changes as the table's trigger type selects (0 any change, 1 rise, 2 fall, 3
 * quality turned bad).
 */
public class TriggeredRecordRam extends PeriodicRecordRam.Values {
    String trigger;
    private String triggerType;
    private double value;
    private boolean firstGoodValueArrived = false;
    private int LastQualityTrigger = 1;
    ErrorListener errorListener;
    ISubscriber subscriber;
    Table table;
    Datalogging dl;

    public TriggeredRecordRam(Datalogging dl, Table table)
    {
        super(table.getVariablesNames());
        this.dl = dl;
        this.table = table;
        trigger = table.trigger;
        triggerType = table.triggerType;
        // The trigger is appended after the table's variables, so one subscriber delivers both.
        String[] followed = Arrays.copyOf(names, names.length + 1);
        followed[names.length] = trigger;
        try {
            subscriber = TFProcess.getProcess().getChannel().subscribe(followed, this);
        } catch (Exception e) {
            table.setTableStatus(ErrorListener.NAME_SPACE_ERROR, "VAR NOT ACCESSIBLE IN NAMESPACE" + e);
        }
        dl.addStatistic(dl.TRIGGER_RAM_NUMBER_STAT, "RAM triggers activated", "" + dl.triggerRamNumberStat);
    }

    public void valueChange(IData newValue, String name)
    {
        // Stores the value first, so a trigger that is also a logged variable is already in the
        // snapshot taken below.
        super.valueChange(newValue, name);
        if (name.equals(trigger)) {
            triggerChange(newValue);
        }
    }

    private synchronized void triggerChange(IData newValue)
    {
        double v = newValue.getDouble();
        int quality = newValue.getQuality();
        boolean fire = false;
        // The type is parsed on every change: a non-numeric type throws, and a number outside 0 to
        // 3 never fires but still updates value.
        switch (Integer.parseInt(triggerType)) {
            // Types 0 to 2 wait for an earlier good value; e.g. good 5 then 7 fires type 1 but not
            // type 2.
            case 0: fire = firstGoodValueArrived && v != value; break;
            case 1: fire = firstGoodValueArrived && v > value; break;
            case 2: fire = firstGoodValueArrived && v < value; break;
            case 3:
                // Fires only when quality turns 0; starting at 1 makes a first bad value fire, so
                // qualities 1,0,0,1,0 fire twice.
                fire = quality == 0 && LastQualityTrigger != 0;
                LastQualityTrigger = quality;
        }
        if (fire) {
            dl.addStatistic(dl.TRIGGER_RAM_NUMBER_STAT, "RAM triggers activated", "" + (++dl.triggerRamNumberStat));
            table.createAWriteToRamJob(current());
        }
        // Kept even when bad, so the next comparison uses the last value received.
        value = v;
        firstGoodValueArrived |= quality == 1;
    }

    public void setErrorListener(ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }
}
