/*
 * Tests of monitoring registration against a PLC simulated by a text file of name=value lines,
 * with @-prefixed lines acting as the PLC's symbol dictionary. The listener is values::put, so the
 * map keeps the latest value per name: variables under the demo prefix, located items under their
 * address. Tests wait for an expected value by polling, then compare the whole map to show which
 * names got values. The last test drives DataUmasDictionary directly through a connected bean and
 * checks what it copies into each variable.
 */
package com.zentevo.services.plc.plcprograms.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.schneiderautomation.factorycast.CommBeanDynNameSpace;
import com.schneiderautomation.util.control.PlcMemory;
import com.zentevo.services.plc.plcprograms.variables.DirectItem;
import com.zentevo.services.plc.plcprograms.variables.Variable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitoringTest
{
    static final String HOST = "plc";
    static final String SIGNATURE = "STATION:1.0/4A2F/77C1";
    /**
     * One located item at %MW10, which the file holds as 5 in every test.
     */
    static final List<DirectItem> MW10 = List.of(new DirectItem("%MW10", "INT"));

    @TempDir
    Path dir;
    Path plc;
    /**
     * Concurrent map because listener writes may arrive while awaitValue polls it.
     */
    final Map<String, String> values = new ConcurrentHashMap<>();
    final MonitorListener listener = values::put;

    @BeforeEach
    void plc() throws Exception
    {
        plc = dir.resolve("plc.txt");
        Files.write(plc, List.of("SIGNATURE=" + SIGNATURE, "Run=true", "Speed=1500", "Temp=21.5", "Status=255",
                "Delay=1500", "Msg=hello", "%MW10=5"));
        System.setProperty("plc.file", plc.toString());
    }

    @AfterEach
    void stop()
    {
        // Unregisters the host after each test so the next registration starts with no listeners.
        MonitorListenerManager.unRegister(HOST);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then asserts with the name as message so
     * a timeout shows which value was missing.
     */
    private void awaitValue(String name, String value) throws InterruptedException
    {
        for (int i = 0; i < 100 && !value.equals(values.get(name)); i++) {
            Thread.sleep(50);
        }
        assertEquals(value, values.get(name), name);
    }

    private String register(String signature, List<Variable> variables, List<DirectItem> items)
    {
        // Returns the signature when it matches the PLC's, and null otherwise.
        return MonitorListenerManager.addToNamespaceAndRegister(HOST, signature, "demo", variables, items, listener, null);
    }

    @Test
    void listenersGetPlcValuesFormattedByTypeAndChangesUntilUnregistered() throws Exception
    {
        assertEquals(SIGNATURE, register(SIGNATURE, List.of(new Variable("Run", "BOOL"), new Variable("Speed", "INT"),
                new Variable("Temp", "REAL"), new Variable("Status", "WORD"), new Variable("Delay", "TIME"),
                new Variable("Msg", "STRING")), MW10));
        awaitValue("%MW10", "5");
        // Values are formatted by type: BOOL true becomes 1, WORD 255 becomes 16#FF, TIME 1500
        // becomes T#1500ms, while INT, REAL and STRING pass through.
        assertEquals(Map.of("demo.Run", "1", "demo.Speed", "1500", "demo.Temp", "21.5", "demo.Status", "16#FF",
                "demo.Delay", "T#1500ms", "demo.Msg", "hello", "%MW10", "5"), values);

        PlcMemory.write("Speed", "1600");
        awaitValue("demo.Speed", "1600");
        // After unRegisterAll a later write is not delivered: 1200 ms on, Speed still reads 1600.
        MonitorListenerManager.unRegisterAll(HOST);
        PlcMemory.write("Speed", "1700");
        Thread.sleep(1200);
        assertEquals("1600", values.get("demo.Speed"));
    }

    @Test
    void otherSignatureReturnsNullAndMonitorsOnlyLocatedItems() throws Exception
    {
        // With a different signature the variables are left out and only the located item is
        // monitored.
        assertNull(register("STATION:9.9/0000/0000", List.of(new Variable("Speed", "INT")), MW10));
        awaitValue("%MW10", "5");
        assertEquals(Map.of("%MW10", "5"), values);
    }

    @Test
    void variableThePlcDoesNotHoldGetsNoValueAndTheOthersDo() throws Exception
    {
        // Ghost and %MW99 are absent from the PLC file and get no entry, while Speed and %MW10
        // still do.
        register(SIGNATURE, List.of(new Variable("Ghost", "INT"), new Variable("Speed", "INT")),
                List.of(new DirectItem("%MW99", "INT"), new DirectItem("%MW10", "INT")));
        awaitValue("%MW10", "5");
        assertEquals(Map.of("demo.Speed", "1500", "%MW10", "5"), values);
    }

    @Test
    void variablesWithoutAddressAreMonitoredAtTheAddressOfThePlcDictionary() throws Exception
    {
        // Each dictionary line gives type, two numbers and an address; variables registered
        // without an address are read at it, so Raw_Lvl reads %MW80 as 1234.
        Files.write(plc, List.of("@Raw_Lvl=INT,2,16,%MW80", "@Pct=INT,2,18,%MW81", "%MW80=1234", "%MW81=30"),
                StandardOpenOption.APPEND);
        register(SIGNATURE, List.of(new Variable("Raw_Lvl", "INT"), new Variable("Pct", "INT")), List.of());
        awaitValue("demo.Raw_Lvl", "1234");
        awaitValue("demo.Pct", "30");
    }

    @Test
    void refreshVariableInfoTakesSymbolIdsOffsetsAndAddressesFromThePlcDictionary() throws Exception
    {
        // V3 is not in the PLC's dictionary; V6 goes in a second request (five names a request)
        Files.write(plc, List.of("@V1=EBOOL,1,10,%M10", "@V2=INT,2,16", "@V4=INT,2,18", "@V5=DINT,2,20",
                "@V6=REAL,3,4,%MF4"), StandardOpenOption.APPEND);
        CommBeanDynNameSpace bean = new CommBeanDynNameSpace();
        bean.connect(HOST, false);
        List<Variable> variables = List.of(new Variable("V1", "EBOOL"), new Variable("V2", "INT"),
                new Variable("V3", "INT"), new Variable("V4", "INT"), new Variable("V5", "DINT"), new Variable("V6", "REAL"));
        new DataUmasDictionary(bean, "").refreshVariableInfo(variables);
        bean.disconnect();
        // Symbol id is the first number shifted into the high 32 bits OR the second, which is also
        // the offset, e.g. V1 gives 1<<32|10 and offset 10. Symbol type is 1 with an address, 2
        // with none (address UNLOCATED), and V3 keeps zeros and a null address.
        assertEquals(List.of((1L << 32 | 10) + " 10 %M10 1", (2L << 32 | 16) + " 16 UNLOCATED 2", "0 0 null 0",
                (2L << 32 | 18) + " 18 UNLOCATED 2", (2L << 32 | 20) + " 20 UNLOCATED 2", (3L << 32 | 4) + " 4 %MF4 1"),
                variables.stream().map(v -> v.getSymbolID() + " " + v.getOffset() + " " + v.getAddress() + " " + v.getSymbolType())
                        .collect(Collectors.toList()));
    }
}
