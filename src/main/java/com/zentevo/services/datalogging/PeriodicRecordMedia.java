/*
 * A TimerTask that, on each run, asks every configured table to create a write-to-media job.
 * Before each table's job it increments the datalogger's total log count and republishes it as a
 * statistic.
 */
package com.zentevo.services.datalogging;

import java.util.TimerTask;

import org.apache.log4j.Category;

public class PeriodicRecordMedia extends TimerTask {
	private static final Category cat = Category.getInstance(PeriodicRecordMedia.class.getName());

    Table[] tablesToWrite;
    ErrorListener errorListener;
		Datalogging dl;

    public PeriodicRecordMedia(Datalogging dl, Table[] tablesToWrite)
    {
			this.dl = dl;
			this.tablesToWrite = tablesToWrite;
    }

    public PeriodicRecordMedia(Datalogging dl, Table tableToWrite)
    {
			tablesToWrite = new Table[1];
			this.dl = dl;
			tablesToWrite[0]=tableToWrite;
    }

    public void setErrorListener(ErrorListener errorListener)
    {
		this.errorListener = errorListener;
    }

    public void run()
    {
    	for (int i = 0; i < tablesToWrite.length; i++) {
				// Pre-increment, so the published value includes this write; with three tables a
				// single run raises the count by three.
				dl.addStatistic(dl.TOTAL_BACKUP_NUMBER_STAT,"Total number of logs",""+ ( ++dl.totalLogNumberStat) );
	        tablesToWrite[i].createAWriteToMediaJob();
	    } //end for each table
		}
}
