/*
 * Runs the RecipeDB service in a TFProcess against a simulated PLC file and an H2 file database in
 * a temporary folder. Each test writes a runtime.xml with two services. The PLC service polls MW30
 * to MW34 every 50 ms. The RDB service's SAVE update runs a MERGE with ID, QUANTITY and
 * TEMPERATURE taken from MW30 to MW32, triggered by MW33 and optionally reporting through the
 * status variable MW34. Tests write PLC values, give MW33 a new value to fire the update, then
 * poll the table through their own connection, the service's error code and its statistic lines.
 */
package com.zentevo.services.recipedb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.schneiderautomation.util.control.PlcMemory;
import com.zentevo.framework.TFProcess;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeDBTest
{
    static final String TABLE = "CREATE TABLE RECIPE(ID INT PRIMARY KEY, QUANTITY INT, TEMPERATURE INT)";
    /**
     * The STATUS fragment is spliced into the SAVE update. After a good save the status is
     * expected back at 0; after a failed save it should stay 1.
     */
    static final String STATUS = "<data name='STATUS'>PLC1.MW34</data>";

    @TempDir
    Path dir;
    String url;
    Connection db;
    TFProcess process;
    /**
     * The SQL is an instance field so a test can alter it before start. MERGE with KEY (ID) turns
     * a second save with the same ID into an update of that row.
     */
    String sql = "MERGE INTO RECIPE (ID, QUANTITY, TEMPERATURE) KEY (ID) VALUES (?, ?, ?)";

    @BeforeEach
    void plcAndDatabase() throws Exception
    {
        Path plc = dir.resolve("plc.txt");
        // MW30 is fixed at 1, so every save writes the row with ID 1. An unset MW32 gives a
        // temperature of 0, as in "1,5,0;".
        Files.writeString(plc, "SIGNATURE=S1\nMW30=1\nMW31=0\nMW32=0\nMW33=0\nMW34=0\n");
        System.setProperty("plc.file", plc.toString());
        // The service is configured with this same URL, so it and the test's connection work on
        // one database.
        url = "jdbc:h2:" + dir.resolve("recipes");
        db = DriverManager.getConnection(url, "sa", "");
        db.createStatement().execute(TABLE);
    }

    @AfterEach
    void stop() throws Exception
    {
        // The process is stopped before the test's connection is closed.
        process.stop();
        db.close();
    }

    private RecipeDB start(String status) throws Exception
    {
        Path config = dir.resolve("runtime.xml");
        // The file is rewritten on each start, so a second start in one test picks up the current
        // sql and status.
        Files.writeString(config, "<runtime><service name='PLC1' class='com.zentevo.services.plc.Plc'>"
                + "<data name='SIGNATURE'>S1</data><data name='POLL_PERIOD'>50</data><data name='VARIABLES'>"
                + "<data name='MW30'/><data name='MW31'/><data name='MW32'/><data name='MW33'/><data name='MW34'/>"
                + "</data></service><service name='RDB' class='com.zentevo.services.recipedb.RecipeDB'>"
                + "<data name='URL'>" + url + "</data><data name='USER'>sa</data><data name='CHECK_PERIOD'>50</data>"
                + "<data name='UPDATES'><data name='SAVE'>"
                + "<data name='SQL'>" + sql + "</data>"
                + "<data name='FIELDS'><data name='ID'>PLC1.MW30</data><data name='QUANTITY'>PLC1.MW31</data>"
                + "<data name='TEMPERATURE'>PLC1.MW32</data></data><data name='TRIGGER'>PLC1.MW33</data>" + status
                + "</data></data></service></runtime>");
        process = TFProcess.start(config.toFile());
        return (RecipeDB) process.getService("RDB");
    }

    /**
     * Names and values come in pairs, written one file rewrite at a time in order. Tests pass the
     * trigger last, so the fields already hold their values when a poll sees the new trigger.
     */
    private static void set(String... namesAndValues) throws Exception
    {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            PlcMemory.write(namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    private String rows() throws Exception
    {
        StringBuilder rows = new StringBuilder();
        try (ResultSet rs = db.createStatement().executeQuery("SELECT * FROM RECIPE ORDER BY ID")) {
            while (rs.next()) {
                // One row becomes "ID,QUANTITY,TEMPERATURE;", for example "1,5,60;".
                rows.append(rs.getInt(1)).append(',').append(rs.getInt(2)).append(',').append(rs.getInt(3)).append(';');
            }
        }
        return rows.toString();
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        // The condition is checked every 50 ms, and the test fails once 10 s have passed without
        // it holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    @Test
    void triggerWritesTheCurrentPlcValues() throws Exception
    {
        start("");
        set("MW31", "5", "MW32", "60", "MW33", "1");
        await(() -> rows().equals("1,5,60;"));
        set("MW31", "7", "MW32", "70", "MW33", "2");
        await(() -> rows().equals("1,7,70;"));
    }

    @Test
    void statusVariableIsResetAndUpdateReported() throws Exception
    {
        RecipeDB service = start(STATUS);
        set("MW34", "1", "MW31", "5", "MW33", "1");
        await(() -> "0".equals(PlcMemory.read().get("MW34")));
        assertEquals("1,5,0;", rows());
        assertTrue(service.getStatistic(1).endsWith("SAVE: Database update done"));
    }

    @Test
    void missingTableRaisesErrorUntilAnUpdateSucceeds() throws Exception
    {
        RecipeDB service = start(STATUS);
        db.createStatement().execute("DROP TABLE RECIPE");
        set("MW34", "1", "MW31", "5", "MW33", "1");
        // Error 22 is the code the service sets when a save fails; here the table is gone.
        await(() -> service.getError() == 22);
        assertTrue(service.getStatistic(2).contains("[RD-DBU-01]"));
        assertEquals("1", PlcMemory.read().get("MW34"));

        db.createStatement().execute(TABLE);
        set("MW33", "2");
        await(() -> service.getError() == 0);
        assertEquals("1,5,0;", rows());
    }

    @Test
    void guardReconnectsAfterTheConnectionIsLostAndTheErrorClears() throws Exception
    {
        RecipeDB service = start(STATUS);
        // Every session except the test's own is aborted, which cuts off the service's connection.
        db.createStatement().execute("SELECT ABORT_SESSION(SESSION_ID) FROM INFORMATION_SCHEMA.SESSIONS"
                + " WHERE SESSION_ID <> SESSION_ID()");
        set("MW31", "5", "MW33", "1");
        await(() -> service.getError() == 22);
        int[] trigger = {1};
        // New trigger values keep being written until a save lands, because the first tries may
        // fail while the service has no connection.
        await(() -> {
            set("MW33", String.valueOf(++trigger[0]));
            return rows().equals("1,5,0;");
        });
        await(() -> service.getError() == 0);
    }

    @Test
    void parametersThatCannotBeSetRaiseTheErrorAndStartErrorsAreLogged() throws Exception
    {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getRootLogger().addAppender(appender);
        // With a literal 0 in the SQL, the statement has two placeholders against three fields.
        sql = sql.replace("?, ?, ?", "?, ?, 0");
        // PLC9 names no configured service, so the TRIGGER cannot be resolved at start.
        RecipeDB service = start("<data name='TRIGGER'>PLC9.MW33</data>");
        // The appender only captures what is logged during start.
        Logger.getRootLogger().removeAppender(appender);
        assertTrue(log.toString().contains("RDB: SAVE: no service for PLC9.MW33"), log.toString());
        assertEquals(22, service.getError());
        // The first process is stopped here, because the restart replaces the process field that
        // @AfterEach stops.
        process.stop();

        RecipeDB restarted = start(STATUS);
        set("MW33", "1");
        await(() -> restarted.getError() == 22);
        // The altered sql is still in force on the restart, so the triggered save fails while
        // setting its parameters.
        assertTrue(restarted.getStatistic(2).contains("could not set the statement's parameters"));
    }
}
