/*
 * Runs a process from one XML file. main takes the file path, calls start and adds a shutdown hook
 * that calls stop. start copies every property element into FCHMIConfig, then handles each service
 * element in document order. For each one it instantiates the named class, reads the nested data
 * elements and calls setup. It registers the service with the finder if it is an IService, then
 * calls init and start and runs it on a thread named after it. stop undoes this in reverse order.
 */
package com.zentevo.framework;

import com.zentevo.data.MultiData;
import com.zentevo.template.AbstractService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The runtime process: reads one XML configuration file and runs the services it names.
 * <pre>
 * &lt;runtime&gt;
 *   &lt;property name="datalogging.buffersize" value="10"/&gt;
 *   &lt;service name="PLC1" class="com.zentevo.services.plc.Plc"&gt;
 *     &lt;data name="SIGNATURE"&gt;STATION:1.0&lt;/data&gt;
 *     &lt;data name="VARIABLES"&gt;&lt;data name="MW10"/&gt;&lt;/data&gt;
 *   &lt;/service&gt;
 * &lt;/runtime&gt;
 * </pre>
 * A data element with children is a Configurator whose children keep the file's order; one without
 * children is its text.
 */
public class TFProcess
{
    private static final Category cat = Category.getInstance(TFProcess.class.getName());

    /**
     * Set at the very beginning of start, so services calling getProcess during setup, init or
     * start already see this instance. Channel.subscribe relies on it for its finder lookup.
     */
    private static TFProcess process;

    private final Channel channel = new Channel();
    private final Finder finder = new Finder();
    private final List services = new ArrayList();

    public static TFProcess getProcess()
    {
        return process;
    }

    public Channel getChannel()
    {
        return channel;
    }

    public Finder getFinder()
    {
        return finder;
    }

    /**
     * The service of that name, or null.
     */
    public AbstractService getService(String name)
    {
        for (int i = 0; i < services.size(); i++) {
            AbstractService service = (AbstractService) services.get(i);
            // Returns the first match in start order, so with duplicate names the earlier service
            // wins.
            if (service.getName().equals(name)) {
                return service;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1) {
            System.err.println("usage: TFProcess <configuration file>");
            System.exit(1);
        }
        final TFProcess started;
        try {
            started = start(new File(args[0]));
        } catch (Exception e) {
            System.err.println("TFProcess: " + args[0] + ": " + e);
            System.exit(1);
            return;
        }
        // Service threads are not daemons, so the JVM keeps running after main returns, and the
        // hook stops the services when it exits.
        Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
    }

    /**
     * Loads the configuration, then creates, initializes and starts each service in the file's order,
     * each running on its own thread. When one fails, the services already started are stopped.
     */
    public static TFProcess start(File configuration) throws Exception
    {
        process = new TFProcess();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configuration).getDocumentElement();
        // Searches all descendants, so nested property elements count too. A repeated name keeps
        // the last value.
        NodeList properties = root.getElementsByTagName("property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            FCHMIConfig.properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
        }
        NodeList serviceElements = root.getElementsByTagName("service");
        try {
            for (int i = 0; i < serviceElements.getLength(); i++) {
                Element element = (Element) serviceElements.item(i);
                String name = element.getAttribute("name");
                // The class needs an accessible no-argument constructor and must extend
                // AbstractService, or the cast throws.
                AbstractService service = (AbstractService) Class.forName(element.getAttribute("class"))
                        .getDeclaredConstructor().newInstance();
                MultiData data = new Configurator();
                readData(element, data);
                service.setup(name, data);
                // Registration happens before init, so a service can subscribe during init to
                // itself or to services earlier in the file. Subscribing to a later one fails with
                // "no service for".
                if (service instanceof IService) {
                    process.finder.register(name, (IService) service);
                }
                cat.info("starting service " + name);
                service.init();
                service.start();
                // Added only after start returns, so a service whose init or start threw is not
                // stopped by the recovery below.
                process.services.add(service);
                Thread thread = new Thread(service::run, name);
                thread.start();
            }
        } catch (Exception e) {
            // Stops the services already added, then rethrows the original failure to the caller.
            process.stop();
            throw e;
        }
        return process;
    }

    private static void readData(Element parent, MultiData data)
    {
        // Only direct children are walked here. Deeper levels are handled by the recursive call.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("data")) {
                Element element = (Element) n;
                // Counts descendants, so any nested data element makes this a Configurator.
                // Otherwise the trimmed text is stored, e.g. " STATION:1.0 " gives "STATION:1.0".
                if (element.getElementsByTagName("data").getLength() > 0) {
                    Configurator child = new Configurator();
                    readData(element, child);
                    data.setData(element.getAttribute("name"), child);
                } else {
                    data.setData(element.getAttribute("name"), element.getTextContent().trim());
                }
            }
        }
    }

    /**
     * Stops the services, the last started first.
     */
    public void stop()
    {
        // Walks backwards so that services stop in the reverse of their start order.
        for (int i = services.size() - 1; i >= 0; i--) {
            AbstractService service = (AbstractService) services.get(i);
            cat.info("stopping service " + service.getName());
            service.stop();
        }
    }
}
