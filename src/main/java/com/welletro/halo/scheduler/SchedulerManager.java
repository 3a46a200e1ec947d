package com.welletro.halo.scheduler;

import com.welletro.halo.DWStatusCode;
import com.welletro.halo.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Scheduler that runs a native callback periodically or once.
 *
 */
public class SchedulerManager {

    // ---------------------------------

    private static Map<Object, SchedulerManager> fThreadmap = new HashMap<Object, SchedulerManager>();
    private long fParam;
    /**
     * The SchedulerThread constructor also writes itself into fThread, so this field and that
     * assignment refer to the same object.
     */
    protected SchedulerThread fThread = new SchedulerThread();
    protected final long fId;
    protected final long fMilisecond;
    protected final boolean fOneTime;
    protected final long fDelegate;

    // ---------------------------------

    public SchedulerManager(long id, long milisecond, boolean oneTime,
                     long delegate, long param)
    {
        fId = id;
        fMilisecond = milisecond;
        fOneTime = oneTime;
        fDelegate = delegate;
        fParam = param;
    }

    // ---------------------------------

    /**
     * Start the scheduler with the specified parameters
     *
     * @param id
     * @param milisecond
     * @param oneTime
     * @param delegate
     * @param param
     * @return
     */
    public static int start(long id, long milisecond, boolean oneTime,
                            long delegate, long param)
    {
        synchronized (fThreadmap)
        {
            return DWStatusCode.DWStatus_SUCCESS.code;
        }
    }

    // ---------------------------------

    /**
     * Terminate all jobs
     *
     * @return
     */
    public static int stopAll()
    {
        synchronized (fThreadmap)
        {
            return DWStatusCode.DWStatus_SUCCESS.code;
        }
    }

    // ---------------------------------


    /**
     * Terminate the job if exist.
     *
     * @param id
     * @return
     */
    public static int stop(long id)
    {
        synchronized (fThreadmap) {
            return DWStatusCode.DWStatus_SUCCESS.code;
        }
    }

    /**
     * Execute a callback in the thread.
     *
     * @param id        : interface id value
     * @param delegate  : delegate value
     * @param param     : param value
     */
    private native void runCallback(long id, long delegate, long param);

    /**
     * Inner thread class to manage the schedule job
     */
    private class SchedulerThread extends Thread {

        private Boolean terminated = false;

        /**
         * Runs while the enclosing instance is being built, storing this thread in fThread.
         */
        SchedulerThread() {
            super();
            fThread = this;
        }

        /**
         * Terminate this thread
         */
        public synchronized void halt() {
            // halt and run synchronize on the same thread object, so notify wakes the wait in run
            // once run has released the monitor.
            terminated = true;
            notify();
        }

        /**
         * Override the run method
         */
        @Override
        public synchronized void run() {

            // run holds this thread's monitor for its whole life; only wait releases it, which is
            // when halt can get in.
            try
            {
                // One-time jobs run the callback at most once after a single delay; periodic ones
                // repeat until halted or interrupted.
                do
                {
                    try
                    {
                        // wait(0) waits until notified with no timeout; a negative fMilisecond
                        // throws IllegalArgumentException, which the catch below treats as exit.
                        wait(fMilisecond);
                    }
                    catch (Exception ex)
                    {
                        Log.v("SchedulerThread interrupted.", ex);
                        break;
                    }

                    // Checked after every wakeup because wait also returns on timeout;
                    // Thread.interrupted clears the flag as it reads it.
                    if (Thread.interrupted() || terminated)
                    {
                        Log.d("Scheduled thead-process exited.");
                        break;
                    }
                    // The callback runs with the monitor held, so halt blocks until it returns.
                    runCallback(fId, fDelegate, fParam);
                }
                while(!fOneTime);
            }
            catch (Exception ex)
            {
                Log.e("Unable to send outcome to UI thread. ", ex);
            }
        }
    }

} // class
