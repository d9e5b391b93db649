package com.zentevo.services.recipedb;

import com.zentevo.data.IMultiData;
import com.zentevo.template.AbstractService;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.apache.log4j.Category;

/**
 * The recipe-database service: writes PLC values into the tables of a database when the PLC asks
 * for it, with one DBUpdater per configured update. Its configuration:
 * <ul>
 * <li>URL, USER, PASSWORD: the JDBC connection (user and password empty when absent);</li>
 * <li>CHECK_PERIOD: ms between two checks of a trigger (500 when absent);</li>
 * <li>UPDATES: one group per update, named after it, holding SQL (the statement, one ? per field),
 * FIELDS (the table's fields in the order of the statement's ?, each holding the PLC variable
 * "SERVICE.VARIABLE" that gives its value), TRIGGER (the PLC variable that fires the update when it
 * changes to a non-zero value; with TRIGGER_ON_ENABLED false, on every change) and STATUS (optional:
 * the watchdogged status variable, set to 0 after each successful update). An update with STATUS is
 * checked on its own timer, the others on a timer the service shares among them.</li>
 * </ul>
 * A failed update sets the service's error (22); it is 0 again once every update succeeded since.
 * Statistic 1 is the last update done, statistic 2 the message of the last error.
 */
public class RecipeDB extends AbstractService implements ErrorListener
{
    final static private Category cat = Category.getInstance(RecipeDB.class.getName());

    private ConnectionGuard guard;
    private Timer actorTimer;
    private final List actors = new ArrayList();
    private int checkPeriod = 500;

    public void init()
    {
        if (getObject("CHECK_PERIOD") != null) {
            checkPeriod = Integer.parseInt((String) getObject("CHECK_PERIOD"));
        }
        actorTimer = new Timer(getName(), true);
    }

    public void start()
    {
        try {
            guard = new ConnectionGuard((String) getObject("URL"), orEmpty(getObject("USER")),
                    orEmpty(getObject("PASSWORD")), this::createUpdaters);
        } catch (SQLException e) {
            errorOccured(22, "Could not connect to the database: " + e.getMessage());
            return;
        }
        createUpdaters();
        guard.start();
    }

    private static String orEmpty(Object value)
    {
        return value == null ? "" : (String) value;
    }

    /**
     * Creates and starts one DBUpdater per configured update, on the guard's connection; the
     * updaters there were are stopped first, and each new one keeps its predecessor's error state.
     */
    synchronized void createUpdaters()
    {
        List previous = new ArrayList(actors);
        stopUpdaters();
        Iterator updates = ((IMultiData) getData("UPDATES")).getMap().entrySet().iterator();
        for (int id = 0; updates.hasNext(); id++) {
            Map.Entry entry = (Map.Entry) updates.next();
            String name = (String) entry.getKey();
            IMultiData update = (IMultiData) entry.getValue();
            Map fields = ((IMultiData) update.getData("FIELDS")).getMap();
            String[] fieldNames = (String[]) fields.keySet().toArray(new String[0]);
            String trigger = (String) update.getData("TRIGGER");
            String status = (String) update.getData("STATUS");
            boolean onEnabled = !"false".equals(update.getData("TRIGGER_ON_ENABLED"));
            try {
                PreparedStatement stmt = guard.getConnection().prepareStatement((String) update.getData("SQL"));
                DBUpdater updater = status != null
                        ? new DBUpdater(guard.getConnection(), id, name, stmt, fieldNames, guard, onEnabled,
                                trigger, status, checkPeriod, new TableMap(fields))
                        : new DBUpdater(guard.getConnection(), id, name, stmt, fieldNames, guard, onEnabled,
                                trigger, checkPeriod, actorTimer, new TableMap(fields));
                updater.setErrorListener(this);
                for (int i = 0; i < previous.size(); i++) {
                    if (((DBActor) previous.get(i)).myName.equals(name)) {
                        updater.myActorState = ((DBActor) previous.get(i)).myActorState;
                    }
                }
                updater.start();
                actors.add(updater);
            } catch (Exception e) {
                errorOccured(22, name + ": " + e.getMessage());
            }
        }
    }

    private void stopUpdaters()
    {
        for (int i = 0; i < actors.size(); i++) {
            ((DBActor) actors.get(i)).stop();
        }
        actors.clear();
    }

    public synchronized void stop()
    {
        stopUpdaters();
        actorTimer.cancel();
        if (guard != null) {
            guard.close();
        }
    }

    public void errorOccured(int error, String comment)
    {
        cat.error(getName() + ": " + comment);
        addStatistic(2, "Last error", comment);
        setError(error);
    }

    public synchronized void resetError(DBActor actor)
    {
        for (int i = 0; i < actors.size(); i++) {
            if (((DBActor) actors.get(i)).myActorState != 0) {
                return;
            }
        }
        setError(0);
    }

    public void lastDBUpdateDone(Date date, String actorName, String comment)
    {
        addStatistic(1, "Last update", date + " " + actorName + ": " + comment);
    }
}
