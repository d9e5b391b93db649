package com.schneiderautomation.factorycast;

import com.schneiderautomation.dt.DT;
import com.schneiderautomation.factorycast.comm.ValueAdaptor;
import com.schneiderautomation.namespace.DynamicNameSpace;
import com.schneiderautomation.namespace.VerInfo;
import com.schneiderautomation.util.control.PlcMemory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the viewer's PLC driver (the communication bean), over the simulated PLC of
 * PlcMemory (system property "plc.file"). Once connected, and while started, one daemon timer reads
 * the PLC file every 500 ms and hands the values to the monitors registered through getAdaptor();
 * getServer() answers the program-info and data-dictionary requests from the same file.
 * What the viewer reads in the PLC file:
 * <pre>
 * NAME=VALUE   a variable by name (Motor1=1) or by address (%MW10=5). A monitored name is looked up
 *              at the located address its namespace entry gives, then as it is, then without its
 *              first dotted part (the namespace parent: "demo.Motor1" is "Motor1").
 * SIGNATURE=.. the application signature (the program info); its last two '/' fields are the
 *              hexadecimal application and variables ids of the data dictionary.
 * @NAME=TYPE,BLOCK,OFFSET[,ADDRESS]   the variable's entry in the PLC's data dictionary: symbol id
 *              BLOCK &lt;&lt; 32 | OFFSET, offset OFFSET, and its topological address if located.
 * </pre>
 */
public class CommBean
{
    private static final Timer TIMER = new Timer("PLC monitoring", true);

    protected volatile DynamicNameSpace nameSpace = null;
    private final ValueAdaptor adaptor = new ValueAdaptor(this);
    private final Server server = new Server();
    private volatile boolean connected = false;
    private volatile boolean started = true;
    private TimerTask poll = null;

    /**
     * Reaches the PLC file (the host and flag of the real driver have no meaning here).
     */
    public synchronized void connect(String host, boolean flag) throws IOException
    {
        PlcMemory.read();
        connected = true;
        poll = new TimerTask() {
            public void run()
            {
                try {
                    if (started) adaptor.update(PlcMemory.read());
                } catch (IOException e) {
                    // the PLC is out of reach for this period
                }
            }
        };
        TIMER.schedule(poll, 0, 500);
    }

    public synchronized void disconnect()
    {
        connected = false;
        if (poll != null) poll.cancel();
    }

    public boolean isConnected() { return connected; }
    /** The simulated PLC serves the data dictionary once connected. */
    public boolean isUnity() { return connected; }
    public void start() { started = true; }
    public void stop() { started = false; }
    public void suspend() { stop(); }
    public void resume() { start(); }
    public ValueAdaptor getAdaptor() { return adaptor; }
    public Server getServer() { return server; }
    /** The namespace the names are looked up in. */
    public DynamicNameSpace getVarLookup() { return nameSpace; }

    /**
     * The PLC's answers to requests: its program info and the Modbus (UMAS) requests on its data
     * dictionary. Replies are frames: Modbus TCP header (bytes 0 to 6), function code, pairing key,
     * status 0xFE, then the data from byte 10; UMAS fields are least significant byte first.
     */
    public class Server
    {
        private int transaction = 0;

        public VerInfo getProgramInfo() throws IOException
        {
            String signature = PlcMemory.read().get(PlcMemory.SIGNATURE);
            return signature == null ? null : new VerInfo(signature);
        }

        public VerInfo readVersionAppli() throws IOException
        {
            return getProgramInfo();
        }

        /**
         * Data-dictionary info (UMAS function 38): the signature ids cid, mid, lid, did, omc; mid and
         * did are the last two fields of the signature, the others are 0.
         */
        public byte[] readModbus(int function, int address, int umasFunction, byte[] data) throws IOException
        {
            if (umasFunction != 38) throw new IOException("UMAS function " + umasFunction + " is not served");
            String[] fields = String.valueOf(PlcMemory.read().get(PlcMemory.SIGNATURE)).split("/");
            int n = fields.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (long id : new long[] {0, n > 2 ? hex(fields[n - 2]) : 0, 0, n > 1 ? hex(fields[n - 1]) : 0, 0}) {
                le(out, id, 4);
            }
            return reply(function, out);
        }

        /**
         * Variables info (UMAS function 38, sub-function 1) of count zero-terminated names: byte 10
         * the count, then a record per name. Found: status 0, the block (2 bytes) and offset (4) of
         * the symbol id, the type id (4), a key (2) and a byte the viewer skips (0), the offset (4),
         * one attribute: key 3 and the address, or key 9 and the type name (each after its length).
         * Not in the dictionary: status 0x82 and 8 bytes 0.
         */
        public byte[] readDataModbus(int function, int address, int umasFunction, int subFunction, short count, byte[] names) throws IOException
        {
            if (umasFunction != 38 || subFunction != 1) throw new IOException("UMAS function " + umasFunction + "/" + subFunction + " is not served");
            Map<String, String> memory = PlcMemory.read();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(count);
            for (int i = 0, start = 0, end = 0; i < count; i++, start = ++end) {
                while (names[end] != 0) end++;
                String entry = memory.get("@" + new String(names, start, end - start, StandardCharsets.UTF_8));
                if (entry == null) {
                    out.write(0x82);
                    le(out, 0, 8);
                    continue;
                }
                String[] f = entry.split(",");
                long offset = Long.parseLong(f[2].trim());
                out.write(0);
                le(out, Long.parseLong(f[1].trim()), 2);
                le(out, offset, 4);
                le(out, DT.toDT(f[0].trim()), 4);
                le(out, 0, 3);
                le(out, offset, 4);
                byte[] attribute = (f.length > 3 ? f[3] : f[0]).trim().getBytes(StandardCharsets.UTF_8);
                out.write(1);
                out.write(f.length > 3 ? 3 : 9);
                out.write(attribute.length);
                out.write(attribute, 0, attribute.length);
            }
            return reply(function, out);
        }

        private synchronized byte[] reply(int function, ByteArrayOutputStream data)
        {
            byte[] body = data.toByteArray();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            transaction++;
            frame.write(transaction >> 8);
            frame.write(transaction);
            le(frame, 0, 2);
            frame.write((body.length + 4) >> 8);
            frame.write(body.length + 4);
            frame.write(0);
            frame.write(function);
            frame.write(0);
            frame.write(0xFE);
            frame.write(body, 0, body.length);
            return frame.toByteArray();
        }

        private long hex(String field)
        {
            try {
                return Long.parseLong(field.trim(), 16);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private void le(ByteArrayOutputStream out, long value, int bytes)
        {
            for (int i = 0; i < bytes; i++) out.write((int) (value >>> (8 * i)));
        }
    }
}
