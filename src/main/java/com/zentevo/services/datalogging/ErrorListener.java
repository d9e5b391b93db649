/*
 * Shared status codes, action codes, placeholder strings and the run-state value for the
 * datalogging service. It also defines the two callbacks a component uses to report one of these
 * codes with a text comment, and optionally with an int table argument.
 */
package com.zentevo.services.datalogging;

public interface ErrorListener
{

	static final int NO_ERROR                       = 0;
	static final int OLD_LOG_PRESENT                = 2;
	static final int BUFFER_FULL                    = 8;
	static final int VAR_NOT_ACCESSIBLE             = 10;
	static final int COMERROR                       = 11;
	static final int URL_NOT_ACCESSIBLE             = 12;
	static final int MEDIA_FULL                     = 13;
	static final int RAM_FULL                       = 14;
	static final int ERROR_FILE_SYSTEM              = 15;
	static final int NAME_SPACE_ERROR               = 16;
	static final int TOO_MANY_TABLES                = 17;
	static final int TOO_MANY_VAR_IN_TABLES         = 18;
	static final int NO_TABLE_DEFINED               = 19;

	/**
	 * Action codes written to the status variables by Table.setSatusAction.
	 */
	static final int INIT_ACTION                    = 0;
	static final int BEGIN_ACTION                   = 1;
	static final int END_ACTION                     = 2;


	static final String NONE_VALUE                  = "none";
	static final String BAD_QUALITY                 = "BQ";

	/**
	 * integer value of the RUN state
	 */
	static final int RUN_STATE = 1;

    /**
     * The error argument is one of the numeric codes above; the codes are not consecutive, so a
     * range check over them does not hold.
     */
    void errorOccured(int error,String comment);

    void errorOccured(int error,String comment,int table);
}
