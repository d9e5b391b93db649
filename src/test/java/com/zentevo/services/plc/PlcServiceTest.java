/*
 * Integration tests that start the runtime from the example configuration against a PLC simulated
 * by a text file. Each test first copies examples/plc.txt into a temporary directory and points
 * the plc.file system property at the copy, so writes made during a test stay out of the example.
 * The started process is kept in a field so the after-each hook stops it even when an assertion
 * fails. Values flow in through a listener that queues every notification, and tests take them in
 * arrival order with a timeout.
 */
package com.zentevo.services.plc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.schneiderautomation.util.control.PlcMemory;
import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.ValueListenerSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlcServiceTest
{
    @TempDir
    Path dir;
    /**
     * Per-test copy of the simulated PLC file, which publishesPlcValuesAndWritesThem edits before
     * start and reads back after a write.
     */
    Path plcFile;
    /**
     * Set only by tests that leave stopping to the after-each hook; tests that stop the process
     * themselves reset it to null.
     */
    TFProcess process;

    /**
     * Initial and change notifications both go to one queue, so a subscriber sees the initial
     * value first and later changes behind it.
     */
    static class Values extends ValueListenerSupport
    {
        final BlockingQueue<IData> values = new LinkedBlockingQueue<>();

        public void initValueChange(IData newValue, String name)
        {
            values.add(newValue);
        }

        public void valueChange(IData newValue, String name)
        {
            values.add(newValue);
        }

        IData next() throws InterruptedException
        {
            // Returns null after five seconds without a value, so a missing notification fails the
            // calling assertion with a NullPointerException rather than hanging.
            return values.poll(5, TimeUnit.SECONDS);
        }
    }

    @BeforeEach
    void plc() throws Exception
    {
        plcFile = dir.resolve("plc.txt");
        Files.copy(Path.of("examples/plc.txt"), plcFile);
        // The property is JVM-wide, so each before-each overwrites it with this test's copy before
        // any process starts.
        System.setProperty("plc.file", plcFile.toString());
    }

    @AfterEach
    void stop()
    {
        if (process != null) {
            process.stop();
        }
    }

    private File configuration(String signature) throws Exception
    {
        // The example configuration is rewritten with the given signature in place of the
        // example's, and element text 500 replaced by 100, then saved to the temporary directory.
        String xml = Files.readString(Path.of("examples/runtime.xml"))
                .replace("STATION:1.0/4A2F/77C1", signature).replace(">500<", ">100<");
        Path file = dir.resolve("runtime.xml");
        Files.writeString(file, xml);
        return file.toFile();
    }

    @Test
    void runtimeStartsTheExampleAndStopsItsServices() throws Exception
    {
        // The snapshot taken before start lets the search below pick the PLC1 thread this start
        // created, not one left running by an earlier test.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        process = TFProcess.start(new File("examples/runtime.xml"));
        Thread plcThread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("PLC1") && !before.contains(t)).findFirst().orElseThrow();
        assertTrue(plcThread.isAlive());
        process.stop();
        // Cleared so the after-each hook does not stop the process a second time.
        process = null;
        plcThread.join(5000);
        assertFalse(plcThread.isAlive());
    }

    @Test
    void failedStartStopsTheServicesAlreadyStarted() throws Exception
    {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Path file = dir.resolve("runtime.xml");
        // The missing service class is inserted just before the closing runtime tag, so it comes
        // after the example's own services and start fails only once those are created.
        Files.writeString(file, Files.readString(Path.of("examples/runtime.xml"))
                .replace("</runtime>", "<service name='BAD' class='com.zentevo.Missing'/></runtime>"));
        assertThrows(ClassNotFoundException.class, () -> TFProcess.start(file.toFile()));
        // Any new PLC1 thread must have ended within five seconds; if none was created the loop
        // checks nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().equals("PLC1")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test
    void publishesPlcValuesAndWritesThem() throws Exception
    {
        // MW10 is set to 7 before start, so the first queued value is the initial one read from
        // the file.
        Files.writeString(plcFile, Files.readString(plcFile).replace("MW10=0", "MW10=7"));
        process = TFProcess.start(configuration("STATION:1.0/4A2F/77C1"));
        Values values = new Values();
        process.getChannel().subscribe("PLC1.MW10", values);
        IData current = values.next();
        assertEquals("7", current.getString());
        // With the matching signature the initial value carries quality 1.
        assertEquals(1, current.getQuality());

        PlcMemory.write("MW10", "42");
        assertEquals(42.0, values.next().getDouble());

        // A write through the PLC1 object lands in the simulated file as a MW11=5 line.
        process.getFinder().getObject("PLC1").setStringValue("MW11", "5");
        assertTrue(Files.readAllLines(plcFile).contains("MW11=5"));
    }

    @Test
    void badSignatureSetsErrorAndBadQualityUntilTheSignatureMatches() throws Exception
    {
        // This signature does not match the one in the PLC file, so values arrive with quality 0
        // and the PLC object reports error 2.
        process = TFProcess.start(configuration("STATIÖN:2.0"));
        Values values = new Values();
        process.getChannel().subscribe("PLC1.MW10", values);
        assertEquals(0, values.next().getQuality());
        assertEquals(2, ((Plc) process.getFinder().getObject("PLC1")).getError());

        // Writing the configured signature into PLC memory makes them match, after which quality
        // returns to 1 and the error to 0.
        PlcMemory.write("SIGNATURE", "STATIÖN:2.0");
        assertEquals(1, values.next().getQuality());
        assertEquals(0, ((Plc) process.getFinder().getObject("PLC1")).getError());
    }
}
