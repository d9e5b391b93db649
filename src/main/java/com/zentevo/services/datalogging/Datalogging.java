/*
 * Runs a data-logging service. init() reads global settings, the list of storage media and the
 * global backup and purge choices. start() then builds one Table per configured logging table and
 * attaches recorders to it: subscribers fired by triggers, or timer tasks run on a period. start()
 * reads GlobalBackup, MediaList and the global backup fields that init() stores, so init() must
 * run first. Three static job pools are shared by every running instance and counted through
 * ServiceStartCounter, while run() blocks until stop() wakes it and errorOccured() keeps the worst
 * reported error as the service error.
 */
package com.zentevo.services.datalogging;

import com.zentevo.data.IMultiData;
import com.zentevo.data.MultiData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.template.AbstractService;

import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Serves as the ErrorListener of its own recorders and of the shared job pools, so every failure
 * they report goes through errorOccured().
 */
public class Datalogging extends AbstractService implements ErrorListener {

    /**
     * Keys of the service configuration read through getData: DL_ACTIONS holds the table
     * definitions and DL_ACTIONS_MEDIA the media list, each as a nested IMultiData map keyed by
     * name.
     */
    public static final String DL_ACTIONS = "ACTIONS";
    public static final String DL_ACTIONS_MEDIA = "ACTION_MEDIAS";
    /**
     * The ACTION_* keys are read with getObject from the service configuration and cast to String;
     * they hold the global backup and purge settings and the single-medium fallback.
     */
    public static final String ACTION_BACKUP_CRITERION = "ACTION_BACKUP_CRITERION";
    public static final String ACTION_BACKUP_TRIGGER_TYPE = "ACTION_BACKUP_TRIGGER_TYPE";
    public static final String ACTION_BACKUP_TRIGGER = "ACTION_BACKUP_TRIGGER";
    public static final String ACTION_BACKUP_INTERVAL = "ACTION_BACKUP_INTERVAL";
    public static final String ACTION_BACKUP_INTERVAL_UNIT = "ACTION_BACKUP_INTERVAL_UNIT";
    public static final String ACTION_IS_PURGE = "ACTION_IS_PURGE";
    public static final String ACTION_PURGE_TRIGGER = "ACTION_PURGE_TRIGGER";
    public static final String ACTION_PURGE_TRIGGER_TYPE = "ACTION_PURGE_TRIGGER_TYPE";
    public static final String ACTION_SERVICE_STATUS_VARIABLE = "ACTION_SERVICE_STATUS_VARIABLE";
    public static final String ACTION_BACKUP_IS_GLOBAL = "ACTION_BACKUP_IS_GLOBAL";
    public static final String ACTION_SERVICE_MEDIA_TARGET_BASE_PATH = "ACTION_SERVICE_MEDIA_TARGET_BASE_PATH";
    public static final String ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH = "ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH";
    public static final String ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE = "ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE";
    /**
     * Read from each entry of the DL_ACTIONS_MEDIA map when that map exists.
     */
    public static final String MEDIA_TARGET_BASE_PATH = "MEDIA_TARGET_BASE_PATH";
    public static final String MEDIA_TARGET_RELATIVE_PATH = "MEDIA_TARGET_RELATIVE_PATH";
    public static final String MEDIA_LOG_MAXIMUM_SIZE = "MEDIA_LOG_MAXIMUM_SIZE";
    /**
     * The TABLE_* keys are read from each table's Configurator in start(); a flag counts as set
     * only when its text equals "true" exactly, so any other text, or none, leaves it false.
     */
    public static final String TABLE_MEDIA_TARGET_TYPE = "TABLE_MEDIA_TARGET_TYPE";
    public static final String TABLE_IS_TRIGGERED = "TABLE_IS_TRIGGERED";
    public static final String TABLE_TRIGGER = "TABLE_TRIGGER";
    public static final String TABLE_TRIGGER_TYPE = "TABLE_TRIGGER_TYPE";
    public static final String TABLE_IS_PERIODIC = "TABLE_IS_PERIODIC";
    public static final String TABLE_TIMER_INTERVAL = "TABLE_TIMER_INTERVAL";
    public static final String TABLE_TIMER_UNIT = "TABLE_TIMER_UNIT";
    public static final String TABLE_ERASE = "TABLE_ERASE";
    public static final String TABLE_ERASE_MEM = "TABLE_ERASE_MEM";
    public static final String TABLE_TIMESTAMP = "TABLE_TIMESTAMP";
    public static final String TABLE_OPTIMIZED_LOG_FORMAT = "TABLE_OPTIMIZED_LOG_FORMAT";
    public static final String TABLE_MAX_RECORDS = "TABLE_MAX_RECORDS";
    public static final String TABLE_STATUS_VARIABLE = "TABLE_STATUS_VARIABLE";
    public static final String TABLE_IS_FTP_TRIGGERED = "TABLE_IS_FTP_TRIGGERED";
    public static final String TABLE_FTP_TRIGGER = "TABLE_FTP_TRIGGER";
    public static final String TABLE_FTP_TRIGGER_TYPE = "TABLE_FTP_TRIGGER_TYPE";
    public static final String TABLE_FTP_URL = "TABLE_FTP_URL";
    public static final String TABLE_FTP_LOGIN = "TABLE_FTP_LOGIN";
    public static final String TABLE_FTP_PASSWORD = "TABLE_FTP_PASSWORD";
    public static final String TABLE_VARIABLE_LIST = "TABLE_VARIABLE_LIST";
    /**
     * Keys of the global FCHMIConfig properties read by init(); each is passed the matching MAX_*
     * string below as its default.
     */
    public static final String DATALOGGING_BUFFER_SIZE = "datalogging.buffersize";
    public static final String DATALOGGING_MAX_CSV_FILES = "datalogging.maxcsvfiles";
    public static final String DATALOGGING_MAX_LINE_SIZE = "datalogging.maxlinesize";
    // the root directory of the media, created before a table's media path
    public static final String DATALOGGING_ROOT_PATH = "datalogging.rootpath";
    /**
     * Per-table status variable names and the enable trigger, handed as they are to the Table
     * constructor.
     */
    public static final String TABLE_STATUS_BKP = "TABLE__BACKUP_STATUS_VARIABLE";
    public static final String TABLE_STATUS_PRG = "TABLE__PURGE_STATUS_VARIABLE";
    public static final String TABLE_STATUS_FTP = "TABLE__FTP_STATUS_VARIABLE";
    public static final String TABLE_IS_ENABLED = "TABLE__IS_ENABLED";
    public static final String TABLE_ENABLED_TRIGGER = "TABLE__ENABLE_TRIGGER";
    // special table parameters
    public static final String TABLE__BACKUP_CRITERION = "TABLE__BACKUP_CRITERION";
    /**
     * The TABLE__BACKUP_* keys are read only when GlobalBackup is false, while the TABLE__PURGE_*
     * keys are read for every table.
     */
    public static final String TABLE__BACKUP_INTERVAL = "TABLE__BACKUP_INTERVAL";
    public static final String TABLE__BACKUP_INTERVAL_UNIT = "TABLE__BACKUP_INTERVAL_UNIT";
    public static final String TABLE__BACKUP_TRIGGER = "TABLE__BACKUP_TRIGGER";
    public static final String TABLE__BACKUP_TRIGGER_TYPE = "TABLE__BACKUP_TRIGGER_TYPE";
    public static final String TABLE__PURGE_TRIGGER = "TABLE__PURGE_TRIGGER";
    public static final String TABLE__PURGE_TRIGGER_TYPE = "TABLE__PURGE_TRIGGER_TYPE";
    /**
     * When present, overrides MaxCsvFiles for one table only.
     */
    public static final String TABLE_MAX_CSV_FILES = "TABLE_MAX_CSV_FILES";
    public static final String ACTION_STRUCTURE_CHANGED = "ACTION_STRUCTURE_CHANGED";

    // timer units, indexes into UNIT
    public static final String SEMI_SECOND = "0";
    /**
     * Per-table RAM timers index UNIT with these values directly, but the media backup periods
     * index UNIT at value + 1, so for a backup unit "0" means seconds and "3" means days.
     */
    public static final String SECONDS = "1";
    public static final String MINUTES = "2";
    public static final String HOURS = "3";
    public static final String DAYS = "4";

    /**
     * Row indexes into MediaList: row LOGMAX holds each medium's maximum log size as text and row
     * PATH its target directory.
     */
    public static final int LOGMAX = 0;
    public static final int PATH = 1;
    /**
     * Milliseconds per timer unit, in the order half second, second, minute, hour, day.
     */
    public static final long[] UNIT = {500, 1000, 60000, 3600000, 86400000};
    // log criterions
    public static final int NOTIFICATION = 0;
    public static final int RAISING_EDGE = 1;
    public static final int FALLING_EDGE = 2;
    public static final int BAD_QUALITY = 3;
    /**
     * Caps checked in start(): more than MAX_TABLES tables makes the start build nothing, and a
     * table stops taking variable names once it has MAX_VARS_IN_TABLES of them.
     */
    public static int MAX_TABLES = 10;
    public static int MAX_VARS_IN_TABLES = 100;
    public static int FTP_TIMEOUT = 5000;
    /**
     * Default texts for the FCHMIConfig properties; init() parses them into BufferSize,
     * MaxCsvFiles and MaxLineSize.
     */
    public static String MAX_CSV_FILES = "10";
    public static String MAX_BUFFER_SIZE = "10";
    public static String MAX_LINE_SIZE = "2000";
    /**
     * Statistic slots passed to addStatistic; in this class only LAST_ERROR_STAT and
     * TOTAL_ERROR_NUMBER_STAT are written.
     */
    public final int LAST_ERROR_STAT = 3;
    public final int TOTAL_BACKUP_NUMBER_STAT = 4;
    public final int TOTAL_ERROR_NUMBER_STAT = 5;
    public final int TRIGGER_PURGE_NUMBER_STAT = 6;
    public final int TRIGGER_RAM_NUMBER_STAT = 7;
    public final int TRIGGER_MEDIA_NUMBER_STAT = 8;
    public final int TRIGGER_FTP_NUMBER_STAT = 9;
    private static final Category cat = Category.getInstance(Datalogging.class.getName());
    /**
     * Created anew by each start() and cancelled by stop() or by a failed start; it runs this
     * instance's periodic RAM and media recorders.
     */
    private Timer timer;
//keep the number of purge triggers for statistics 
    public int triggerPurgeNumberStat = 0;
//keep the number of RAM triggered Media for statistics 
    public int triggerRamNumberStat = 0;
//Keep the number of Media  for statistics 
    public int triggerMediaNumberStat = 0;
    public int triggerFtpNumberStat = 0;
    public int totalLogNumberStat = 0;
    public int totalErrorNumberStat = 0;
    /**
     * Global backup mode chosen by init(); at most one of isTriggered and isPeriodic becomes true,
     * and only while GlobalBackup is on.
     */
    private boolean isTriggered = false;
    private boolean isPeriodic = false;
    private String backupTrigger;
    private String triggerType;
    private String backupInterval;
    private String backupIntervalUnit;
    /**
     * Global purge settings, filled by init() only when ACTION_IS_PURGE is "true".
     */
    private boolean isPurgeGlobal = false;
    private String purgeTrigger;
    private String purgeTriggerType;
    private String Media_Path;
    public int Media_Space = 500000;
    /**
     * Subscribers of the triggered recorders, periodic RAM recorders and purges, kept so that
     * stop() can unsubscribe them from the process channel; periodic media recorders are only
     * scheduled and are not added here.
     */
    Vector subscribers = new Vector();
    /**
     * Job pools held in static fields and shared by all instances; CreatePool builds them, and
     * ClearPool or a failed start cancels them.
     */
    public static JobThreadPool jobListRAM = null;
    public static JobThreadPool jobListRAMAndMedia = null;
    public static JobThreadPool jobListFtp = null;
    /**
     * Parsed by init(); being static, they hold whatever the last instance to run init() read.
     */
    public static int BufferSize;
    public static int MaxCsvFiles;
    public static int MaxLineSize;
    /**
     * Number of instances counted as started; the pools are created when it leaves 0 and cancelled
     * when it returns to 0.
     */
    public static int ServiceStartCounter = 0;
    // whether this instance holds a count of ServiceStartCounter: not after a failed start or a stop
    private boolean counted = false;
    // set by stop(), so that run() does not wait when stop() came first
    private boolean stopped = false;
    public static int pendingRamJobs = 0;
    public static int pendingMediaJobs = 0;
    public static int pendingOtherJobs = 0;
//base path for media target        
    public String BASE_PATH;
    public String[] filesList;
    public Table[] tables;
//Array of Array [MaxLog][Path] for media target
    public String[][] MediaList = null;
    /**
     * CurrentError is the worst error priority the service currently reports, and BigestErrorTable
     * is the index of the table that raised it, or ERROR_SERVICE_INDEX for a service-level error;
     * start() resets them to 1 and ERROR_SERVICE_INDEX.
     */
    public int CurrentError;
    public int BigestErrorTable;
    /**
     * Table index used for errors of the service itself, kept apart from table handles, which
     * start at 0 and count up.
     */
    public static int ERROR_SERVICE_INDEX = 0xFF;
//true when a single media backup is shared by all tables
    public boolean GlobalBackup = false;

    /**
     * Reads the global properties, the media list and the global backup and purge settings into
     * fields that start() uses, so this must run before start().
     */
    public void init() {
        info("init() entering intitialization...");
        String temp;
        // A value that is not an integer makes parseInt throw NumberFormatException out of init().
        temp = FCHMIConfig.getProperty(DATALOGGING_BUFFER_SIZE, MAX_BUFFER_SIZE);
        if (temp != null) {
            BufferSize = Integer.parseInt(temp);
        }
        temp = FCHMIConfig.getProperty(DATALOGGING_MAX_CSV_FILES, MAX_CSV_FILES);
        if (temp != null) {
            MaxCsvFiles = Integer.parseInt(temp);
        }
        temp = FCHMIConfig.getProperty(DATALOGGING_MAX_LINE_SIZE, MAX_LINE_SIZE);
        if (temp != null) {
            MaxLineSize = Integer.parseInt(temp);
        }

        // The current Table.ROOT_PATH is passed as the default for the property.
        Table.ROOT_PATH = FCHMIConfig.getProperty(DATALOGGING_ROOT_PATH, Table.ROOT_PATH);
        // When no media map is configured, the else branch builds a single medium from the
        // service's own values.
        IMultiData media_data = (IMultiData) getData(DL_ACTIONS_MEDIA);
        if (media_data != null) {
            Iterator it_media = media_data.getMap().keySet().iterator();
            String name_key;
            MultiData media_config;
            int size_media_list;
            size_media_list = media_data.getMap().size();
            int l = 0;
            // There is one column per media entry, and each entry's key, parsed as an integer,
            // picks its column, so the keys run from 0 to the entry count minus one; three media
            // with keys "0", "1" and "2" fill columns 0 to 2.
            MediaList = new String[2][size_media_list];
            debug("start() number of MEDIA  read : " + size_media_list);
            // After each pass, l holds the last key's column rather than a count; the loop ends
            // when the iterator runs out.
            while (it_media.hasNext() && l <= size_media_list) {
                name_key = (String) it_media.next();
                debug("start() name of the media : " + name_key);
                // the media key is its index in MediaList
                media_config = (Configurator) media_data.getData(name_key);
                l = Integer.parseInt(name_key);
                // The maximum size stays text here; start() parses it with Long.parseLong for each
                // table that uses this medium.
                MediaList[LOGMAX][l] = media_config.getString(MEDIA_LOG_MAXIMUM_SIZE);
                MediaList[PATH][l] = media_config.getString(MEDIA_TARGET_BASE_PATH);
                if (media_config.getString(MEDIA_TARGET_RELATIVE_PATH) != null) {
                    // For example, base "/data/" with relative "logs" gives "/data/logs/"; no
                    // separator is added after the base path itself.
                    MediaList[PATH][l] = MediaList[PATH][l] + media_config.getString(MEDIA_TARGET_RELATIVE_PATH) + "/";
                }

                debug("Table.MEDIA_PATH : " + MediaList[PATH][l]);
                debug("Table.MEDIA_LOG : " + MediaList[LOGMAX][l]);
            }
        } else {
            // Without a media map only column 0 exists, so every table's TABLE_MEDIA_TARGET_TYPE
            // has to be 0 or absent.
            MediaList = new String[2][1];
            MediaList[LOGMAX][0] = (String) getObject(ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE);
            MediaList[PATH][0] = (String) getObject(ACTION_SERVICE_MEDIA_TARGET_BASE_PATH);
            // As with several media, the relative path is appended when there is one.
            if (getObject(ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH) != null) {
                MediaList[PATH][0] = MediaList[PATH][0] + (String) getObject(ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH) + "/";
            }
            debug("Table.MEDIA_PATH : " + MediaList[PATH][0]);
            debug("Table.MEDIA_LOG : " + MediaList[LOGMAX][0]);
        }
//if the Media backup is global, read the needed information once for all tables
        if (getObject(ACTION_BACKUP_IS_GLOBAL) != null) {
            // Any text other than "true" turns global backup off, while a missing value leaves it
            // on.
            GlobalBackup = ((String) getObject(ACTION_BACKUP_IS_GLOBAL)).equals("true");
        } else {
            GlobalBackup = true;
        }
        // When GlobalBackup is false these global fields stay unset, and start() reads a backup
        // criterion per table instead.
        if ((GlobalBackup) && (getObject(ACTION_BACKUP_CRITERION) != null)) {
            // The criterion must match "triggered" or "periodic" exactly.
            if (((String) getObject(ACTION_BACKUP_CRITERION)).equals("triggered")) {
                //triggered backup
                isTriggered = true;
                backupTrigger = (String) getObject(ACTION_BACKUP_TRIGGER);
                triggerType = (String) getObject(ACTION_BACKUP_TRIGGER_TYPE);
            } else if (((String) getObject(ACTION_BACKUP_CRITERION)).equals("periodic")) {
                //periodic backup
                isPeriodic = true;
                backupInterval = (String) getObject(ACTION_BACKUP_INTERVAL);
                backupIntervalUnit = (String) getObject(ACTION_BACKUP_INTERVAL_UNIT);
            } else {
                // An unknown criterion leaves both flags false, so start() builds no global
                // backup.
                debug("init() backup is not triggered nor periodic... Check your parameters");
            }
        }
        // The global purge does not depend on GlobalBackup, and a table may still add its own
        // purge trigger on top of it.
        if ((getObject(ACTION_IS_PURGE) != null) && ((String) getObject(ACTION_IS_PURGE)).equals("true")) {
            //global purge for all tables
            isPurgeGlobal = true;
            purgeTrigger = (String) getObject(ACTION_PURGE_TRIGGER);
            purgeTriggerType = (String) getObject(ACTION_PURGE_TRIGGER_TYPE);
        }
        info("init() initilization finished...");
    }

    /**
     * Gives the pools 3, 3 and 1 workers, all reporting failures to ctrl; start() calls this only
     * when ServiceStartCounter leaves 0, so ctrl is the instance that started first.
     */
    public synchronized static void CreatePool(ErrorListener ctrl) {
        jobListRAM = new JobThreadPool(3, ctrl);
        jobListRAMAndMedia = new JobThreadPool(3, ctrl);
        jobListFtp = new JobThreadPool(1, ctrl);
    }

    /**
     * Cancels all three pools; stop() calls this only when the last counted instance stops.
     */
    public synchronized static void ClearPool(ErrorListener ctrl) {
        jobListRAM.cancel();
        jobListRAMAndMedia.cancel();
        jobListFtp.cancel();
    }

    /**
     * Builds the tables and their recorders from DL_ACTIONS using the settings init() stored; an
     * exception during the build is handled in the catch block below instead of leaving start().
     */
    public void start() {
        info("start() entering start....");
        // the job pools are shared by all running instances
        if (ServiceStartCounter++ == 0) {
            CreatePool(this);
        }
        // Marks this instance as holding one count, so stop() gives it back once, and not at all
        // after a failed start has already done so.
        counted = true;
        timer = new Timer();
        tables = null;
        try {
            // read the logging tables definitions
            IMultiData tables_data = (IMultiData) getData(DL_ACTIONS);
            // 1 is the base level; errorOccured records only priorities above the current one.
            CurrentError = 1;
            BigestErrorTable = ERROR_SERVICE_INDEX;

            if (tables_data != null) {
                Iterator it_table = tables_data.getMap().keySet().iterator();
                String name_key;
                MultiData table_config;

                int size_table_list;
                String tableName = null, trigger = null, triggerTypeText = null, timerInterval = null,
                        timerUnit = null, maxRecords = null, statusVariable = null, ftpTrigger = null, ftpTriggerType = null,
                        ftpURL = null, ftpLogin = null, ftpPassword = null, eraseText = null, eraseMemText = null,
                        timestampText = null, optimizedLogFormatText = null;
                boolean useOfATrigger = false, useOfATimer = false, erase = false, eraseMem = false, timestamp = false, optimizedLogFormat = false, useOfFtpTrigger = false;
                String[] plcVariables = null;
                IMultiData vars_in_table = null;
                Iterator it_var = null;
                int i;
                int numberTable = 0;
                String statusBkp = null, statusPrg = null, statusFtp = null, settingText = null;
                String TableEnabledTrigger = null;
                int dl_media = 0;
                String tableBckPrgTrigger = null, tableBckPrgTriggerType = null, tableBckPeriod = null, tableBckPeriodUnit = null, tablePrgTrigger = null, tablePrgTriggerType = null;
                //per table value, defaults to the global value
                int tableMaxCsv = MaxCsvFiles;
                size_table_list = tables_data.getMap().size();
                // Too many tables, or none, reports an error and leaves tables null, so none of
                // the global recorders below are built.
                if (size_table_list > MAX_TABLES) {
                    errorOccured(TOO_MANY_TABLES, "TOO MANY TABLES");
                } else if (size_table_list == 0) {
                    errorOccured(NO_TABLE_DEFINED, "NO TABLE DEFINED");
                } else {
                    debug("start() number of actions read : " + size_table_list);

                    // Sized to the entry count; each loop pass fills one slot.
                    tables = new Table[size_table_list];
                    int tableHandle = 0;

                    // tableHandle and numberTable both advance once per table, so a table's handle
                    // equals its slot in tables.
                    while ((it_table.hasNext()) && (tableHandle <= MAX_TABLES)) {
                        name_key = (String) it_table.next();
                        debug("start() name of the action : " + name_key);

                        table_config = (Configurator) tables_data.getData(name_key);
                        // get the table name
                        tableName = name_key;

// get value in the table configuration

                        useOfATrigger = false;
                        // Every per-table value is reset here, so a setting from the previous
                        // table never carries over to one that omits it.
                        trigger = "";
                        triggerTypeText = "";
                        useOfATimer = false;
                        timerInterval = "";
                        timerUnit = "";
                        maxRecords = "";
                        erase = false;
                        eraseMem = false;
                        timestamp = false;
                        optimizedLogFormat = false;
                        useOfFtpTrigger = false;
                        TableEnabledTrigger = null;
                        dl_media = 0;
                        tableBckPrgTrigger = null;
                        tableBckPrgTriggerType = null;
                        tableBckPeriod = null;
                        tableBckPeriodUnit = null;
                        tablePrgTrigger = null;
                        tablePrgTriggerType = null;
                        tableMaxCsv = MaxCsvFiles; //Default value taken from the global setting

                        // Non-numeric text throws NumberFormatException and ends the whole build
                        // through the catch block below.
                        if (table_config.getString(TABLE_MAX_CSV_FILES) != null) {
                            tableMaxCsv = Integer.parseInt(table_config.getString(TABLE_MAX_CSV_FILES));
                        }
                        // With a global backup, the per-table backup criteria are not read.
                        if (!GlobalBackup) {
                            if (table_config.getString(TABLE__BACKUP_CRITERION) != null) {
                                if (table_config.getString(TABLE__BACKUP_CRITERION).equals("triggered")) {
                                    //triggered backup for this table
                                    tableBckPrgTrigger = table_config.getString(TABLE__BACKUP_TRIGGER);
                                    tableBckPrgTriggerType = table_config.getString(TABLE__BACKUP_TRIGGER_TYPE);
                                    cat.debug("Trigered media:" + tableBckPrgTrigger + " media type=" + tableBckPrgTriggerType);
                                } else if (table_config.getString(TABLE__BACKUP_CRITERION).equals("periodic")) {
                                    //periodic backup for this table
                                    tableBckPeriod = table_config.getString(TABLE__BACKUP_INTERVAL);
                                    tableBckPeriodUnit = table_config.getString(TABLE__BACKUP_INTERVAL_UNIT);
                                    cat.debug("Periodic media interval :" + tableBckPeriod + " unit=" + tableBckPeriodUnit);
                                } else {
                                    debug("start() backup table:" + tableName + " is not triggered nor periodic... Check your parameters");
                                }

                            }
                        }
                        if (table_config.getString(TABLE__PURGE_TRIGGER) != null) {
                            tablePrgTrigger = table_config.getString(TABLE__PURGE_TRIGGER);
                            tablePrgTriggerType = table_config.getString(TABLE__PURGE_TRIGGER_TYPE);
                            debug("start() prg table:" + tableName + " =" + tablePrgTrigger);
                        }

                        // Selects the MediaList column this table writes to; a missing or empty
                        // value means column 0.
                        settingText = table_config.getString(TABLE_MEDIA_TARGET_TYPE);
                        if ((settingText != null) && (settingText.length() != 0)) {
                            dl_media = Integer.parseInt(settingText);
                        }
                        statusBkp = table_config.getString(TABLE_STATUS_BKP);
                        statusFtp = table_config.getString(TABLE_STATUS_FTP);
                        statusPrg = table_config.getString(TABLE_STATUS_PRG);
                        settingText = table_config.getString(TABLE_IS_ENABLED);
                        // The enable trigger is passed only when TABLE__IS_ENABLED is "true";
                        // otherwise the table gets null.
                        if ((settingText != null) && (settingText.equals("true"))) {
                            TableEnabledTrigger = table_config.getString(TABLE_ENABLED_TRIGGER);
                        }

                        settingText = table_config.getString(TABLE_IS_TRIGGERED);
                        if ((settingText != null) && (settingText.equals("true"))) {
                            useOfATrigger = true;
                        }

                        trigger = table_config.getString(TABLE_TRIGGER);
                        triggerTypeText = table_config.getString(TABLE_TRIGGER_TYPE);

                        settingText = table_config.getString(TABLE_IS_PERIODIC);
                        if ((settingText != null) && (settingText.equals("true"))) {
                            useOfATimer = true;
                        }

                        try {
                            timerInterval = table_config.getString(TABLE_TIMER_INTERVAL);
                            // Parsed only to check the text, which is kept as it is; a null value
                            // also throws NumberFormatException and so takes the fallback.
                            Integer.parseInt(timerInterval);
                        } //a missing or non numeric interval falls back to 1
                        catch (java.lang.NumberFormatException nfe) {
                            timerInterval = "1";
                        }
                        // The unit is not checked here; it is parsed when the periodic RAM
                        // recorder is scheduled.
                        timerUnit = table_config.getString(TABLE_TIMER_UNIT);

                        eraseText = table_config.getString(TABLE_ERASE);
                        if ((eraseText != null) && (eraseText.equals("true"))) {
                            erase = true;
                        }

                        eraseMemText = table_config.getString(TABLE_ERASE_MEM);
                        if ((eraseMemText != null) && (eraseMemText.equals("true"))) {
                            eraseMem = true;
                        }

                        timestampText = table_config.getString(TABLE_TIMESTAMP);
                        if ((timestampText != null) && (timestampText.equals("true"))) {
                            timestamp = true;
                        }

                        optimizedLogFormatText = table_config.getString(TABLE_OPTIMIZED_LOG_FORMAT);
                        if ((optimizedLogFormatText != null) && (optimizedLogFormatText.equals("true"))) {
                            optimizedLogFormat = true;
                        }

                        ftpTrigger = table_config.getString(TABLE_FTP_TRIGGER);
                        maxRecords = table_config.getString(TABLE_MAX_RECORDS);
                        statusVariable = table_config.getString(TABLE_STATUS_VARIABLE);

                        settingText = table_config.getString(TABLE_IS_FTP_TRIGGERED);
                        if ((settingText != null) && (settingText.equals("true"))) {
                            useOfFtpTrigger = true;
                        }

                        ftpTriggerType = table_config.getString(TABLE_FTP_TRIGGER_TYPE);
                        ftpURL = table_config.getString(TABLE_FTP_URL);
                        ftpLogin = table_config.getString(TABLE_FTP_LOGIN);
                        ftpPassword = table_config.getString(TABLE_FTP_PASSWORD);


                        // get necessary plc variables to build the table

                        vars_in_table = (IMultiData) table_config.getData(TABLE_VARIABLE_LIST);

                        if (vars_in_table != null) {

                            // fill the plcVariables object
                            it_var = vars_in_table.getMap().keySet().iterator();
                            // The array is sized to the full variable count; past
                            // MAX_VARS_IN_TABLES names, the error is reported once and filling
                            // stops.
                            plcVariables = new String[vars_in_table.getMap().size()];
                            i = 0;
                            while (it_var.hasNext()) {
                                if (i != MAX_VARS_IN_TABLES) {
                                    plcVariables[i++] = (String) it_var.next();
                                } else {
                                    errorOccured(TOO_MANY_VAR_IN_TABLES, "TOO MANY VAR IN TABLE");
                                    break;
                                }
                            }

                        } else {
                            // A table without variables still gets a Table, but each recorder
                            // below requires at least one variable.
                            plcVariables = new String[0];
                        }
                        // The FTP password is masked in the log: only a placeholder is printed, or
                        // null when there is no password.
                        info("start() current table parameters : " + "\n" +
                                "tableName : " + tableName + "\n" +
                                "useOfATrigger " + useOfATrigger + "\n" +
                                "trigger " + trigger + "\n" +
                                "triggerType " + triggerTypeText + "\n" +
                                "useOfATimer " + useOfATimer + "\n" +
                                "timerValue " + timerInterval + "\n" +
                                "timerType " + timerUnit + "\n" +
                                "erase " + erase + "\n" +
                                "eraseMem " + eraseMem + "\n" +
                                "timestamp " + timestamp + "\n" +
                                "optimizedLogFormat " + optimizedLogFormat + "\n" +
                                "ftpTrigger " + ftpTrigger + "\n" +
                                "maxRecords " + maxRecords + "\n" +
                                "tableStatus " + statusVariable + "\n" +
                                "useOfFtpTrigger " + useOfFtpTrigger + "\n" +
                                "ftpTriggerType " + ftpTriggerType + "\n" +
                                "ftpURL " + ftpURL + "\n" +
                                "ftpLogin " + ftpLogin + "\n" +
                                "ftpPassword " + (ftpPassword == null ? null : "********") + "\n" +
                                "number of plc variables : " + plcVariables.length + "\n" +
                                " StatusBKP=" + statusBkp + "\n" +
                                " StatusPRG=" + statusPrg + "\n" +
                                " StatusFTP=" + statusFtp + "\n" +
                                " TableEnabledTrigger" + TableEnabledTrigger + "\n" +
                                " MaxFiles" + tableMaxCsv);

                        if (plcVariables != null) {
                            for (i = 0; i < plcVariables.length; i++) {
                                debug("\n" + "plcVariables[" + i + "] = " + plcVariables[i]);
                            }
                        }

                        // create the table
                        Table table = new Table(tableName,
                                useOfATrigger,
                                trigger,
                                triggerTypeText,
                                useOfATimer,
                                timerInterval,
                                timerUnit,
                                eraseMem,
                                timestamp,
                                optimizedLogFormat,
                                ftpTrigger,
                                maxRecords,
                                statusVariable,
                                useOfFtpTrigger,
                                ftpTriggerType,
                                ftpURL,
                                ftpLogin,
                                ftpPassword,
                                plcVariables, tableHandle++,
                                MediaList[PATH][dl_media],
                                Long.parseLong(MediaList[LOGMAX][dl_media]),
                                this,
                                statusBkp,
                                statusPrg, statusFtp,
                                TableEnabledTrigger,
                                tableMaxCsv);
                        // Erase the table if erase = true
                        if (erase) {
                            // Erasing happens right after construction, before any recorder is
                            // attached.
                            table.erase();
                        }
                        // add this table in the tables object
                        tables[numberTable++] = table;

                        // Create the recorders of this table and keep their subscribers
                        if (table.useOfATrigger && plcVariables.length > 0) {
                            // Each recorder reports its errors to this service, and its subscriber
                            // is kept so stop() can unsubscribe it.
                            TriggeredRecordRam triggeredRecord = new TriggeredRecordRam(this, table);
                            triggeredRecord.setErrorListener(this);
                            subscribers.addElement(triggeredRecord.subscriber);
                        }

                        if (table.useOfATimer
                                && table.timerValue != null
                                && plcVariables.length > 0) {

                            PeriodicRecordRam periodicRecord = new PeriodicRecordRam(table);
                            periodicRecord.setErrorListener(this);
                            long periodLaunch;
                            // timerType indexes UNIT directly, so it has to be "0" to "4".
                            int j = Integer.parseInt(table.timerType);
                            // For example, timerValue "5" with timerType "2" gives 5 * UNIT[2] =
                            // 300000 ms, so the first record comes after five minutes and then one
                            // every five minutes; the int is widened to long by the multiply.
                            periodLaunch = Integer.parseInt(table.timerValue) * UNIT[j];
                            timer.schedule(periodicRecord, periodLaunch, periodLaunch);
                            subscribers.addElement(periodicRecord.subscriber);
                        }

                        if (table.useOfFtpTrigger && plcVariables.length > 0) {
                            TriggeredRecordFtp triggeredRecordFtp = new TriggeredRecordFtp(this, table);
                            triggeredRecordFtp.setErrorListener(this);
                            subscribers.addElement(triggeredRecordFtp.subscriber);
                        }


                        // With per-table backup, a table without a backup trigger gets a periodic
                        // media backup built from its TABLE__BACKUP_INTERVAL settings.
                        if (!GlobalBackup) {
                            //media backup dedicated for this table
                            if (tableBckPrgTrigger != null) {
                                TriggeredRecordMedia mediaBackup = new TriggeredRecordMedia(this,
                                        tableBckPrgTrigger,
                                        tableBckPrgTriggerType,
                                        table);
                                mediaBackup.setErrorListener(this);
                                subscribers.addElement(mediaBackup.subscriber);
                            }//otherwise the table backup is periodic
                            else {
                                PeriodicRecordMedia periodicMediaTable = new PeriodicRecordMedia(this, table);
                                periodicMediaTable.setErrorListener(this);
                                int j = Integer.parseInt(tableBckPeriodUnit);
                                // The unit is shifted by one: tableBckPeriod "2" with unit "1"
                                // gives 2 * UNIT[2] = 120000 ms, two minutes.
                                long periodLaunch = Integer.parseInt(tableBckPeriod) * UNIT[j + 1];
                                // This recorder is only scheduled on the timer, so stop() ends it
                                // through timer.cancel() rather than by unsubscribing it.
                                timer.schedule(periodicMediaTable, periodLaunch, periodLaunch);
                            }
                        }
                        // A per-table purge is built whenever the table names a purge trigger,
                        // even when a global purge is also on.
                        if (tablePrgTrigger != null && tables != null) {
                            TriggeredPurge tablePurgeTrigger = new TriggeredPurge(this, tablePrgTrigger, tablePrgTriggerType, table);
                            tablePurgeTrigger.setErrorListener(this);
                            subscribers.addElement(tablePurgeTrigger.subscriber);
                        }

                    }
                }
            } else {
                errorOccured(NO_TABLE_DEFINED, "NO TABLE DEFINED");
            }
            // global triggered backup for all tables
            if (isTriggered && tables != null) {
                // A single media recorder covers the whole tables array for the global triggered
                // backup.
                TriggeredRecordMedia mediaTrigger = new TriggeredRecordMedia(this,
                        backupTrigger,
                        triggerType,
                        tables);
                mediaTrigger.setErrorListener(this);
                subscribers.addElement(mediaTrigger.subscriber);
            }
            // global periodic backup for all tables
            if (isPeriodic && tables != null) {
                PeriodicRecordMedia periodicMedia = new PeriodicRecordMedia(this, tables);
                periodicMedia.setErrorListener(this);
                int j = Integer.parseInt(backupIntervalUnit);
                // Same unit shift as per table: backupInterval "1" with unit "3" gives 1 * UNIT[4]
                // = 86400000 ms, one day.
                long periodLaunch = Integer.parseInt(backupInterval) * UNIT[j + 1];
                timer.schedule(periodicMedia, periodLaunch, periodLaunch);
            }

            // global purge for all tables
            if (isPurgeGlobal && tables != null) {
                // The global purge works on every table through one subscriber.
                TriggeredPurge triggeredPurge = new TriggeredPurge(this, purgeTrigger, purgeTriggerType, tables);
                triggeredPurge.setErrorListener(this);
                subscribers.addElement(triggeredPurge.subscriber);
            }
        } catch (Exception e) {
            // Any exception during the build lands here, including parse errors in the
            // configuration; tables built so far stay in tables, and their subscribers stay in
            // subscribers.
            cat.error("Datalogging::start()  Exception in start() : " + e);

            try {
                // On a failed start the counter is given back, and the timer is cancelled before
                // returning.
                ServiceStartCounter--;
                counted = false;
                // Ends whatever periodic recorders were already scheduled before the failure.
                timer.cancel();
                // the pools are shared: only the last running instance cancels them
                if (ServiceStartCounter == 0) {
                    jobListRAM.cancel();
                    jobListRAMAndMedia.cancel();
                    jobListFtp.cancel();
                }

                //throw a local Exception
                throw new Exception(e.getMessage());
            } catch (Exception e1) {
                cat.error("Datalogging::start() Cancel thread impossible : " + e1);
            }
        }

        info("start() end of the start...");
    }

    /**
     * Undoes start() in order: stops the built tables, cancels the timer, releases the shared
     * pools when this is the last counted instance, unsubscribes the kept subscribers and finally
     * wakes run().
     */
    public void stop() {
        try {
            super.stop();
            // counted keeps a second stop(), or a stop() after a failed start that already gave
            // back its count, from decrementing again.
            if (counted) ServiceStartCounter--;
            // tables are built in order: after a failed start the first null ends the built ones
            for (int i = 0; tables != null && i < tables.length && tables[i] != null; i++) {
                tables[i].StopTable();
            }
            // Cancelling the timer ends every periodic recorder that start() scheduled.
            timer.cancel();
            // the last running instance releases the shared pools
            if (counted && ServiceStartCounter == 0) {
                // Checking counted together with the counter keeps an instance that holds no count
                // from cancelling pools that other instances still use.
                ClearPool(this);
            }
            counted = false;
            // Removes every kept subscriber from the process channel, so triggers stop reaching
            // this instance's recorders.
            for (int i = 0; i < subscribers.size(); i++) {
                TFProcess.getProcess().getChannel().unSubscribe(
                        (ISubscriber) subscribers.elementAt(i));
            }
            synchronized (this) {
                // stopped is set under the same lock that run() waits on, so a stop() that comes
                // before run() is not missed.
                stopped = true;
                notify();
            }
        } catch (Exception e) {

            // An exception at any step skips the steps after it, including the wake-up of run();
            // it is only logged as a warning.
            cat.warn("Datalogging::stop() Exception in stop() : " + e);
        }
        info("stop() end of the stop...");
    }

    /**
     * Blocks the calling thread until stop() notifies, and returns at once if stop() already ran.
     */
    public void run() {
        info("run() entering run...");
        try {
            synchronized (this) {
                if (!stopped) wait();
            }
        } catch (InterruptedException e) {
        }
        // An interrupt also ends the wait, and run() returns the same way.
        info("run() end of run...");
    }

    /**
     * Keeps only the worst error: a priority above CurrentError replaces it and records which
     * table raised it, while a lower or equal one is dropped unless it is NO_ERROR from that same
     * table. Being synchronized, it updates CurrentError and BigestErrorTable together when
     * recorders on several pool threads report.
     */
    public synchronized void errorOccured(int priority, String message, int Table) {
        cat.debug(" errorOccured error=" + priority + " Table=" + Table + " current error=" + CurrentError + " bigest=" + BigestErrorTable);
        if (CurrentError < priority) {
            CurrentError = priority;
            BigestErrorTable = Table;
            // These two priorities are logged at debug level only; every other new priority is
            // logged as an error.
            if ((priority == VAR_NOT_ACCESSIBLE) || (priority == OLD_LOG_PRESENT)) {
                cat.debug("Datalogging::errorOccured() error: " + message);
            } else {
                cat.error("Datalogging::errorOccured() error: " + message);
            }
            addStatistic(LAST_ERROR_STAT, "Last error", message);
            addStatistic(TOTAL_ERROR_NUMBER_STAT, "Total error occured", "" + (++totalErrorNumberStat));
            setError(priority);
            // RAM_FULL stops the whole service from inside this call; stop() takes this object's
            // lock again, which Java allows for the thread that already holds it.
            if (priority == RAM_FULL) {
                stop();
            }
        } else {
            // NO_ERROR counts only when it comes from the table that holds the worst error; a
            // recovery reported by any other table leaves the status as it is.
            if (priority == NO_ERROR) {
                if (BigestErrorTable == Table) {
                    // the table holding the worst error recovered: find the next worst table status

                    int status = 0;
                    int index = 0;
                    // Keeps the highest table status, and on a tie the first table wins: statuses
                    // {0, 3, 3} give table 1 with error 3.
                    for (int i = 0; i < tables.length; i++) {
                        int table_status = tables[i].status;
                        if (table_status > status) {
                            status = table_status;
                            index = i;
                            BigestErrorTable = index;
                            CurrentError = status;
                        }
                    }
                    // When every table is at 0, the service returns to level 1 with no table
                    // blamed.
                    if (status == 0) {
                        CurrentError = 1;
                        BigestErrorTable = ERROR_SERVICE_INDEX;
                    }
                    setError(CurrentError);
                }
            }
        }
        cat.debug(" END errorOccured current error=" + CurrentError + "bigest=" + BigestErrorTable);
    }

    /**
     * Service-level errors use ERROR_SERVICE_INDEX as their table, so a later NO_ERROR from a
     * table never clears them.
     */
    public void errorOccured(int priority, String message) {
        errorOccured(priority, message, ERROR_SERVICE_INDEX);
    }

    public void info(String msg) {
        // Checking the level first avoids building the prefixed message when info output is off.
        if (cat.isInfoEnabled()) {
            cat.info("Datalogging::" + msg);
        }
    }

    public void debug(String msg) {
        // Same guard for debug output; info and debug messages share the "Datalogging::" prefix.
        if (cat.isDebugEnabled()) {
            cat.debug("Datalogging::" + msg);
        }
    }
}
