/*
 * Runs queued Job objects on a fixed number of worker threads that all pull from one shared
 * JobList. Each worker loops, taking a job and calling doJob, until cancel sets the stop flag and
 * stops the list, which hands blocked workers null so they leave their loop. An OutOfMemoryError
 * in a job is reported to the listener as RAM_FULL and the worker keeps running.
 */
package com.zentevo.services.datalogging;

import org.apache.log4j.Category;

public class JobThreadPool {
    private static final Category cat = Category.getInstance(PeriodicRecordRam.class.getName());
    private JobList jobList = new JobList();
    private ThreadFromJobThreadPool[] threads;
    private ErrorListener listener;
    /**
     * Volatile so that workers see the flag set by cancel without taking a lock.
     */
    private volatile boolean stop=false;
    public boolean media = false;

    public JobThreadPool(int length, ErrorListener listener)
    {
        stop=false;
        this.listener = listener;
        threads = new ThreadFromJobThreadPool[length];
        for (int i = 0; i < length; i++) {
            threads[i] = new ThreadFromJobThreadPool(this);
        }
        for (int i = 0; i < length; i++) {
            threads[i].start();
        }
    }

    public void addJob(Job job)
    {
        jobList.add(job);
    }

    public void addJob(Job job, String name)
    {
        job.Name = name;
        jobList.add(job);
    }

    public void cancel()
    {
        // The flag is set before the list is stopped so that workers woken with null exit their
        // loop instead of asking for another job.
        stop = true;
        jobList.stop();
        jobList = null;
        for (int i = 0; i < threads.length; i++) {
            threads[i]=null;
        }
    }

    /**
     * Worker thread that takes jobs from the pool's list and runs them
     */
    private static class ThreadFromJobThreadPool extends Thread {

        private final JobThreadPool pool;
        private ThreadFromJobThreadPool(JobThreadPool pool) {
            this.pool = pool;
        }
        public void run()
        {
            // Exceptions from doJob are logged so one failing job does not end the worker.
            while(!pool.stop) {
                try {
                Job job = pool.jobList.getAJob();
                if (job != null) {
                    job.doJob();
                }
                } catch (Exception e) {
                    cat.error("JOB FAILED : " + e);
                } catch (OutOfMemoryError out) {
                    cat.error("OUT OF MEMORY");
                    pool.listener.errorOccured(ErrorListener.RAM_FULL,"RAM FULL");
                }
            }
        }
    }
}
