/*
 * Watches the table's FTP trigger variable and, when it changes as the table's FTP trigger type
 * selects, queues a write-to-FTP job for that one table. A failed subscription is recorded on the
 * table's own status rather than sent to the datalogger, and the FTP trigger count is published
 * even in that case.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.ValueListenerSupport;

import org.apache.log4j.Category;

public class TriggeredRecordFtp extends ValueListenerSupport {
    private static final Category cat = Category.getInstance(TriggeredRecordFtp.class.getName());
    String trigger;
    private String triggerType;
    private double value;
    private boolean firstGoodValueArrived = false;
    private int LastQualityTrigger = 1;
    ErrorListener errorListener;
    ISubscriber subscriber;
    Table table;
	Datalogging dl;

    public TriggeredRecordFtp(Datalogging dl, Table table)
    {
        // Trigger name and type are read from the table, so the table must have them set before
        // this object is built.
        this.trigger = table.ftpTrigger;
        this.triggerType = table.ftpTriggerType;
        this.table = table;
		
		this.dl = dl;
        
        try {
            subscriber = TFProcess.getProcess().getChannel().subscribe(trigger,this);
        } catch (Exception e) {
            table.setTableStatus(ErrorListener.NAME_SPACE_ERROR, "VAR NOT ACCESSIBLE IN NAMESPACE" + e);
        }
	dl.addStatistic(dl.TRIGGER_FTP_NUMBER_STAT,"FTP triggers activated",""+ dl.triggerFtpNumberStat );
	if (cat.isInfoEnabled())
        cat.info("TriggeredRecordFtp launched with trigger : " + this.trigger);
    }

	public void initValueChange(IData newValue,String name)
    {
		valueChange(newValue,name);
	}

    public void valueChange(IData newValue,String name)
    {
		// Updates for any other name are ignored.
		if (name.equals(trigger)) {
			triggerChange(newValue,name);
		}
	}

    /**
     *
     * @param newValue value associated with namespace variable
     * @param name namespace variable name
     */
    public void triggerChange(IData newValue,String name)
    {
		if (cat.isDebugEnabled())
        cat.debug(
            "TriggeredFTP::triggerChange(IData newValue, String name) : a new value arrived for the trigger '"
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
		// Types 0 to 2 compare v with the last stored value and need an earlier good-quality
		// sample; type 3 fires on each change of quality from nonzero to 0.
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
				if ((v<this.value) && firstGoodValueArrived) {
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
			dl.addStatistic(dl.TRIGGER_FTP_NUMBER_STAT,"FTP triggers activated",""+ ( ++dl.triggerFtpNumberStat) );
		}
		table.createAWriteToFtpJob();
		}

			// Stored regardless of quality; only a value with quality 1 arms types 0 to 2.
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
