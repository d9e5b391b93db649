package com.zentevo.services.datalogging;

/**
 * A unit of work of the job pools: JobList links the queued jobs through next, and a pool thread
 * runs doJob.
 */
public abstract class Job {
    /**
     * Shown in the job list's debug log lines; may be null.
     */
    public String Name;
    Job next;

    public abstract void doJob();
}
