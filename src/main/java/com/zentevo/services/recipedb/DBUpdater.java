/*
 * Runs one prepared update statement as a database actor and reports the outcome. The constructors
 * pass their settings on to DBActor unchanged and fill its sixth argument with null.
 * performSpecificTask runs the statement and, on success, bumps the request counter and clears any
 * earlier error. It then records the update time with the error listener and resets the status
 * variable. On failure it logs the error and wakes the connection guard.
 */
package com.zentevo.services.recipedb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Timer;

public class DBUpdater extends DBActor 
{
    /**
     * Variant that takes the name of a watchdogged status variable.
     */
    public DBUpdater(Connection myDBConnection, int actorId, String actorName,
                     PreparedStatement myStmt, String[] fieldNamesInRS,
                     ConnectionGuard myConnectionGuard, boolean triggerOnModeEnabledFlag,
                     String triggerVariable,
                     String watchDoggedStatusVariable,
                     int numberOfMsecBetweenChecks,
                     TableMap mapManager)
    {
        super(myDBConnection, actorId, actorName, myStmt, fieldNamesInRS,
              null, myConnectionGuard, triggerOnModeEnabledFlag,
              triggerVariable,
              watchDoggedStatusVariable, numberOfMsecBetweenChecks,
              mapManager);

    }

    /**
     * Variant that takes a Timer in place of a watchdogged status variable.
     */
    public DBUpdater(Connection myDBConnection, int actorId, String actorName,
                     PreparedStatement myStmt, String[] fieldNamesInRS,
                     ConnectionGuard myConnectionGuard, boolean triggerOnModeEnabledFlag,
                     String triggerVariable, int numberOfMsecBetweenChecks,
                     Timer actorTimer,
                     TableMap mapManager)
    {

        super(myDBConnection, actorId, actorName, myStmt, fieldNamesInRS,
              null, myConnectionGuard, triggerOnModeEnabledFlag, 
              triggerVariable, numberOfMsecBetweenChecks,
              actorTimer, mapManager);

    }


    protected  void performSpecificTask() 
    {
        if (cat.isInfoEnabled()) cat.info("DBUpdater::" + "run(): " + "Going to perform the Database update... " + System.currentTimeMillis());
        try {            
              
            // The affected-row count is discarded, so an update touching zero rows still counts as
            // a success.
            myStmt.executeUpdate();
            
            if (cat.isInfoEnabled()) cat.info("DBUpdater::" + "run(): " + "Database update done! " 
                    + System.currentTimeMillis());
            
            if (cat.isInfoEnabled()) cat.info("DBUpdater::" + "run(): Watchdog released");
        
            nbRequestsPerformed++;
    
            // A nonzero state marks an earlier failure, so resetError is called only on the first
            // success after an error, not on every run.
            if (myActorState != 0) {
                myActorState = 0;
                myErrorListener.resetError(this);
            }
        
            myErrorListener.lastDBUpdateDone(new Date(System.currentTimeMillis()), myName, "Database update done");
            
            // Resetting the status variable comes last, and a failure here is swallowed so it
            // cannot undo the success already reported.
            try {
                setStatusVariable(0);
             } catch (Exception f) 
             {   
                // a failure to reset the status variable is ignored
             }    
            
        } catch (SQLException e) {
            cat.error("DBUpdater::" + "run(): " + "SQLException occured during update process code="
                    + e.getErrorCode() + " SQL State:: " + e.getSQLState() + " message= " + e);
            // Only SQL failures raise the coded error, passing 22 along with it; other exceptions
            // are just logged.
            raiseError("[RD-DBU-01] Could not update table or execute action, stop and restart service (error code " + e.getErrorCode() + ") :" + e.getMessage(), 22);
            wakeUpTheGuard();
        } catch (Exception e) {
            cat.error("DBUpdater::" + "run(): " + " Exception : " + e.getMessage());
            // Both failure paths wake the guard, so the connection is checked whatever the cause.
            wakeUpTheGuard();
        }   
    }
}
