/*
 * Watches one namespace variable and, when it changes as the trigger type selects, queues a
 * write-to-media job for each of its tables. The constructors subscribe through the process
 * channel, report a failed subscription to the datalogger as NAME_SPACE_ERROR, and publish the
 * current backup and media trigger counts. Updates arrive through initValueChange or valueChange
 * and are filtered by name before triggerChange applies the comparison and quality rules.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import org.apache.log4j.Category;

public class TriggeredRecordMedia extends ValueListenerSupport {
    private static final Category cat = Category.getInstance(TriggeredRecordMedia.class.getName());
    String trigger;
    private String triggerType;
    private double value;
    private boolean firstGoodValueArrived = false;
    /**
     * Starting at 1 lets a first sample with quality 0 count as a drop and fire type 3.
     */
    private int LastQualityTrigger = 1;
    ErrorListener errorListener;
    ISubscriber subscriber;
    Table[] tables;
    Datalogging dl;

    public TriggeredRecordMedia(Datalogging dl, String trigger,String triggerType,Table table)
    {
			this.dl = dl;
      this.trigger = trigger;
      this.triggerType = triggerType;
      tables = new Table[1];
      tables[0] = table;
      try {
        subscriber = TFProcess.getProcess().getChannel().subscribe(trigger,this);
      } catch (Exception e) {
        dl.errorOccured(ErrorListener.NAME_SPACE_ERROR, "VAR NOT ACCESSIBLE IN NAMESPACE" + e);
      }
			dl.addStatistic(dl.TOTAL_BACKUP_NUMBER_STAT,"Total number of backups", ""+ dl.totalLogNumberStat );
			dl.addStatistic(dl.TRIGGER_MEDIA_NUMBER_STAT,"MEDIA Triggers activated",""+ dl.triggerMediaNumberStat );
      if (cat.isInfoEnabled())
      cat.info("TriggeredRecordMedia launched with trigger : " + this.trigger);
    }

    public TriggeredRecordMedia(Datalogging dl, String trigger,String triggerType,Table[] tables)
    {
			this.dl=dl;
        this.trigger = trigger;
        this.triggerType = triggerType;
        this.tables = tables;
        try {
            subscriber = TFProcess.getProcess().getChannel().subscribe(trigger,this);
        } catch (Exception e) {
            dl.errorOccured(ErrorListener.NAME_SPACE_ERROR, "VAR NOT ACCESSIBLE IN NAMESPACE" + e);
        }
		dl.addStatistic(dl.TOTAL_BACKUP_NUMBER_STAT,"Total number of backups",""+ dl.totalLogNumberStat );
		dl.addStatistic(dl.TRIGGER_MEDIA_NUMBER_STAT,"MEDIA Triggers activated",""+ dl.triggerMediaNumberStat );
		if (cat.isInfoEnabled())
        cat.info("TriggeredRecordMedia launched with trigger : " + this.trigger);
    }

	/**
	 * Initial values take the same path, so a good first value arms types 0 to 2 without firing,
	 * while a bad first value fires type 3.
	 */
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
            "TriggeredRecordMEDIA::triggerChange(IData newValue, String name) : a new value arrived for the trigger '"
            + name
            + "' (old value was:"
            + this.value
            + ") :"
            + newValue.getString()
            + " quality:"
            + newValue.getQuality()
            + "(1=good, 0=bad)"
        );


        double v = newValue.getDouble();

        boolean trigger = false;
		// A non-numeric type throws here; numbers outside 0 to 3 leave trigger false, but the
		// value and quality bookkeeping below still runs.
		switch (Integer.parseInt(this.triggerType)) {
			case 0: // any change
				if ((v != this.value) && firstGoodValueArrived) {
				trigger = true;
			}
				break;
            case 1: // value went up
                if ((v > this.value) && firstGoodValueArrived) {
                    trigger = true;
				}
				break;
            case 2: // value went down
                // Type 2 example: with 10.0 stored, 7.5 fires; a second 7.5 does not, because it
                // is not lower than the new baseline.
                if ((v < this.value) && firstGoodValueArrived) {
					trigger = true;
				}
				break;
            case 3: // quality turned bad
				firstGoodValueArrived = true;
				if ((newValue.getQuality() == 0) &&
					(LastQualityTrigger != 0)){
					trigger = true;
				}
				LastQualityTrigger = newValue.getQuality();
		}
		if (trigger) {
			if (firstGoodValueArrived) {
			dl.addStatistic(dl.TRIGGER_MEDIA_NUMBER_STAT,"MEDIA Triggers activated",""+(++dl.triggerMediaNumberStat) );
		}
		// Each table adds one to the backup total, so one trigger over three tables raises the
		// media count by 1 and the backup total by 3.
		for (int i = 0; i < tables.length; i++) {
			if (firstGoodValueArrived) {
				dl.addStatistic(dl.TOTAL_BACKUP_NUMBER_STAT,"Total number of backups", ""+( ++dl.totalLogNumberStat) );

			}
			tables[i].createAWriteToMediaJob();
		}
	}
            // Stored even when nothing fired or quality is bad, so each comparison is against the
            // immediately previous sample.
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
