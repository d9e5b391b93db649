/*
 * Watches one namespace variable and purges the given tables when it changes in the way the
 * trigger type selects. The constructor subscribes through the process channel and publishes the
 * current purge count; a failed subscription is reported to the datalogger as NAME_SPACE_ERROR.
 * triggerChange compares each update with the last value and tracks quality, so types 0 to 2 fire
 * only after a good-quality value has been seen.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import org.apache.log4j.Category;

public class TriggeredPurge extends ValueListenerSupport {
    private static final Category cat = Category.getInstance(TriggeredPurge.class.getName());
    String trigger;
    private String triggerType;
    private double value;
    private boolean firstGoodValueArrived = false;
    /**
     * Starts at 1 so that a first sample with quality 0 counts as a transition and fires type 3.
     */
    private int LastQualityTrigger = 1;
    ErrorListener errorListener;
    ISubscriber subscriber;
    Table[] tables;
    Datalogging dl;

    public TriggeredPurge(Datalogging dl, String trigger,String triggerType,Table table)
    {
        this.trigger = trigger;
        this.triggerType = triggerType;
	tables = new Table[1];
	tables[0] = table;
		this.dl = dl;
        try {
            subscriber = TFProcess.getProcess().getChannel().subscribe(trigger,this);
            dl.addStatistic(dl.TRIGGER_PURGE_NUMBER_STAT,"Purge triggers activated",""+ dl.triggerPurgeNumberStat );
        } catch (Exception e) {
			dl.errorOccured(ErrorListener.NAME_SPACE_ERROR, "VAR NOT ACCESSIBLE IN NAMESPACE" + e);
        }
		if (cat.isInfoEnabled())
        cat.info("TriggeredPurge launched with trigger : " + this.trigger);
    }

    public TriggeredPurge(Datalogging dl, String trigger,String triggerType,Table[] tables)
    {
		this.trigger = trigger;
		this.triggerType = triggerType;
		this.tables = tables;
		this.dl = dl;
        try {
					subscriber = TFProcess.getProcess().getChannel().subscribe(trigger,this);
		    dl.addStatistic(dl.TRIGGER_PURGE_NUMBER_STAT,"Purge triggers activated",""+ dl.triggerPurgeNumberStat );
        } catch (Exception e) {
			dl.errorOccured(ErrorListener.NAME_SPACE_ERROR, "VAR NOT ACCESSIBLE IN NAMESPACE" + e);
        }
		if (cat.isInfoEnabled())
        cat.info("TriggeredPurge launched with trigger : " + this.trigger);
	}

	public void initValueChange(IData newValue,String name)
    {
		valueChange(newValue,name);
	}

    public void valueChange(IData newValue,String name)
    {
		if (name.equals(trigger)) {
            triggerChange(newValue,name);
		}
	}

    public void triggerChange(IData newValue,String name)
    {
		if (cat.isDebugEnabled())
        cat.debug(
            "TriggeredPurge::triggerChange(IData newValue, String name) : a new value arrived for the trigger '"
            + name
            + "' (old value was:"
            + this.value
            + ") :"
            + newValue.getString()
            + " quality:"
            + newValue.getQuality()
            + "(1=good, 0=bad)"
        );


		double v= newValue.getDouble();

      
		boolean trigger = false;
		// triggerType must be a numeric string, since anything else throws NumberFormatException
		// here; numbers outside 0 to 3 never fire.
		switch (Integer.parseInt(this.triggerType)) {
			case 0: // any change
               
				// Type 0 example: once a good 5.0 is stored, a further 5.0 does nothing and 6.0
				// purges; before any good value, changes are only remembered.
				if (v != this.value && firstGoodValueArrived) {
					trigger = true;
				}
				break;
			case 1: // value went up
				
				if (v > this.value && firstGoodValueArrived) {
					trigger = true;
				}
				break;
			case 2: // value went down
				
				if (v<this.value && firstGoodValueArrived) {
					trigger = true;
				}
				break;
			case 3: // quality turned bad
				// Type 3 arms itself at once and fires on each change of quality from nonzero to
				// 0, so qualities 1,0,0,1,0 purge twice.
				firstGoodValueArrived = true;
				if ((newValue.getQuality() == 0) &&
					(LastQualityTrigger != 0)){
					trigger = true;
				}
				LastQualityTrigger = newValue.getQuality();
		}
		if (trigger) {
			if (firstGoodValueArrived) {
				dl.addStatistic(dl.TRIGGER_PURGE_NUMBER_STAT,"Purge triggers activated",""+ ( ++dl.triggerPurgeNumberStat) );
				}

			for (int i = 0; i < tables.length; i++) {
			tables[i].purgeTable();
			}
			}

			// Stored whatever its quality, so a bad sample still becomes the baseline for the next
			// comparison.
			this.value = v;
			if (newValue.getQuality() == 1) {
			firstGoodValueArrived = true;
		}
    }

	public void setErrorListener(ErrorListener errorListener)
	{
		this.errorListener = errorListener;
	}
}
