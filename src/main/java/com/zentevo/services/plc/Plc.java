package com.zentevo.services.plc;

import com.schneiderautomation.util.control.OptimizedMessage;
import com.zentevo.data.IMultiData;
import com.zentevo.framework.IService;
import com.zentevo.framework.TFProcess;
import com.zentevo.template.AbstractService;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Category;

/**
 * The PLC service: polls the PLC's variables through FchmiDevice and publishes each one's value and
 * quality in the namespace as "service name.variable". Its configuration:
 * VARIABLES (the variables to poll, by name), SIGNATURE (the application signature the PLC must
 * have; none: not checked), POLL_PERIOD (ms between polls, 500 when absent).
 */
public class Plc extends AbstractService implements IService
{
    final static private Category cat = Category.getInstance(Plc.class.getName());

    private FchmiDevice device;
    private OptimizedMessage message;
    private byte[] signature;
    private long pollPeriod = 500;
    private volatile boolean running = true;

    public void init()
    {
        IMultiData variables = (IMultiData) getData("VARIABLES");
        message = new OptimizedMessage((String[]) variables.getMap().keySet().toArray(new String[0]));
        String sig = (String) getObject("SIGNATURE");
        signature = sig == null ? null : sig.getBytes(StandardCharsets.UTF_8);
        if (getObject("POLL_PERIOD") != null) {
            pollPeriod = Long.parseLong((String) getObject("POLL_PERIOD"));
        }
        device = new FchmiDevice(this, variables, cat.isDebugEnabled());
    }

    /**
     * Polls once, so that the values are in the namespace before the next services start.
     */
    public void start()
    {
        poll();
    }

    public void run()
    {
        while (running) {
            try {
                Thread.sleep(pollPeriod);
            } catch (InterruptedException e) {
                return;
            }
            poll();
        }
    }

    /**
     * Waits for a poll in progress: once stopped, the service publishes nothing more.
     */
    public synchronized void stop()
    {
        running = false;
    }

    synchronized void poll()
    {
        if (!running) {
            return;
        }
        try {
            device.updateValues(message, signature, 0);
            setError(0);
        } catch (Exception e) {
            cat.error("Plc::poll() " + getName(), e);
        }
        for (int i = 0; i < message.size(); i++) {
            TFProcess.getProcess().getChannel().publish(getName() + "." + message.getName(i),
                    message.getValue(i), message.isGood(i) ? 1 : 0);
        }
    }

    /**
     * Writes a variable to the PLC; the next poll publishes it.
     */
    public void setStringValue(String variable, String value)
    {
        try {
            device.writeValue(variable, value);
        } catch (Exception e) {
            cat.error("Plc::setStringValue() " + variable + ": " + e.getMessage());
        }
    }
}
