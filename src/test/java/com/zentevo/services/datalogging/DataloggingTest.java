/*
 * Runs the data-logging service inside a real process started from a generated runtime XML, with
 * three services in this order: PLC1 over a text file of variables, REC recording status writes,
 * and DL under test, plus any extra services in others. Tests change PLC variables with set and
 * drop, then poll with await until media files, Recorder writes, PLC values or service statistics
 * reach the expected state. Helpers such as backup and record keep running counters in step and
 * fired, so within one test their calls depend on each other.
 */
package com.zentevo.services.datalogging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.schneiderautomation.util.control.PlcMemory;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.template.AbstractService;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data-logging service as the runtime starts it: a PLC service over a simulated PLC file in a
 * temporary directory, a recorder service for status variables, and the service under test.
 */
public class DataloggingTest
{
    /**
     * Settings fragments for data(): a periodic table, a table triggered by PLC1.MW20, and a
     * global backup that is either periodic or triggered by changes of PLC1.MW21, the variable
     * backup() drives.
     */
    static final String PERIODIC = "TABLE_IS_PERIODIC=true TABLE_TIMER_INTERVAL=1 TABLE_TIMER_UNIT=0";
    static final String TRIGGERED = "TABLE_IS_TRIGGERED=true TABLE_TRIGGER=PLC1.MW20 TABLE_TRIGGER_TYPE=0";
    static final String PERIODIC_BACKUP = "ACTION_BACKUP_CRITERION=periodic ACTION_BACKUP_INTERVAL=1 ACTION_BACKUP_INTERVAL_UNIT=0";
    static final String TRIGGERED_BACKUP = "ACTION_BACKUP_CRITERION=triggered ACTION_BACKUP_TRIGGER=PLC1.MW21 ACTION_BACKUP_TRIGGER_TYPE=0";

    /**
     * JUnit gives each test a fresh directory; it holds the PLC file, the runtime XML and the
     * media directory.
     */
    @TempDir
    Path dir;
    Path media;
    TFProcess process;
    /**
     * Incremented on each backup() call, so MW21 takes a value it has not had before and a type-0
     * trigger always sees a change.
     */
    int step;
    /**
     * Running total of expected RAM trigger activations, compared with DL statistic 7 by record().
     * It must be reset when a new process starts a new service instance.
     */
    int fired;
    /** Services of the configuration after the data-logging service under test. */
    String others = "";

    /** A service whose variables are written only to a list, in order, as "NAME=VALUE". */
    public static class Recorder extends AbstractService implements IService
    {
        static final List<String> written = Collections.synchronizedList(new ArrayList<>());

        public void setStringValue(String variable, String value)
        {
            written.add(variable + "=" + value);
        }
    }

    /**
     * A check that may throw, so awaited conditions can read files directly.
     */
    interface Check
    {
        boolean ok() throws Exception;
    }

    @BeforeEach
    void plc() throws Exception
    {
        media = dir.resolve("media");
        Path plc = dir.resolve("plc.txt");
        // Every variable the tests use starts at 0. MW99 is never written, and the expected rows
        // show "none" for it.
        Files.writeString(plc, "SIGNATURE=S\nMW10=0\nMW11=0\nMW20=0\nMW21=0\nMW22=0\nMW23=0\nMW24=0\n");
        // drop reads the file back through this property.
        System.setProperty("plc.file", plc.toString());
        Recorder.written.clear();
    }

    /** Stops the process and waits until no thread runs the PLC service, a table or a data-logging service any more. */
    @AfterEach
    void stop() throws Exception
    {
        // Null when a test failed before start.
        if (process != null) {
            process.stop();
        }
        // Flattens every thread's stack frames and waits until no frame belongs to the PLC, Table
        // or Datalogging classes. This keeps threads of one test from writing into the next test's
        // directory or counters.
        await("stopped threads", () -> Thread.getAllStackTraces().values().stream().flatMap(Stream::of).noneMatch(
                f -> f.getClassName().equals("com.zentevo.services.plc.Plc") || f.getClassName().equals(Table.class.getName())
                        || f.getClassName().equals(Datalogging.class.getName())));
    }

    /** data elements of "KEY=VALUE ..." settings (a later key replaces an earlier one; lists comma-separated). */
    static String data(String settings)
    {
        // put keeps a key's first position but takes its latest value. For example, "A=1 B=2 A=3"
        // gives A=3 then B=2, which is how table() settings override its defaults.
        Map<String, String> map = new LinkedHashMap<>();
        // trim and the empty check make "" or surrounding spaces produce no element.
        for (String kv : settings.trim().split("\\s+")) {
            if (!kv.isEmpty()) {
                // Only the first '=' splits, and the value may be empty, as in "TABLE_FTP_LOGIN=".
                // A key ending in VARIABLES or LIST becomes nested elements:
                // "TABLE_VARIABLE_LIST=PLC1.MW10,PLC1.MW11" gives two children named PLC1.MW10 and
                // PLC1.MW11.
                map.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
        }
        return map.entrySet().stream().map(e -> "<data name='" + e.getKey() + "'>" + (e.getKey().matches(".*(VARIABLES|LIST)")
                ? Stream.of(e.getValue().split(",")).map(n -> "<data name='" + n + "'/>").collect(Collectors.joining())
                : e.getValue()) + "</data>").collect(Collectors.joining());
    }

    /** A table recording PLC1.MW10 in the optimized format without timestamp (rows "value;"). */
    static String table(String name, String settings)
    {
        // Defaults come first so settings can replace them. Every table reports its backup status
        // to REC.BKP, which backup() counts, unless a test empties that setting.
        return "<data name='" + name + "'>" + data("TABLE_MAX_RECORDS=50 TABLE_FTP_LOGIN= TABLE_OPTIMIZED_LOG_FORMAT=true"
                + " TABLE__BACKUP_STATUS_VARIABLE=REC.BKP TABLE_VARIABLE_LIST=PLC1.MW10 " + settings) + "</data>";
    }

    void start(String settings, String... tables) throws Exception
    {
        Path config = dir.resolve("runtime.xml");
        // Unless the settings name their own base path, media goes to dir/media. The service order
        // PLC1, REC, DL is what dl() relies on when it picks index 2.
        Files.writeString(config, "<runtime><property name='datalogging.rootpath' value='" + dir + "/'/>"
                + "<property name='datalogging.maxcsvfiles' value='3'/><property name='datalogging.buffersize' value='10'/>"
                + "<property name='datalogging.maxlinesize' value='20'/>"
                + "<service name='PLC1' class='com.zentevo.services.plc.Plc'>" + data("SIGNATURE=S POLL_PERIOD=100")
                + data("VARIABLES=MW10,MW11,MW20,MW21,MW22,MW23,MW24") + "</service>"
                + "<service name='REC' class='" + Recorder.class.getName() + "'/>"
                + "<service name='DL' class='" + Datalogging.class.getName() + "'>"
                + data((settings.contains("BASE_PATH") ? "" : "ACTION_SERVICE_MEDIA_TARGET_BASE_PATH=" + dir
                        + "/ ACTION_SERVICE_MEDIA_TARGET_RELATIVE_PATH=media") + " ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE=1000000 " + settings)
                + (tables.length == 0 ? "" : "<data name='ACTIONS'>" + String.join("", tables) + "</data>")
                + "</service>" + others + "</runtime>");
        process = TFProcess.start(config.toFile());
    }

    Datalogging dl() throws Exception
    {
        // Reads the process's private service list by reflection; index 2 is DL because of the
        // configuration order in start.
        Field services = TFProcess.class.getDeclaredField("services");
        services.setAccessible(true);
        return (Datalogging) ((List) services.get(process)).get(2);
    }

    static void await(String what, Check check) throws Exception
    {
        // Polls every 20 ms for at most 15 s, then fails the test with the awaited description.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (NoSuchFileException e) {
                // a file between its rotation and its new write
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Arguments are name/value pairs; "MW10", "5", "MW11", "6" makes two writes.
     */
    static void set(String... kv) throws Exception
    {
        for (int i = 0; i < kv.length; i += 2) {
            PlcMemory.write(kv[i], kv[i + 1]);
        }
    }

    /** Takes a variable out of the PLC: its value turns bad. */
    static void drop(String name) throws Exception
    {
        Path plc = Path.of(System.getProperty("plc.file"));
        // The read and rewrite run under the PlcMemory class monitor. With (?m), ^ matches at each
        // line start, so drop("MW20") removes only the line "MW20=...", and the "=" in the pattern
        // keeps a line such as MW200 from matching.
        synchronized (PlcMemory.class) {
            Files.writeString(plc, Files.readString(plc).replaceAll("(?m)^" + name + "=.*\n", ""));
        }
    }

    static String plc(String name) throws Exception
    {
        // Null for a variable absent from the PLC file.
        return PlcMemory.read().get(name);
    }

    /** The lines of a media file; none when it does not exist. */
    List<String> lines(String file) throws Exception
    {
        // An empty list before the first backup, so size checks inside await work before any file
        // exists.
        return Files.exists(media.resolve(file)) ? Files.readAllLines(media.resolve(file)) : List.of();
    }

    /** Whether the first lines of a media file match the patterns. */
    boolean starts(String file, String... patterns) throws Exception
    {
        List<String> lines = lines(file);
        for (int i = 0; i < patterns.length; i++) {
            // Fails when the file has fewer lines than patterns. Each pattern must match a whole
            // line.
            if (i >= lines.size() || !lines.get(i).matches(patterns[i])) {
                return false;
            }
        }
        return true;
    }

    List<String> files() throws Exception
    {
        try (Stream<Path> list = Files.list(media)) {
            return list.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    static int count(String write)
    {
        // Collections.frequency iterates, and iterating a synchronized list needs its lock.
        synchronized (Recorder.written) {
            return Collections.frequency(Recorder.written, write);
        }
    }

    /** Changes the global backup trigger and waits until n tables have been written to media (REC.BKP=2). */
    void backup(int n) throws Exception
    {
        // The target is taken before the trigger changes, so it counts n new "BKP=2" writes, one
        // from each table whose backup status is REC.BKP.
        int done = count("BKP=2") + n;
        set("MW21", "" + ++step);
        await("backup " + step, () -> count("BKP=2") >= done);
    }

    /**
     * Sets MW10 to value and the record trigger MW20 to trigger (null: bad quality); waits until the
     * tables of the given indexes hold the row and the RAM trigger statistic counts them.
     */
    void record(String value, String trigger, int... tables) throws Exception
    {
        set("MW10", value);
        // A null trigger removes MW20 from the PLC, so its quality turns bad.
        if (trigger == null) {
            drop("MW20");
        } else {
            set("MW20", trigger);
        }
        // Each listed table adds one expected activation. On the first call with tables 0 and 1,
        // statistic 7 must read "RAM triggers activated: 2".
        fired += tables.length;
        Datalogging dl = dl();
        await("record " + value, () -> ("RAM triggers activated: " + fired).equals(dl.getStatistic(7))
                && IntStream.of(tables).allMatch(i -> last(dl.tables[i]).equals(value)));
    }

    static String last(Table table)
    {
        // Locks the table while reading its latest row entry.
        synchronized (table) {
            return String.valueOf(table.plcValues[1][table.currentRow - 1]);
        }
    }

    @Test
    void periodicRecordingWithGlobalBackupInEachFormat() throws Exception
    {
        set("MW10", "5", "MW11", "6");
        // MW99 is not in the PLC, so every format logs "none" for it.
        String three = PERIODIC + " TABLE_VARIABLE_LIST=PLC1.MW10,PLC1.MW11,PLC1.MW99 ";
        start(PERIODIC_BACKUP, table("FT", three + "TABLE_OPTIMIZED_LOG_FORMAT=false TABLE_TIMESTAMP=true"),
                table("F", three + "TABLE_OPTIMIZED_LOG_FORMAT=false"), table("OT", three + "TABLE_TIMESTAMP=true"), table("O", three));
        String date = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;";
        // Non-optimized rows pair each name with its value. Optimized tables write a header line
        // first, and with a timestamp that header starts with "Date;".
        await("each format", () -> starts("FT.csv", date + "PLC1.MW10;5;PLC1.MW11;6;PLC1.MW99;none;")
                && starts("F.csv", "PLC1.MW10;5;PLC1.MW11;6;PLC1.MW99;none;")
                && starts("OT.csv", "Date;PLC1.MW10;PLC1.MW11;PLC1.MW99;", date + "5;6;none;")
                && starts("O.csv", "PLC1.MW10;PLC1.MW11;PLC1.MW99;", "5;6;none;"));
    }

    @Test
    void triggeredRecording() throws Exception
    {
        set("MW11", "8");
        // A type-1 trigger: MW20 going 0→1 and then 1→2 records twice.
        start(TRIGGERED_BACKUP, table("T", TRIGGERED.replace("TYPE=0", "TYPE=1") + " TABLE_VARIABLE_LIST=PLC1.MW10,PLC1.MW11,PLC1.MW99"));
        record("7", "1", 0);
        // MW11 has gone from the PLC before the second row, so that row logs BQ for it.
        drop("MW11");
        record("9", "2", 0);
        backup(1);
        assertEquals(List.of("PLC1.MW10;PLC1.MW11;PLC1.MW99;", "7;8;none;", "9;BQ;none;"), lines("T.csv"));
    }

    @Test
    void triggeredBackupRotatesEachTablesFiles() throws Exception
    {
        // Both tables record and back up together. A keeps three files and B keeps one.
        start(TRIGGERED_BACKUP, table("A", TRIGGERED + " TABLE_MAX_CSV_FILES=3"), table("B", TRIGGERED + " TABLE_MAX_CSV_FILES=1"));
        List<List<String>> written = new ArrayList<>();
        for (int k = 1; k <= 4; k++) {
            record("" + k, "" + k, 0, 1);
            backup(2);
            written.add(lines("A.csv"));
            // A.csv is rewritten with the whole table at each backup, so after backup k it holds
            // the header plus k rows.
            assertEquals(k + 1, written.get(k - 1).size());
        }
        assertEquals(List.of("A.cs0", "A.cs1", "A.csv", "B.csv"), files());
        // After four backups, A.cs0 holds the third backup's content and A.cs1 the second's; the
        // first has been dropped.
        assertEquals(written.get(2), lines("A.cs0"));
        assertEquals(written.get(1), lines("A.cs1"));
        assertEquals(written.get(3), lines("B.csv"));
    }

    @Test
    void perTableBackupByOwnTriggerOrOwnPeriod() throws Exception
    {
        // P's backup status variable is emptied, so its periodic backups add nothing to the
        // "BKP=2" count that backup() waits on for A.
        start("ACTION_BACKUP_IS_GLOBAL=false",
                table("A", PERIODIC + " TABLE__BACKUP_CRITERION=triggered TABLE__BACKUP_TRIGGER=PLC1.MW21 TABLE__BACKUP_TRIGGER_TYPE=0"),
                table("P", PERIODIC + " TABLE__BACKUP_CRITERION=periodic TABLE__BACKUP_INTERVAL=1 TABLE__BACKUP_INTERVAL_UNIT=0"
                        + " TABLE__BACKUP_STATUS_VARIABLE="));
        await("periodic backup", () -> lines("P.csv").size() > 1);
        // A backs up only on its own trigger, which has not changed yet.
        assertFalse(files().contains("A.csv"));
        backup(1);
        assertTrue(lines("A.csv").size() > 1);
    }

    @Test
    void ftpTriggerSendsTheFiles() throws Exception
    {
        Path ftp = Files.createDirectory(dir.resolve("ftp"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // An embedded FTP server on loopback. Port 0 lets it take a free port, which is then read
        // back from the listener.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("dl");
        user.setPassword("pw");
        user.setHomeDirectory(ftp.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        try {
            start(TRIGGERED_BACKUP, table("T", PERIODIC + " TABLE_IS_FTP_TRIGGERED=true TABLE_FTP_TRIGGER=PLC1.MW23 TABLE_FTP_TRIGGER_TYPE=0"
                    + " TABLE_FTP_URL=127.0.0.1:" + factory.getListener("default").getPort()
                    + " TABLE_FTP_LOGIN=dl TABLE_FTP_PASSWORD=pw TABLE__FTP_STATUS_VARIABLE=PLC1.MW33"));
            // Waits for rows first, so the two backups write T.csv and then rotate it to T.cs0.
            await("rows", () -> dl().tables[0].FilledRowNb > 1);
            backup(1);
            backup(1);
            set("MW23", "1");
            // MW33 is the table's FTP status variable; the test treats 2 as upload done.
            await("upload", () -> "2".equals(plc("MW33")));
            assertEquals(lines("T.csv"), Files.readAllLines(ftp.resolve("T.csv")));
            assertEquals(lines("T.cs0"), Files.readAllLines(ftp.resolve("T.cs0")));
        } finally {
            server.stop();
        }
    }

    @Test
    void purgeGlobalAndPerTable() throws Exception
    {
        // Global purge on a rise of MW22. Table B also purges on a rise of MW24 and reports to
        // MW32.
        start("ACTION_IS_PURGE=true ACTION_PURGE_TRIGGER=PLC1.MW22 ACTION_PURGE_TRIGGER_TYPE=1 " + TRIGGERED_BACKUP,
                table("A", PERIODIC), table("B", PERIODIC + " TABLE__PURGE_TRIGGER=PLC1.MW24 TABLE__PURGE_TRIGGER_TYPE=1"
                        + " TABLE__PURGE_STATUS_VARIABLE=PLC1.MW32"));
        backup(2);
        backup(2);
        // Two backups of each table leave a current file and one rotated file per table.
        assertEquals(List.of("A.cs0", "A.csv", "B.cs0", "B.csv"), files());
        set("MW24", "1");
        await("table purge", () -> "2".equals(plc("MW32")));
        // The table purge removes only B's files.
        assertEquals(List.of("A.cs0", "A.csv"), files());
        set("MW22", "1");
        await("global purge", () -> files().isEmpty());
    }

    @Test
    void enableTriggerRecordsWhileNonZero() throws Exception
    {
        set("MW20", "1");
        // ON is enabled by MW20, already 1 at start. OFF waits on MW22, still 0.
        start(PERIODIC_BACKUP, table("ON", PERIODIC + " TABLE__IS_ENABLED=true TABLE__ENABLE_TRIGGER=PLC1.MW20"),
                table("OFF", PERIODIC + " TABLE__IS_ENABLED=true TABLE__ENABLE_TRIGGER=PLC1.MW22"));
        await("enabled table", () -> lines("ON.csv").size() > 1);
        assertFalse(files().contains("OFF.csv"));
        set("MW22", "3", "MW20", "0");
        // Enabling OFF and clearing MW20 must start OFF's file and disable ON.
        await("table enabled later", () -> lines("OFF.csv").size() > 1 && !dl().tables[0].TableEnabled);
    }

    @Test
    void eraseAtStartAndEraseMemory() throws Exception
    {
        Files.createDirectory(media);
        for (String old : List.of("E.csv", "E.cs0", "K.csv")) {
            Files.writeString(media.resolve(old), "old\n");
        }
        start(TRIGGERED_BACKUP, table("E", TRIGGERED + " TABLE_ERASE=true TABLE_ERASE_MEM=true"), table("K", TRIGGERED));
        // E's erase flags remove its old files at start; K's old file stays.
        assertEquals(List.of("K.csv"), files());
        record("1", "1", 0, 1);
        backup(2);
        record("2", "2", 0, 1);
        backup(2);
        // With memory erase, E's table is emptied after each backup, so E.csv holds only row 2 and
        // E.cs0 row 1, while K.csv accumulates both rows.
        assertEquals(List.of("PLC1.MW10;", "2;"), lines("E.csv"));
        assertEquals(List.of("PLC1.MW10;", "1;"), lines("E.cs0"));
        assertEquals(List.of("PLC1.MW10;", "1;", "2;"), lines("K.csv"));
    }

    @Test
    void statusAndErrorsReachThePlcAndTheService() throws Exception
    {
        set("MW30", "9", "MW31", "9", "MW33", "9");
        Files.createDirectory(media);
        start(TRIGGERED_BACKUP + " ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE=10", table("T", "TABLE_STATUS_VARIABLE=PLC1.MW30"
                + " TABLE__BACKUP_STATUS_VARIABLE=PLC1.MW31 TABLE__FTP_STATUS_VARIABLE=PLC1.MW33 TABLE_IS_FTP_TRIGGERED=true"
                + " TABLE_FTP_TRIGGER=PLC1.MW23 TABLE_FTP_TRIGGER_TYPE=0 TABLE_FTP_URL=127.0.0.1:" + closedPort()));
        // The preset 9s are already reset to 0 when start returns.
        assertEquals(List.of("0", "0", "0"), List.of(plc("MW30"), plc("MW31"), plc("MW33")));
        set("MW23", "1");
        // closedPort gives a port with no listener, so the FTP upload fails. The table status
        // becomes 11, the FTP status 1, and the service error COMERROR.
        await("COMERROR", () -> "11".equals(plc("MW30")) && dl().getError() == ErrorListener.COMERROR);
        assertEquals("1", plc("MW33"));
        assertTrue(dl().getStatistic(3).startsWith("Last error: COMERROR"));
        set("MW21", "1");
        // A 10-byte media limit makes the backup fail with MEDIA FULL: table status 13, backup
        // status 2, and no file on media.
        await("MEDIA FULL", () -> "13".equals(plc("MW30")) && "2".equals(plc("MW31")));
        assertEquals(ErrorListener.MEDIA_FULL, dl().getError());
        assertTrue(dl().getStatistic(3).startsWith("Last error: MEDIA FULL"));
        assertEquals("Total error occured: 2", dl().getStatistic(5));
        assertEquals(List.of(), files());
    }

    static int closedPort() throws Exception
    {
        // Binds a free port and closes it at once, leaving a port number with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void triggerTypesAnyChangeRiseFallBadQuality() throws Exception
    {
        start(TRIGGERED_BACKUP, table("T0", TRIGGERED), table("T1", TRIGGERED.replace("TYPE=0", "TYPE=1")),
                table("T2", TRIGGERED.replace("TYPE=0", "TYPE=2")), table("T3", TRIGGERED.replace("TYPE=0", "TYPE=3")));
        // MW20 going 0→5 fires T0 (any change) and T1 (rise); 5→2 fires T0 and T2 (fall); dropping
        // it fires only T3 (bad quality).
        record("1", "5", 0, 1);
        record("2", "2", 0, 2);
        record("3", null, 3);
        backup(4);
        assertEquals(List.of("PLC1.MW10;", "1;", "2;"), lines("T0.csv"));
        assertEquals(List.of("PLC1.MW10;", "1;"), lines("T1.csv"));
        assertEquals(List.of("PLC1.MW10;", "2;"), lines("T2.csv"));
        assertEquals(List.of("PLC1.MW10;", "3;"), lines("T3.csv"));
    }

    @Test
    void mediaFullRemovesHistoryBeforeTheNewFile() throws Exception
    {
        // header 11 bytes + 3 a row: after 3 backups 14 + 17 + 20 > 40, after 4 17 + 20 + 23 > 40
        start(TRIGGERED_BACKUP + " ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE=40", table("A", TRIGGERED));
        // Files left after each backup under the 40-byte limit. At the fourth, the history is
        // removed before A.csv is written.
        List<List<String>> kept = List.of(List.of("A.csv"), List.of("A.cs0", "A.csv"), List.of("A.cs0", "A.csv"), List.of("A.csv"));
        for (int k = 1; k <= 4; k++) {
            record("" + k, "" + k, 0);
            backup(1);
            assertEquals(kept.get(k - 1), files());
        }
        // A.csv holds the header plus four rows.
        assertEquals(5, lines("A.csv").size());
        assertEquals(ErrorListener.OLD_LOG_PRESENT, dl().getError());
    }

    @Test
    void statusVariablesInOrderAndOnlyRising() throws Exception
    {
        start(TRIGGERED_BACKUP, table("T", PERIODIC + " TABLE_STATUS_VARIABLE=REC.TS TABLE__PURGE_STATUS_VARIABLE=REC.PRG"
                + " TABLE__FTP_STATUS_VARIABLE=REC.FTP TABLE__PURGE_TRIGGER=PLC1.MW24 TABLE__PURGE_TRIGGER_TYPE=0"
                + " TABLE_IS_FTP_TRIGGERED=true TABLE_FTP_TRIGGER=PLC1.MW23 TABLE_FTP_TRIGGER_TYPE=0 TABLE_FTP_URL=127.0.0.1:" + closedPort()));
        backup(1);
        backup(1);
        set("MW24", "1");
        await("purge", () -> count("PRG=2") == 1);
        set("MW23", "1");
        await("ftp error", () -> count("TS=11") == 1);
        backup(1);
        backup(1);
        // The list fixes the exact order of all status writes to REC. TS=2 appears once across
        // four backups and TS=11 stays after the FTP failure, so a status is written only when its
        // value changes.
        assertEquals(List.of("TS=0", "BKP=0", "PRG=0", "FTP=0", "BKP=1", "BKP=2", "BKP=1", "TS=2", "BKP=2",
                "PRG=1", "PRG=2", "FTP=1", "TS=11", "BKP=1", "BKP=2", "BKP=1", "BKP=2"), Recorder.written);
    }

    @Test
    void serviceErrorsOfTheConfiguration() throws Exception
    {
        // A backup trigger in an unknown service fails the namespace lookup.
        start(TRIGGERED_BACKUP.replace("PLC1.MW21", "NONE.MW21"), table("A", ""));
        assertEquals(ErrorListener.NAME_SPACE_ERROR, dl().getError());
        assertTrue(dl().getStatistic(3).startsWith("Last error: VAR NOT ACCESSIBLE IN NAMESPACE"));
        process.stop();
        start("");
        assertEquals(ErrorListener.NO_TABLE_DEFINED, dl().getError());
        assertEquals("Last error: NO TABLE DEFINED", dl().getStatistic(3));
        process.stop();
        // One table more than Datalogging.MAX_TABLES is rejected, and no tables are created.
        String[] tables = new String[Datalogging.MAX_TABLES + 1];
        for (int i = 0; i < tables.length; i++) {
            tables[i] = table("T" + i, "");
        }
        start("", tables);
        assertEquals(ErrorListener.TOO_MANY_TABLES, dl().getError());
        assertNull(dl().tables);
    }

    @Test
    void ramBufferKeepsRowsArrivingDuringAMediaWrite() throws Exception
    {
        start("");
        Table table = new Table("B", false, "", "", false, "1", "0", true, false, true, null, "10", null, false, null, null, "", null,
                new String[] {"PLC1.MW10"}, 9, media + "/", 100000, dl(), null, null, null, null, 3);
        // A row written after waitForWritingMedia is held out of the write in progress: the first
        // writeToMedia logs only 1, and 2 is written with 3 on the next.
        table.writeToRam(new String[] {"1"});
        table.waitForWritingMedia();
        table.writeToRam(new String[] {"2"});
        table.writeToMedia();
        assertEquals(List.of("PLC1.MW10;", "1;"), lines("B.csv"));
        table.writeToRam(new String[] {"3"});
        table.writeToMedia();
        assertEquals(List.of("PLC1.MW10;", "2;", "3;"), lines("B.csv"));
        // a buffer of 10 rows over a table of 2 wraps as the table does
        Table small = new Table("S", false, "", "", false, "1", "0", true, false, true, null, "2", null, false, null, null, "", null,
                new String[] {"PLC1.MW10"}, 10, media + "/", 100000, dl(), null, null, null, null, 3);
        small.waitForWritingMedia();
        for (String value : List.of("1", "2", "3")) {
            small.writeToRam(new String[] {value});
        }
        small.writeToMedia();
        small.writeToRam(new String[] {"4"});
        small.writeToMedia();
        // Only the table's last two rows, 3 and 4, reach the file.
        assertEquals(List.of("PLC1.MW10;", "3;", "4;"), lines("S.csv"));
    }

    @Test
    void mediaWithoutRelativePathAndTableWithoutVariables() throws Exception
    {
        // With only a base path, files land directly in media. Table N has no variable list and
        // creates no file.
        start(TRIGGERED_BACKUP + " ACTION_SERVICE_MEDIA_TARGET_BASE_PATH=" + media + "/",
                "<data name='N'>" + data("TABLE_MAX_RECORDS=50 TABLE_FTP_LOGIN=") + "</data>", table("T", TRIGGERED));
        // T is table index 1 here, because N comes first.
        record("1", "1", 1);
        backup(1);
        assertEquals(List.of("T.csv"), files());
        assertEquals(List.of("PLC1.MW10;", "1;"), lines("T.csv"));
        assertEquals(ErrorListener.NO_ERROR, dl().getError());
    }

    @Test
    void aFailedStartLeavesTheOtherInstanceAndTheNextStartTheirPools() throws Exception
    {
        // DL2 is given an invalid TABLE_MAX_RECORDS, so its start fails; DL must still record
        // beside it.
        others = "<service name='DL2' class='" + Datalogging.class.getName() + "'>" + data("ACTION_SERVICE_MEDIA_TARGET_BASE_PATH="
                + dir + "/ ACTION_SERVICE_MEDIA_LOG_MAXIMUM_SIZE=1000") + "<data name='ACTIONS'>" + table("X", "TABLE_MAX_RECORDS=x")
                + "</data></service>";
        start(TRIGGERED_BACKUP, table("T", TRIGGERED));
        record("1", "1", 0);
        process.stop();
        others = "";
        // The restarted process has a new DL whose statistic 7 counts from zero.
        fired = 0;
        start(TRIGGERED_BACKUP, table("T", TRIGGERED));
        record("2", "2", 0);
    }
}
