package com.zentevo.services.datalogging;

import com.zentevo.data.IData;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.Topic;
import com.zentevo.orb.space.ValueListenerSupport;
import com.zentevo.util.Jni;

import ftp.FtpBean;
import ftp.FtpException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketException;

import org.apache.log4j.Category;

public class Table extends ValueListenerSupport{
    public Table self=null;
    //handle corresponding to the table
    public int TableHandle;
    public boolean stop = false;
    
    // table configuration parameters
    String dot = ";";
    char cDot = ';';
    char dLine = '\n';
    char cLine[]= null;
    
    String tableName;//name of the table
    String[][] plcValues; // value of records
    String[][] plcValuesBuffer; // value of records to buffer when flash writing
    int currentRow = 1;//current row of the ram table
    int currentRowBuffer = 1;//current row of the buffer
    boolean WritingToMedia=false;
    boolean BufferNotEmpty=false;
    long EndMediaWriteTime = 0;
    int mcurrentFile = 0;
    int MaxRow = 0; // max rows of the table
    int FilledRowNb = 1; // rows full in the table
    int MaxRowBuffer = 0; // max rows of the buffer
    int FilledRowNbBuffer = 1; // rows full in the buffer
    File currentFile;
    int status = 0;
    boolean useOfATrigger ;
    String trigger;
    String triggerType ;
    boolean useOfATimer;
    String timerValue; // timer for writing to media or to ram
    String timerType ;
    boolean erase;
    boolean razMem=false;
    boolean timestamp;
    boolean optimizedLogFormat;
    
    String ftpTrigger ;
    String maxRecords;
    String tableStatus;
    
    boolean useOfFtpTrigger ;
    String  ftpTriggerType  ;
    String  ftpURL;           // address
    String  ftpLogin        ; // login name
    String  ftpPassword     ; // pass word
    String Media_Path = "/FLASH1/USERDATA/"; // path for user data
    long Media_Space; // flash space to use in written bytes
    boolean TableEnabled = true; //switched by the enabled trigger
    
    ErrorListener errorListener;
    //services relative to feedback
    IService plcObjectFTPStatus = null;
    IService plcObjectPRGStatus = null;
    IService plcObjectBKPStatus  = null;
    
    //variables which are watched depending if the reaction to error is local or reporting to controller
    String varFTPStatus = null;
    String varBKPStatus = null;
    String varPRGStatus  = null;
    String TableEnabledTrigger = null;

    String mlocalBackupInterval = null;
    String mlocalBackupIntervalUnit = null;
    String mlocalBackupTrigger = null;
    
    int mMaxFiles = 0;
    
    //logging
    private static final Category cat = Category.getInstance(Table.class.getName());
    
    //root directory of the media
    public static String ROOT_PATH = "/FLASH1/";
      
    
    IService plcObject;
    
 /**
  * this method allow to init a table with all its parameters   
  * 
  * */   
public Table(String name, 
        
    boolean useOfATrigger,
    String trigger,
    String triggerType ,
    boolean useOfATimer,
    String timerValue,
    String timerType ,
    boolean  razMem,
    boolean timestamp,
    boolean optimizedLogFormat,
    String ftpTrigger,
    String maxRecords,
    String tableStatus,
    
    boolean useOfFtpTrigger,
    String  ftpTriggerType  ,
    String  ftpURL,          // address
    String  ftpLogin        , // login name
    String  ftpPassword     ,   // pass word
    String[] variables,
    int tableHandle,
    String MediaPath,
    long MediaSpace,
    ErrorListener errorListener,
    String backupStatus, String programStatus,String ftpStatus,String enabledTrigger, int maxfiles
    ){
    
    
    
    self =this;
    this.errorListener = errorListener;
    //handles the table
    TableHandle = tableHandle;
    
    this.tableName = name;
    this.useOfATrigger = useOfATrigger;    // use event to write to ram or flash
    this.trigger = trigger;
    this.triggerType = triggerType;
    this.useOfATimer = useOfATimer;              // use timer to write to ram or flash
    this.timerValue = timerValue;          // timer for writing to media or to ram
    this.timerType = timerType;
    this.razMem = razMem;             // remove the information from data buffer
    this.timestamp = timestamp;           // put timestamp in the first column of the file
    this.optimizedLogFormat = optimizedLogFormat;        // write the values without the variable names
    
    this.ftpTrigger = ftpTrigger;
    this.maxRecords = maxRecords;          // max row
    this.tableStatus = tableStatus;    // logging status variable
    this.useOfFtpTrigger = useOfFtpTrigger;
    this.ftpTriggerType = ftpTriggerType;
    this.ftpURL = ftpURL;                       // address
    this.Media_Path = MediaPath;       //path of data file 
    this.Media_Space = MediaSpace;      //maximum space on flash in bytes
    
    TableEnabledTrigger = enabledTrigger;
    mMaxFiles = maxfiles;
    
    // An empty login is replaced by "Anonymous".
    if (ftpLogin.equals(""))
        this.ftpLogin = "Anonymous";//  login name
    else
        this.ftpLogin = ftpLogin;//  login name
        
    this.ftpPassword = ftpPassword;  // pass word

    setTableStatus(ErrorListener.NO_ERROR,"");
    
    // maxRecords must be a decimal integer; otherwise Integer.parseInt throws
    // NumberFormatException out of the constructor.
    MaxRow = Integer.parseInt(this.maxRecords);
    MaxRowBuffer = Datalogging.BufferSize;
    
    //logging
    
    if (backupStatus!=null) plcObjectBKPStatus=initStatusAction(backupStatus);
    // The variable name is resolved only when its service was found, so setSatusAction skips the
    // unresolved ones.
    if (plcObjectBKPStatus!=null) varBKPStatus=Topic.controlNameOfControl(backupStatus);
    
    if (programStatus!=null) plcObjectPRGStatus=initStatusAction(programStatus);
    if (plcObjectPRGStatus!=null) varPRGStatus=Topic.controlNameOfControl(programStatus);
    
    if (ftpStatus!=null) plcObjectFTPStatus=initStatusAction(ftpStatus);
    if (plcObjectFTPStatus!=null) varFTPStatus=Topic.controlNameOfControl(ftpStatus);

    // All three status variables start at 0.
    setSatusAction(varBKPStatus, plcObjectBKPStatus,ErrorListener.INIT_ACTION);
    setSatusAction(varPRGStatus, plcObjectPRGStatus,ErrorListener.INIT_ACTION);
    setSatusAction(varFTPStatus, plcObjectFTPStatus,ErrorListener.INIT_ACTION);
    
    //creates plcValues
/* table organisation
 * 
 *       column0    column1  column2   ...
 *       Time       value0   Value1    ...
 * row0  date       header0  header1
 * row1 
 * row2   
 * row...
 * row n
 */
    try {
        if (variables != null) {
         // One column per variable plus column 0 for the dates, and one row per record plus row 0
         // for the names. Example: 3 variables and maxRecords "100" give 4 columns of 101 cells.
         plcValues =  new String[variables.length+1][MaxRow+1];
         if (razMem)
             plcValuesBuffer =  new String[variables.length+1][MaxRowBuffer+1];
        }
        else
        { 
          plcValues = new String[1][MaxRow+1];
          if (razMem)
              plcValuesBuffer =  new String[1][MaxRowBuffer+1];
        }
        // Reused for every line of the optimized format; values are copied in only while the line
        // stays under MaxLineSize characters.
        cLine = new char[Datalogging.MaxLineSize];
        
    }
    catch(Exception e) {
        setTableStatus(ErrorListener.RAM_FULL,"RAM FULL"+e);
    }
    plcValues[0][0] = "Date";
    if (variables != null) {
    for (int j= 0; j< variables.length ; j++) 
      plcValues[j+1][0]=variables[j];
    }
 
    
    if(enabledTrigger != null)
    {
        // With an enabled trigger the table starts disabled and stays so until a good nonzero
        // trigger value arrives, also when the subscription failed.
        TableEnabled = false;
        try
        {
            TFProcess.getProcess().getChannel().subscribe(enabledTrigger,this);
            debug("TABLE:"+tableName+" susbcribed to enabled trigger");
        }
        catch(Exception e)
        {
            errorListener.errorOccured(ErrorListener.NAME_SPACE_ERROR,"VAR NOT ACCESSIBLE IN NAMESPACE"+e);
            cat.error("ENABLED TRIGGER NOT REACHED");
        }
    }
    
      }

    /**
     * handles the initial value of the enabled trigger
     * @param newValue the value of the trigger
     * @param name the name of the trigger
     */
    public void initValueChange(IData newValue, String name) 
    {
        valueChange(newValue, name);        
    }
    
    /**
     * Enables the table when the trigger value is not zero, disables it when it is zero.
     * Values with bad quality are ignored.
     */    
    public void valueChange(IData newValue, String name) 
    {
        if (cat.isDebugEnabled()) cat.debug( "TriggeredEnabled::triggerChange(IData newValue, String name) : a new value arrived for the trigger '" + name + newValue.getString()+" quality:"+newValue.getQuality()+"(1=good, 0=bad)");
        int quality = newValue.getQuality();
        // Quality 0 marks a bad value; it leaves the enabled state unchanged. Any nonzero good
        // value enables the table.
        if(quality != 0)
        {

                if (newValue.getDouble() == 0) {
                    TableEnabled = false;
                }
                else
                {
                    TableEnabled = true;
                }
        }
    }

    /**
     * looks up the service holding a status variable
     * @param variableAccessRight the status variable
     * @return the service, or null if it is not accessible
     */
    private IService initStatusAction(String variableAccessRight) {
      try {
        if (variableAccessRight != null && (variableAccessRight.length() > 0))
          return TFProcess.getProcess().getFinder().getObject(Topic.serviceTopicOfControl(variableAccessRight));
      }
      catch (Exception e) {
        cat.error("Status:" +  variableAccessRight + "NOT accessible" + e.getMessage());
      }
      return null;
    }


private String getDate() {

    return (Jni.getInstance().ntpGetDateTime());
}

/**
 * method to write values in a RAM Buffer
 * we put only the new variable value if needed 
 * @param values the value of the different variables to write in this table
 *
 */
 protected void writeToRamBuffer(String[] values) {

    
    info("TABLE: WRITETORAMBuffer, NAME,ROW,MAXRECORDS = " + tableName +"," + currentRowBuffer+"//"+MaxRowBuffer);
    
    if  (!( (values == null) || (values.length != plcValues.length-1))){
        // Test that it is possible to write to ram always a full row.

        //Return To the first row of the buffer if Full
        if (currentRowBuffer > MaxRowBuffer)
            {currentRowBuffer = 1;
            // The buffer wraps to row 1 like the table and reports status 8.
            setTableStatus(ErrorListener.BUFFER_FULL,"BUFFER FULL");
            }
        boolean isSomethingToWrite=false;
        for (int j= 0; j< values.length; j++)
        { 
          if(!values[j].equals("none")) isSomethingToWrite=true; 
          plcValuesBuffer[j+1][currentRowBuffer] = values[j];
        }
        if (!isSomethingToWrite) {
           plcValuesBuffer[0][currentRowBuffer] =null;
        }
        else 
        {
            String dateTime = getDate();
            plcValuesBuffer[0][currentRowBuffer] = dateTime;
            
            currentRowBuffer++;
            if ( FilledRowNbBuffer < MaxRowBuffer+1) FilledRowNbBuffer++;
        }
        if (status == ErrorListener.RAM_FULL) setTableStatus(ErrorListener.NO_ERROR,"");
        }
    else {debug("Table::writeToRam(String [] values) numbers of values to write are not the same" +
                " as the table length, or values subscribed are 0");
    }  

    info("TABLE: WRITETORAMBuffer FINISHED, NAME,ROW,MAXRECORDS = " + tableName +"," + currentRowBuffer+"//"+MaxRow);
}

/**
 * method to copy the ram Buffer into the ram if not empty
 */
synchronized protected void copyRamBuffer() {

   if (BufferNotEmpty) {
       info("TABLE: copy buffer = " + tableName);

       // A buffer longer than the table wraps over the table's rows as writeToRam does.
       for (int i = 1; i < FilledRowNbBuffer; i++)//start at row 1 because row 0 holds the headers
           for (int j = 0; j < plcValues.length; j++)
                   plcValues[j][(i - 1) % MaxRow + 1] = plcValuesBuffer[j][i];
      BufferNotEmpty=false;
      // The table continues right after the copied rows, and the buffer starts over empty.
      currentRow=(currentRowBuffer - 1) % MaxRow + 1;
      FilledRowNb=Math.min(FilledRowNbBuffer, MaxRow + 1);
      //Return to the first row of the buffer
      currentRowBuffer=1;
      FilledRowNbBuffer= 1;
   }
   else {
       // With nothing buffered the table falls back to the header row only, dropping the rows just
       // written.
       FilledRowNb=1;
       currentRow=1;
   }
   // Cleared in both cases so writeToRam sends new rows to plcValues again.
   WritingToMedia=false;
}

/**
 * marks the table as being written to media,
 * so that new values go to the RAM buffer if instructed to do so
 */
synchronized protected void waitForWritingMedia() {
   WritingToMedia=true;
}

/**
 * method to write values in RAM
 * values are written only  if the table is enabled
 * values are put to the RAM buffer if instructed to do so and media is writing
 * we put only the new variable value if needed 
 * @param values the value of the different variables to write in this table
 *
 */
synchronized protected void writeToRam(String[] values) {
   //the table must be enabled, and if it was waiting, must be re-enabled
   if (!stop && TableEnabled ) {
    // While a media write is in progress with razMem set, rows go to the separate buffer so
    // plcValues is not changed under the writer; copyRamBuffer moves them back once the rows are
    // written out.
    if (razMem && WritingToMedia) {
        writeToRamBuffer(values); 
        // Set on every buffered call, even when the row was rejected or held only "none" values.
        BufferNotEmpty=true;
    }
    else {
        try {
            info("TABLE: WRITETORAM, NAME,ROW,MAXRECORDS = " + tableName + "," + currentRow + "//" + MaxRow);

            // Test that it is possible to write to ram always a full row.
            if (!((values == null) || (values.length != plcValues.length - 1))) {

                //Return To the first row of the table if Full
                if (currentRow > MaxRow)
                  currentRow = 1;
                
                boolean isSomethingToWrite=false;
                for (int j= 0; j< values.length; j++)
                { 
                  if(!values[j].equals("none")) isSomethingToWrite=true; 
                  plcValues[j + 1][currentRow] = values[j];
                }

                // A row whose values are all "none" keeps a null date and the cursor does not
                // advance, so the next write reuses the row and writeToMedia skips it.
                if (!isSomethingToWrite) {
                    plcValues[0][currentRow] = null;
                }
                else {
                   String dateTime=getDate();
                   plcValues[0][currentRow] =  dateTime;
                   currentRow++;
                   // FilledRowNb counts the header row too and stops at MaxRow+1. Example: MaxRow
                   // 100 gives FilledRowNb 101 after 100 rows; the 101st row wraps to row 1 and
                   // the count stays at 101.
                   if ( FilledRowNb < MaxRow + 1) FilledRowNb++;
                }
                
                // A successful RAM write clears status 14 only.
                if (status == ErrorListener.RAM_FULL)
                  setTableStatus(ErrorListener.NO_ERROR, "");
        }
            else
            {
                debug(
                    "Table::writeToRam(String [] values) numbers of values to write are not the same" +
                    " as the table length, or values subscribed are 0");
            }
            info("TABLE: WRITETORAM FINISHED, NAME,ROW,MAXRECORDS = " + tableName + "," + currentRow + "//" + MaxRow);
        }
        catch (Exception e) {
           cat.error("EXCEPTION WRITE TO RAM:" + e.getMessage());
        }
    }
   }
}

/**
 * method to write the RAM table to a disk (memory flash)
 * values are written only  if the table is enabled
 *
 */
protected void writeToMedia() {
    // the table must be enabled, and if it was waiting, must be re-enabled
if (!stop && TableEnabled ) {
  info("TABLE: WRITETOMEDIA, NAME = "+ tableName +"STARTED...");
  // Backup status goes to 1 at the start and 2 at the end, even when the write failed; the failure
  // shows in the table status instead.
  setSatusAction(varBKPStatus, plcObjectBKPStatus,ErrorListener.BEGIN_ACTION);
  try {
    long beginTime = System.currentTimeMillis();
    currentFile = null;
      
    if (plcValues.length > 1 && plcValues[1].length > 0) {
        //create a directory if needed
        File dirRoot = new File(ROOT_PATH);
        // The root is created before Media_Path, each with a single createDir call.
        if (!dirRoot.exists())
            Jni.getInstance().createDir(dirRoot);
        dirRoot = new File(Media_Path);
        if (!dirRoot.exists())
            Jni.getInstance().createDir(dirRoot);

        File currentFileMax = null;
        //The MaxFiles file must be deleted
        if ( mMaxFiles-2 >= 0)  {
            currentFileMax = new File(Media_Path+tableName+".cs"+(mMaxFiles-2));
            if (currentFileMax.exists())
                //Log File is erased .
                currentFileMax.delete();
        }
        else
        {
            currentFileMax = new File(Media_Path+tableName+".csv");
            if (currentFileMax.exists())
                //Log File is erased .
                Jni.getInstance().removeFileDir(currentFileMax);
        }
        
        long endTime = System.currentTimeMillis();
        if (cat.isDebugEnabled())
            cat.debug("ERASE TIME" + (endTime - beginTime) / 1000);
        beginTime = System.currentTimeMillis();
        
        File [] currentFileCsCurrent = null;
        boolean allFilesHaveBeenRenamed=true;
        
        
        //Rename all files tablename.cs{i} to tablename.cs{i+1}  
        if ( mMaxFiles-3 >= 0) {
          // Renaming runs from the highest index down, so each target name has already been moved
          // away; going upward would rename .cs0 onto a .cs1 that has not been moved yet.
          for (int i = mMaxFiles - 3; i >= 0; i--) {
              currentFileCsCurrent = new File[mMaxFiles];
                  String currentFileNameCsCurrent = tableName + ".cs" + i;
                  currentFileCsCurrent[i] = new File(Media_Path +currentFileNameCsCurrent);
                  int n = i + 1;
                  if (currentFileCsCurrent[i].exists()) {
                      String newCurrentFileNameCsCurrent = tableName + ".cs" + n;
                      currentFileCsCurrent[i].renameTo(new File(Media_Path+newCurrentFileNameCsCurrent));
                      debug("file " + currentFileNameCsCurrent+" renamed to " + newCurrentFileNameCsCurrent);
                   }  
                }
        }
        
        //Rename the tablename.csv to tablename.cs{0}
        currentFileCsCurrent=null;
           // An existing .csv is rotated under status 2; status 2 is dropped only when a later
           // rotation finds no .csv.
           if (mMaxFiles > 0 )
           {
               String currentFileNameCs = tableName + ".csv";
              {
               currentFileMax = new File(Media_Path + currentFileNameCs);
               if (currentFileMax.exists())
               {
                  setTableStatus(ErrorListener.OLD_LOG_PRESENT, "");
                  String newCurrentFileNameCs = tableName + ".cs" + 0;
                  currentFileMax.renameTo(new File(Media_Path+newCurrentFileNameCs));
                  debug("file " + currentFileNameCs+" renamed to " + newCurrentFileNameCs);
               }
               else if (status==ErrorListener.OLD_LOG_PRESENT) setTableStatus(ErrorListener.NO_ERROR,"");
              } 
           }
           
        
        endTime = System.currentTimeMillis();
        if (cat.isDebugEnabled())
            cat.debug("RENAME TIME" + (endTime - beginTime) / 1000);
        beginTime = endTime;
        
        currentFile = new File(Media_Path+tableName+".csv");
       
        if (true) {

           FileWriter fw=null;
            // now write the file with good values
            try {
                debug("beginning to convert the RAM table to a StringBuffer...");
                fw = new FileWriter(new FileDescriptor());
                BufferedWriter writer = new BufferedWriter(fw);
                try {
                    
                    //from here on, new values go to the RAM buffer
                    waitForWritingMedia();
                    //then open
                    fw = new FileWriter(currentFile);
                    writer = new BufferedWriter(fw);
                    
                  if (optimizedLogFormat) {   

                    // This format starts at row 0, so the header line, with "Date" in column 0, is
                    // written first.
                    for (int row = 0; row < FilledRowNb; row++) {   
                     if (plcValues[0][row] != null) {
                      int it = 0;
                      boolean lineWritten = false;
                      for (int j = 0; j < plcValues.length; j++) {
                        // Without timestamp the date column is skipped by starting at column 1.
                        if (!timestamp && j == 0) 
                            j = 1;
                        if (it + plcValues[j][row].length() < Datalogging.MaxLineSize) {
                          plcValues[j][row].getChars(0,
                              plcValues[j][row].length(), cLine, it);
                          it +=plcValues[j][row].length();
                          // Each value is followed by the ";" separator, including the last one of
                          // the line.
                          cLine[it++] = cDot;
                          lineWritten = true;
                        }
                        else {
                          writer.write(cLine, 0, it);
                          it = 0;
                          writer.write(plcValues[j][row] + dot);
                        }
                      }
                      if (lineWritten) writer.write(cLine,0,it);
                      writer.write("\n");
                     }
                    // With razMem the written rows are marked empty by a null date, while row 0
                    // keeps its header.
                    if (razMem && row !=0) plcValues[0][row]=null;
                    }
                  }
	              else
	              {
                      // The full format starts at row 1, below the header row.
                      for (int row = 1; row < FilledRowNb; row++) {
                          int it = 0;
                          if (plcValues[0][row] != null) {
                              for (int j = 0; j < plcValues.length; j++) {
                                  if (!timestamp && j == 0)
                                      j = 1;
                                  // Each value comes after its column name, e.g. header "T1" and
                                  // value "20" give "T1;20;". The date column has no name in
                                  // front.
                                  if (j != 0)
                                      writer.write(plcValues[j][0] + dot);
                                  writer.write(plcValues[j][row] + dot);
                              }
                              writer.write("\n");

                          }
                          if (razMem)
                              plcValues[0][row] = null;

                      }
	              }
                   //Now, make the buffer's values appear to the top of the table,
                   //if we are using a RAMbuffer
                   if (razMem)
                    copyRamBuffer();
                   
                   debug("conversion of the RAM table to a StringBuffer one completed...");
                  

                    //closing
                    writer.write("");//for getting exception immediately
                    writer.flush();
                    writer.close();
                    debug("line closed");

                    // Space is checked after the file is closed so its new size counts;
                    // OOMException goes to the handler below.
                    checkSpace();
                    debug("line checkspace ok");
                    writer = null;
                    // A successful write clears only the media errors 13 and 15.
                    if (status==ErrorListener.MEDIA_FULL || status==ErrorListener.ERROR_FILE_SYSTEM) setTableStatus(ErrorListener.NO_ERROR, "");
                }
                catch (OOMException e) {
                   
                   int fileIndex = mMaxFiles;
                   info("WRITETOMEDIA : not enough space, deleting some logs...");
                   // Deletes history files from the highest index down, stopping at the first
                   // deletion after which the space check passes.
                   while ( fileIndex >= 0) {
                       File remove = new File(Media_Path+tableName+".cs"+fileIndex);
                       if (remove.exists() && remove.isFile()) {
                           info("File "+remove.getName()+" deleted");
                           Jni.getInstance().removeFileDir(remove);  
                           try {
                               checkSpace();
                               fileIndex = -1;
                           }
                           catch(Exception e2) {}   
                       }
                       fileIndex--;
                   }
                    
                    try {
                        checkSpace();
                    }
                    catch (OOMException e2) {
                       // If removing history was not enough, the file just written is removed and
                       // status 13 reported.
                       Jni.getInstance().removeFileDir(currentFile);
                       
                       setTableStatus(ErrorListener.MEDIA_FULL, "MEDIA FULL"+e2);
                    }
                } catch (IOException e) {
                    setTableStatus(ErrorListener.ERROR_FILE_SYSTEM,
                                   "ERROR FILE SYSTEM"+e);
                    try
                    {
                       if (writer != null) { writer.flush(); writer.close();} 
                    }
                    catch(Exception e2)
                    {
                        // nothing to do
                    }
                    writer = null;
                }
                fw = null;
                writer = null;


            }
            
            catch (Exception e) {
                setTableStatus(ErrorListener.ERROR_FILE_SYSTEM,"ERROR FILE SYSTEM"+e);
                info(" EXCEPTION"+ e);
                try { if (fw != null) fw.close(); } catch (IOException e2) {}
            }
            fw = null;
            currentFileCsCurrent = null;
            currentFileMax = null;
        }
      }
    else {
        cat.warn("Table::writeToMedia() empty ram table, no file written");
    }
  }
  catch (Exception e) {
      setTableStatus(ErrorListener.ERROR_FILE_SYSTEM,"ERROR FILE SYSTEM"+e);
      info(" EXCEPTION"+ e);
  }
  info("TABLE: WRITETOMEDIA, NAME = "+ tableName +"FINISHED...");
  // writeToFtp compares this time with its own start to decide whether to send again.
  EndMediaWriteTime=System.currentTimeMillis();
  setSatusAction(varBKPStatus, plcObjectBKPStatus,ErrorListener.END_ACTION);

}
}


/**
 * method to write files on a ftp server
 * we put at most mMaxFiles files of the table
 */
protected void writeToFtp() {
   // the table must be enabled
if (!stop && TableEnabled ) {
  FtpBean ftpClient = null;
  String ftpUrl = this.ftpURL;
  String ftpUser = this.ftpLogin;
  String ftpPass = this.ftpPassword;
  String ftpDirectory = "";

  File listOfFiles[] = null;
  boolean ftpEnable = false;
  long BeginFTPTime = 0;
  do
  {
  BeginFTPTime = System.currentTimeMillis();
  info("writeToFtp() entering ftp transfer for table : " + tableName);
  info("writeToFtp() beginFTPtime:" + BeginFTPTime + " endFTPtime:" + EndMediaWriteTime);

  ftpEnable = false;
  try {
    ftpClient = new FtpBean();
    File currentFileDir = new File(Media_Path);
    setSatusAction(varFTPStatus, plcObjectFTPStatus,ErrorListener.BEGIN_ACTION);

    if (currentFileDir.exists() && currentFileDir.isFile()) {
        cat.error("Can't write to directory path, " + Media_Path +
                     " is a file");
        setTableStatus(ErrorListener.URL_NOT_ACCESSIBLE, "URL_NOT_ACCESSIBLE " + Media_Path);
        return;
    }

    else {
      if (!currentFileDir.exists() && currentFileDir.isDirectory())
        Jni.getInstance().createDir(currentFileDir);
      if (currentFileDir.exists() && currentFileDir.isDirectory()) {
        String listFilesString[] = currentFileDir.list();
        listOfFiles = new File[mMaxFiles];
        int fileCount = 0;
        for (int i = 0; i < listFilesString.length && fileCount < listOfFiles.length;
             i++) {

          // The prefix tableName + ".cs" also matches tablename.csv, so the current file is sent
          // with the history; at most mMaxFiles files are taken, in the order File.list returns
          // them.
          if (listFilesString[i].startsWith(tableName + ".cs") ) {
            listOfFiles[fileCount++] = new File(Media_Path +
                listFilesString[i]);
          }
        }
        listFilesString = null;

        ftpClient.setSocketTimeout(Datalogging.FTP_TIMEOUT);
        ftpClient.ftpConnect(ftpUrl, ftpUser, ftpPass);

        for (int i = 0; i < listOfFiles.length; i++) {
          if (listOfFiles[i] != null && listOfFiles[i].exists() &&
              listOfFiles[i].isFile()) {
            // Each file is sent under its own name to the server's current directory.
            ftpClient.putBinaryFile(listOfFiles[i].getAbsolutePath(),
                                    listOfFiles[i].getName());
          }
        }
        listOfFiles = null;
        // A successful transfer clears only the FTP errors 11 and 12.
        if (status==ErrorListener.COMERROR ||
            status==ErrorListener.URL_NOT_ACCESSIBLE)
          setTableStatus(ErrorListener.NO_ERROR,"");
        
      }
    }
    ftpEnable = true;
  }
  catch (SocketException e) {
    setTableStatus(ErrorListener.COMERROR,"COMERROR"+e);
  }
  catch (IOException e) {
    setTableStatus(ErrorListener.URL_NOT_ACCESSIBLE,"URL_NOT_ACCESSIBLE"+e);
  }
  catch (FtpException fe) {
     setTableStatus(ErrorListener.COMERROR,"COMERROR"+fe);
  }
  catch (Exception e) {
        setTableStatus(ErrorListener.ERROR_FILE_SYSTEM,"ERROR "+e);
  }
  finally {
     try { if (ftpClient != null) ftpClient.close(); }
     catch (Exception _e) {}
  }

  }
  while (EndMediaWriteTime > BeginFTPTime);
  EndMediaWriteTime = 0;
  info("writeToFtp() end of ftp transfer for table : " + tableName);
  // FTP status 2 is set only when the last pass ended without an exception.
  if (ftpEnable) setSatusAction(varFTPStatus, plcObjectFTPStatus,ErrorListener.END_ACTION);

}
}

public String[] getVariablesNames()
{
   if (plcValues.length < 1 )
       return new String[0];
   else
   {
     String[] names = new String[plcValues.length-1];
     if ( plcValues != null) {
      for (int i = 1; i< plcValues.length;i++)
       {    names[i-1] = plcValues[i][0];  }      
     }
     return names;
   }
}
  

// eraseMem Function.
 synchronized public void EraseMem () {
     // Only the cursors are reset; old cells stay in memory, but writeToMedia writes only rows
     // below FilledRowNb.
     currentRow = 1;
     FilledRowNb = 1;
 }
 
 /**
  * void purgeTable()
  * method to remove all the files for the same table 
  * 
  */
  public void purgeTable() {
     if (!stop && TableEnabled ) {
      debug("purgeTable() entering purge for table : " + tableName);
      setSatusAction(varPRGStatus, plcObjectPRGStatus,ErrorListener.BEGIN_ACTION);

      File currentFileDir = new File(Media_Path);
      if (currentFileDir.exists() && currentFileDir.isDirectory()) {
        String listFilesString[] = currentFileDir.list();
        File listOfFiles[] = new File[listFilesString.length];
        for (int i = 0; i < listFilesString.length; i++) {
          listOfFiles[i] = new File(Media_Path +
                                    listFilesString[i]);

        }
        for (int i = 0; i < listOfFiles.length; i++) {
          // Removes every file whose name starts with the table name and a dot, the .csv and all
          // .cs{n} files alike.
          if (listOfFiles[i].getName().startsWith(tableName + "."))
          
           Jni.getInstance().removeFileDir(listOfFiles[i]);
         

        }
        listFilesString = null;
        listOfFiles = null;

      }
      currentFileDir = null;
      info("purgeTable() end of purge for table : " + tableName);
      setSatusAction(varPRGStatus, plcObjectPRGStatus,ErrorListener.END_ACTION);
    }
  }
 
/**
 * static void setSatusAction(String status ,IService serviceAccess, int intStatus)
 * set the value of a variable at a certain integer status value while logging files or whatever
 * @param String status variable name
 * @param IServive serviceAcess the service which can access the variable
 * @param int intstatus the integer value to set
 * 
 * */
   public static void setSatusAction(String status, IService serviceAccess,
                                     int intStatus) {

       // Does nothing when the variable name is empty or its service was not found.
       if (status != null && status.length() > 0 && serviceAccess != null) {
           cat.debug("tableStatus : "+ status + ", "+intStatus);
           serviceAccess.setStringValue(status, Integer.toString(intStatus));
       }
    } 
  
   /**
    * purgeHomeDirectory(String fileName) 
    * this method removes the log files (.csv and .cs{n}) in the given directory and its sub directories
    * @param a String name  
    * 
    * */   
  public static void purgeHomeDirectory(String startDir) {
    // startDir must end with "/", since child paths are built by concatenation; subdirectories are
    // purged recursively. A name matches when it contains ".csv" or one of ".cs0" up to
    // ".cs{MaxCsvFiles-1}" anywhere.
    File dir = new File(startDir);

    String[] children = dir.list();
    File[] listfiles = new File[children.length];

    for (int i = 0; i < children.length; i++) {
      listfiles[i] = new File(startDir + children[i]);
    }

    for (int i = 0; i < listfiles.length; i++) {
      if (listfiles[i].isDirectory()) {
        purgeHomeDirectory(startDir + listfiles[i].getName() + "/");
      }
      if (listfiles[i].getName().indexOf(".csv") >
          -1) //if it is a current file
        Jni.getInstance().removeFileDir(listfiles[i]);
      else {
        for (int j = 0; j <Datalogging.MaxCsvFiles; j++)

          if (listfiles[i].getName().indexOf(".cs" + j) > -1) {
            Jni.getInstance().removeFileDir(listfiles[i]);

            // Not necessary to continue further the loop from here.
            j = Datalogging.MaxCsvFiles;

          }

      }
    }
  }
 
 /**
  * void erase() 
  * This method removes the files concerning this Table
  *
  */
 
  synchronized public void erase() {
   // Unlike purgeTable, this runs whatever stop and TableEnabled are, uses File.delete and sets no
   // status variable.
   String listFilesString[];
   info("erase() entering erase for table : " + tableName);
   File currentFileDir=new File(Media_Path);
   

     
    listFilesString = currentFileDir.list();
    File listOfFiles[];
    if (listFilesString != null && listFilesString.length > 0) {

      listOfFiles = new File[listFilesString.length];
      for (int i = 0; i < listFilesString.length; i++) {
        listOfFiles[i] = new File(Media_Path +
                                    listFilesString[i]);
      }

      for (int i = 0; i < listOfFiles.length; i++) {
        if (listOfFiles[i].getName().startsWith(tableName + "."))     
            listOfFiles[i].delete();
      }

      listFilesString = null;
      listOfFiles = null;
    }

    info("erase() end of erase for table : " + tableName);
  }
  
 
   // counters of pending ram and flash jobs
   static int count=0;
   static int  countF=0;
   
  /**
   * void createAWriteToRamJob(String values[])
   * this method creates a job on the ram job list to write values to the table
   * @param String values[] the values to put in the RAM 
   * 
   * */   
   public void createAWriteToRamJob(String []values ){
       // Checked when queuing; writeToRam checks stop and TableEnabled again when the job runs,
       // since either may change in between.
       if (!stop && TableEnabled ) { 
           final String value[]=values;
           // count and countF are static, so they count pending jobs of all tables together.
           count++;
           Datalogging.jobListRAM.addJob(
           new Job() {
               public void doJob()
               {
                     writeToRam(value);
                     count--;
                     if (count>10) 
                       debug("Pending ram jobs : "+count);
                     return;
               }
           });
           
       }
   }
   
   /**
    * void createAWriteToFtpJob()
    * this method creates a job on the ftp job list to send the files of the table
    * 
    * */   
      public void createAWriteToFtpJob(){ 
          if (!stop && TableEnabled ) {
           Datalogging.jobListFtp.addJob(
              new Job() {
                  public void doJob()
                  {
                        writeToFtp();                        
                  }
             });
          }
      }
   
   /**
    * void createAWriteToMediaJob()
    * this method creates a job on the ram and media job list to write the table to the media
    * 
    * */   
      public void createAWriteToMediaJob(){ 
          if (!stop && TableEnabled ) {
              
              if (cat.isDebugEnabled())
                  cat.debug("createAWriteToMediaJob !!!!!!: "+tableName);
         countF++;
         Datalogging.jobListRAMAndMedia.addJob(
            new Job() {
                public void doJob()
                { 
                      self.writeToMedia();
                              
                      countF--;
                      debug("Pending flash jobs : "+countF);
                      return;
                      
                }
           });
          }
      }
      
   /**
    * void createAPurgeJob()
    * this method creates a job on the ram and media job list to purge the files of the table
    * 
    * */   
       public void createAPurgeJob(){
       // Only stop is checked here; purgeTable itself skips the purge if the table is disabled
       // when the job runs.
       if (!stop) {   Datalogging.jobListRAMAndMedia.addJob(
              new Job() {
                  public void doJob()
                   {   
                      purgeTable();
                      return;
                   }
              });
       }
      }   
   
   /**
    * void setErrorListener(ErrorListener)
    * put the error listener to the table  
    * 
    * */   
       public void setErrorListener(ErrorListener el){
           this.errorListener = el;
       }
   
   /**
    * void setTableStatus(int status,String text)
    * set the value of the status accessible by the data logging interface
    * @param int the status according to the error
    * 
    * */   
       public void setTableStatus(int status,String text){
           //Declares a status in write a variable according to status parameter.
           try {
               // Status values only go up: a new code is recorded only when it is higher than the
               // current one, and 0 is the only way back down. Example: with 13 (media full)
               // pending, a later 8 (buffer full) is not reported, while 15 is.
               if (status > this.status || status== 0) {
                   if (tableStatus != null && tableStatus.length()>0) {
                       IService tablePlc = TFProcess.getProcess().getFinder().
                           getObject(Topic.serviceTopicOfControl(tableStatus));
                       String tableStatusVariable = Topic.controlNameOfControl(
                           tableStatus);
                       
                       if (tablePlc != null && tableStatusVariable != null) {
                           debug("setTableStatus : "+ tableName + ", "+status);
                           tablePlc.setStringValue(tableStatusVariable,
                           Integer.toString(status));
                       }                
                   }
                   // If the status variable lookup throws, this.status keeps its old value and
                   // code 10 is reported instead.
                   this.status = status;
                   errorListener.errorOccured(this.status,text, TableHandle);
               }
           }
           catch (Exception e) {
               errorListener.errorOccured(ErrorListener.VAR_NOT_ACCESSIBLE,"VAR NOT ACCESSIBLE"+e, TableHandle);
           }
                    
       }  
       
    /**
     * thrown by checkSpace() when the files in the media path use more than the allowed space
     * 
     * */   
       static class OOMException extends Exception
       {
           private final Table owner;
           
           public OOMException(Table owner)
           {
               this.owner=owner;
           }
       };
           
    /**
     * checkSpace()
     * method used to check space on the given flash path
     * 
     * */   
      public void checkSpace () throws OOMException {
            info("checkSpace() checking space...");
          long totalSpace = Media_Space;
          
          File dirRoot = new File(Media_Path);
          // A missing Media_Path never throws.
          if (dirRoot.exists() && dirRoot.isDirectory()) {
              String listFilesString[] = dirRoot.list();
              
              int i = 0;
              // Subtracts the size of every entry in Media_Path, whatever table it belongs to,
              // from Media_Space and stops once the total is negative. Example: Media_Space 1000
              // with files of 600 and 500 bytes leaves -100 and throws.
              while ((i < listFilesString.length) && (totalSpace >=0L) ) {
               File currentFileCsCurrent = new File(Media_Path + listFilesString[i]); 
                   totalSpace = totalSpace - currentFileCsCurrent.length();
                   i++;
              }
              listFilesString = null;
              info("checkSpace() end of checking space, "+totalSpace+" bytes left...");
              if (totalSpace < 0L) {
                throw new OOMException(this);
              }
            }
      }

  public void debug (String msg) {
    if (cat.isDebugEnabled()) {
      cat.debug("Table::" + msg );
    }
  }    

  public void info(String msg) {
    if (cat.isInfoEnabled()) cat.info("Table::" + msg);       
  }
      
  public void StopTable() {
    // This class never sets stop back to false, so a stopped table ignores later RAM writes, media
    // writes, uploads and purges; EraseMem and erase still run.
    stop = true;
  }
  

   
}
