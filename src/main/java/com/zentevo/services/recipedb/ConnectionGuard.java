/*
 * Shares one JDBC connection among its callers and repairs it when asked. A caller that hit a
 * failure calls wakeUp, and the guard's own thread checks the connection, swaps in a new one if
 * needed and runs the callback. The constructor connects at once, so every guard starts with an
 * open connection. Wake-ups are served only after start.
 */
package com.zentevo.services.recipedb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Category;

/**
 * Holds the connection to the recipe database. Woken after a failure, it checks the connection on
 * its own thread; when the connection is no longer valid it reconnects and runs onReconnect, which
 * prepares the statements anew on the new connection.
 */
public class ConnectionGuard extends Thread
{
    final static private Category cat = Category.getInstance(ConnectionGuard.class.getName());

    private final String url;
    private final String user;
    private final String password;
    private final Runnable onReconnect;
    private Connection connection;
    /**
     * Set by wakeUp and cleared by run. Several wake-ups during one check collapse into a single
     * further check.
     */
    private boolean woken;

    public ConnectionGuard(String url, String user, String password, Runnable onReconnect) throws SQLException
    {
        super("ConnectionGuard");
        // A daemon thread, so a guard that was never closed does not keep the JVM running.
        setDaemon(true);
        this.url = url;
        this.user = user;
        this.password = password;
        this.onReconnect = onReconnect;
        connection = DriverManager.getConnection(url, user, password);
    }

    public synchronized Connection getConnection()
    {
        return connection;
    }

    public synchronized void wakeUp()
    {
        woken = true;
        notifyAll();
    }

    public void run()
    {
        try {
            while (true) {
                synchronized (this) {
                    while (!woken) {
                        wait();
                    }
                    woken = false;
                }
                // Runs outside the monitor, so callers of getConnection are not blocked during the
                // validity check or the reconnect.
                check();
            }
        } catch (InterruptedException e) {
            // closed
        }
    }

    private void check()
    {
        try {
            if (getConnection().isValid(5)) {
                return;
            }
            cat.warn("ConnectionGuard::check(): connection lost, reconnecting to " + url);
            try {
                getConnection().close();
            } catch (SQLException e) {
                // the old connection is dropped anyway
            }
            Connection renewed = DriverManager.getConnection(url, user, password);
            // Assigned under the lock so that other threads see the new connection through the
            // synchronized getConnection. onReconnect then runs on this thread and prepares its
            // statements on that connection.
            synchronized (this) {
                connection = renewed;
            }
            onReconnect.run();
        } catch (SQLException e) {
            cat.error("ConnectionGuard::check(): could not reconnect: " + e.getMessage());
        }
    }

    public void close()
    {
        interrupt();
        try {
            getConnection().close();
        } catch (SQLException e) {
            cat.error("ConnectionGuard::close(): " + e.getMessage());
        }
    }
}
