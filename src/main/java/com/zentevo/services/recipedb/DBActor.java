package com.zentevo.services.recipedb;

import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.Topic;
import com.zentevo.orb.space.ValueListenerSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;

/**
 * An actor of the recipe database: runs its task (performSpecificTask) each time its trigger fires.
 * The trigger is the PLC variable triggerVariable ("SERVICE.VARIABLE"), checked
 * every numberOfMsecBetweenChecks ms on the actor's own timer or on a timer shared by several
 * actors. With triggerOnModeEnabledFlag it fires when the variable changes to a non-zero value,
 * without it on every change; the change is counted from the value it has when the actor starts. Before the task
 * the statement's parameters are set, in the order of fieldNamesInRS, to the values of the PLC
 * variables the TableMap gives for those fields.
 */
public abstract class DBActor
{
    protected final Category cat = Category.getInstance(getClass().getName());

    protected PreparedStatement myStmt;
    protected String myName;
    protected int nbRequestsPerformed;
    /** 0, or the code of the last error raised */
    protected int myActorState;
    protected ErrorListener myErrorListener;

    private final String[] fieldNamesInRS;
    private final ConnectionGuard myConnectionGuard;
    private final boolean triggerOnModeEnabledFlag;
    private final String triggerVariable;
    private final int numberOfMsecBetweenChecks;
    private final Timer actorTimer;
    private final TableMap mapManager;
    private String watchDoggedStatusVariable;
    private boolean ownTimer;

    private final Map values = new ConcurrentHashMap();
    private final List subscribers = new ArrayList();
    private TimerTask checkTask;
    private String lastTrigger;

    /**
     * An actor on its own timer, that sets watchDoggedStatusVariable when it is done.
     * fieldNamesOutRS (null for an updater) names the result fields of an actor that reads.
     */
    protected DBActor(Connection myDBConnection, int actorId, String actorName,
                      PreparedStatement myStmt, String[] fieldNamesInRS, String[] fieldNamesOutRS,
                      ConnectionGuard myConnectionGuard, boolean triggerOnModeEnabledFlag,
                      String triggerVariable, String watchDoggedStatusVariable,
                      int numberOfMsecBetweenChecks, TableMap mapManager)
    {
        this(myDBConnection, actorId, actorName, myStmt, fieldNamesInRS, fieldNamesOutRS,
             myConnectionGuard, triggerOnModeEnabledFlag, triggerVariable,
             numberOfMsecBetweenChecks, new Timer(actorName, true), mapManager);
        this.watchDoggedStatusVariable = watchDoggedStatusVariable;
        ownTimer = true;
    }

    /**
     * An actor checked on the shared actorTimer, without status variable.
     */
    protected DBActor(Connection myDBConnection, int actorId, String actorName,
                      PreparedStatement myStmt, String[] fieldNamesInRS, String[] fieldNamesOutRS,
                      ConnectionGuard myConnectionGuard, boolean triggerOnModeEnabledFlag,
                      String triggerVariable, int numberOfMsecBetweenChecks,
                      Timer actorTimer, TableMap mapManager)
    {
        this.myName = actorName;
        this.myStmt = myStmt;
        this.fieldNamesInRS = fieldNamesInRS;
        this.myConnectionGuard = myConnectionGuard;
        this.triggerOnModeEnabledFlag = triggerOnModeEnabledFlag;
        this.triggerVariable = triggerVariable;
        this.numberOfMsecBetweenChecks = numberOfMsecBetweenChecks;
        this.actorTimer = actorTimer;
        this.mapManager = mapManager;
    }

    public void setErrorListener(ErrorListener listener)
    {
        myErrorListener = listener;
    }

    /**
     * Subscribes to the trigger and the mapped variables, and starts checking the trigger.
     */
    public void start() throws Exception
    {
        ValueListenerSupport listener = new ValueListenerSupport() {
            public void initValueChange(IData newValue, String name)
            {
                values.put(name, newValue);
            }

            public void valueChange(IData newValue, String name)
            {
                values.put(name, newValue);
            }
        };
        subscribers.add(TFProcess.getProcess().getChannel().subscribe(triggerVariable, listener));
        for (int i = 0; i < fieldNamesInRS.length; i++) {
            subscribers.add(TFProcess.getProcess().getChannel().subscribe(mapManager.getVariable(fieldNamesInRS[i]), listener));
        }
        IData trigger = (IData) values.get(triggerVariable);
        lastTrigger = trigger == null ? null : trigger.getString();
        checkTask = new TimerTask() {
            public void run()
            {
                check();
            }
        };
        actorTimer.schedule(checkTask, numberOfMsecBetweenChecks, numberOfMsecBetweenChecks);
    }

    public void stop()
    {
        if (checkTask != null) {
            checkTask.cancel();
        }
        if (ownTimer) {
            actorTimer.cancel();
        }
        for (int i = 0; i < subscribers.size(); i++) {
            TFProcess.getProcess().getChannel().unSubscribe((ISubscriber) subscribers.get(i));
        }
    }

    private void check()
    {
        IData trigger = (IData) values.get(triggerVariable);
        String value = trigger == null ? null : trigger.getString();
        if (value == null || value.equals(lastTrigger)) {
            return;
        }
        boolean fires = !triggerOnModeEnabledFlag || trigger.getDouble() != 0;
        lastTrigger = value;
        if (!fires) {
            return;
        }
        try {
            for (int i = 0; i < fieldNamesInRS.length; i++) {
                IData field = (IData) values.get(mapManager.getVariable(fieldNamesInRS[i]));
                myStmt.setString(i + 1, field == null ? null : field.getString());
            }
        } catch (SQLException e) {
            raiseError("could not set the statement's parameters: " + e.getMessage(), 22);
            wakeUpTheGuard();
            return;
        }
        performSpecificTask();
    }

    /**
     * Runs the actor's task once its trigger fired and the parameters are set.
     */
    protected abstract void performSpecificTask();

    protected void raiseError(String message, int code)
    {
        myActorState = code;
        myErrorListener.errorOccured(code, myName + ": " + message);
    }

    protected void wakeUpTheGuard()
    {
        myConnectionGuard.wakeUp();
    }

    /**
     * Writes the watchdogged status variable, through the service that owns it; nothing when the
     * actor has none.
     */
    protected void setStatusVariable(int status)
    {
        if (watchDoggedStatusVariable != null) {
            TFProcess.getProcess().getFinder().getObject(Topic.serviceTopicOfControl(watchDoggedStatusVariable))
                    .setStringValue(Topic.controlNameOfControl(watchDoggedStatusVariable), String.valueOf(status));
        }
    }
}
