/*
 * A blocking FIFO queue of Job objects, linked through each job's next field and guarded by this
 * object's monitor. add appends a job and wakes one waiting consumer. getAJob blocks until a job
 * arrives, and returns null once stop has been called.
 */
package com.zentevo.services.datalogging;

import org.apache.log4j.Category;

public class JobList {
    private static final Category cat = Category.getInstance(JobList.class.getName());
    private Job head = null;
    private Job tail = null;
    private boolean stop = false;
    public synchronized void add(Job job)
    {
        if (cat.isDebugEnabled() && (job.Name != null)) {
            cat.debug("Begin Add job" + job.Name);
        }
        job.next =  null;
        if (tail == null) {
            head = job;
            tail = job;
        } else {
            tail.next = job;
            tail = job;
        }
        notify();
        if (cat.isDebugEnabled() && (job.Name != null)) {
            cat.debug("End Add job" + job.Name);
        }
    }

    public synchronized void stop()
    {
        stop = true;
        notifyAll();
    }

    public synchronized Job getAJob()
    {
        while (! stop) {
            if (head == null && tail == null) {
                 try {
                    wait();
                 } catch (InterruptedException ie) {}
            }
            // Checked after every wake so that stop releases blocked consumers with null even when
            // jobs are still queued.
            if (stop) { return null; }
            Job result = head;
            if (head == tail) {
                head = null;
                tail = null;
            } else {
                head = head.next;
            }
            // Result is null after an interrupted or spurious wake with the queue still empty; the
            // loop then waits again instead of returning.
            if (result != null) {
                if (cat.isDebugEnabled() && (result.Name != null)) {
                    cat.debug("End get job normally " + result.Name);
                }
                return result;
            }
        }
        return null;
    }
}
