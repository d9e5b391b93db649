/*
 * Keeps the last published value of each variable name and the list of active subscribers, both
 * guarded by the channel's own lock. subscribe first checks that every name's service is
 * registered with the process finder, then registers the subscriber and takes a snapshot of
 * current values. It replays that snapshot outside the lock. publish ignores a value whose text
 * and quality are unchanged, stores it, collects the matching subscribers under the lock and calls
 * them after releasing it.
 */
package com.zentevo.framework;

import com.zentevo.data.IData;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.Topic;
import com.zentevo.orb.space.ValueListenerSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The namespace of the process: services publish their variables' values, listeners subscribe to them.
 * A subscriber gets the current value with initValueChange (on subscribing, or with the first value
 * published), then each change with valueChange.
 */
public class Channel
{
    /**
     * Maps each name to its last published Value. It is only read or written while holding the
     * channel's lock.
     */
    private final Map values = new HashMap();
    private final List subscribers = new ArrayList();

    static class Value implements IData
    {
        final String value;
        final int quality;

        Value(String value, int quality)
        {
            this.value = value;
            this.quality = quality;
        }

        public String getString()
        {
            return value;
        }

        public double getDouble()
        {
            // A null or non-numeric value reads as 0, e.g. "abc" gives 0 while "12.5" gives 12.5.
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException | NullPointerException e) {
                return 0;
            }
        }

        public int getQuality()
        {
            return quality;
        }
    }

    static class Subscriber implements ISubscriber
    {
        final List names;
        final ValueListenerSupport listener;
        final Set initialized = new HashSet();

        Subscriber(String[] names, ValueListenerSupport listener)
        {
            this.names = Arrays.asList(names);
            this.listener = listener;
        }

        synchronized void deliver(String name, IData value)
        {
            // Set.add returns true only the first time a name is seen, so the first value per name
            // goes to initValueChange and every later one to valueChange. The method is
            // synchronized, so deliveries to one subscriber never interleave.
            if (initialized.add(name)) {
                listener.initValueChange(value, name);
            } else {
                listener.valueChange(value, name);
            }
        }
    }

    /**
     * Subscribes to "SERVICE.VARIABLE"; the service must be one of the process.
     */
    public ISubscriber subscribe(String name, ValueListenerSupport listener) throws Exception
    {
        return subscribe(new String[] {name}, listener);
    }

    /**
     * Subscribes one listener to several variables, each heard of as by its own subscription.
     */
    public ISubscriber subscribe(String[] names, ValueListenerSupport listener) throws Exception
    {
        for (int i = 0; i < names.length; i++) {
            // All names are checked before anything is registered, so one unknown service leaves
            // no partial subscription. "PLC1.MW10" is looked up as "PLC1".
            if (TFProcess.getProcess().getFinder().getObject(Topic.serviceTopicOfControl(names[i])) == null) {
                throw new Exception("no service for " + names[i]);
            }
        }
        Subscriber subscriber = new Subscriber(names, listener);
        List current = new ArrayList();
        synchronized (this) {
            subscribers.add(subscriber);
            for (int i = 0; i < names.length; i++) {
                current.add(values.get(names[i]));
            }
        }
        for (int i = 0; i < names.length; i++) {
            // Names with no value yet are skipped, so their first publish reaches initValueChange
            // instead.
            if (current.get(i) != null) {
                subscriber.deliver(names[i], (IData) current.get(i));
            }
        }
        return subscriber;
    }

    public synchronized void unSubscribe(ISubscriber subscriber)
    {
        subscribers.remove(subscriber);
    }

    /**
     * Publishes the value of a variable; its subscribers hear of it when value or quality changed.
     */
    public void publish(String name, String value, int quality)
    {
        List listeners = new ArrayList();
        IData data = new Value(value, quality);
        synchronized (this) {
            Value old = (Value) values.get(name);
            // String.valueOf turns null into "null", so two null values compare equal. Publishing
            // "1" with quality 1 twice notifies only once, but changing the quality to 0 notifies
            // again.
            if (old != null && old.quality == quality && String.valueOf(old.value).equals(String.valueOf(value))) {
                return;
            }
            values.put(name, data);
            for (int i = 0; i < subscribers.size(); i++) {
                Subscriber s = (Subscriber) subscribers.get(i);
                if (s.names.contains(name)) {
                    listeners.add(s);
                }
            }
        }
        // Listeners run without the channel's lock held, so other threads can publish or subscribe
        // meanwhile.
        for (int i = 0; i < listeners.size(); i++) {
            ((Subscriber) listeners.get(i)).deliver(name, data);
        }
    }
}
