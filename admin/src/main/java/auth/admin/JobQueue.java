/*
 * Runs reflective method calls one at a time on a single worker thread started by the constructor.
 * submit puts a JobQueueEntry into the sync or async queue under jobQueueLock and wakes the
 * worker. getNextJob takes every waiting sync job before any async one, and waits on the lock
 * while both queues are empty. A sync caller blocks on the entry's own monitor until run sets
 * done, then gets the result back or the stored exception rethrown; an async submit returns null
 * at once.
 */
package auth.admin;

import auth.sdk.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class JobQueue implements Runnable
{
    /**
     * Both queues are guarded by jobQueueLock; entries are taken from index 0, so each queue is
     * first in, first out.
     */
    private Vector syncQueue = new Vector(0), asyncQueue = new Vector(0);
    private Object jobQueueLock = new Object();
    
    /**
     * The worker thread starts before the constructor returns and then waits in getNextJob for the
     * first submit.
     */
    public JobQueue(String threadName)
    {
	(new Thread(this, threadName)).start();
    }

    private JobQueueEntry getNextJob()
    {
	synchronized (jobQueueLock)
	{
	    while (true)
	    {
		try
		{
		    // elementAt(0) on an empty Vector throws ArrayIndexOutOfBoundsException, and that
		    // exception serves as the emptiness test.
		    JobQueueEntry job = (JobQueueEntry)syncQueue.elementAt(0);
		    syncQueue.removeElementAt(0);
		    return job;
		}
		catch (ArrayIndexOutOfBoundsException ae) // syncQueue is empty
		{
		    try
		    {
			JobQueueEntry job = (JobQueueEntry)asyncQueue.elementAt(0);
			asyncQueue.removeElementAt(0);
			return job;
		    }
		    catch (ArrayIndexOutOfBoundsException ae2) // asyncQueue is empty
		    {
			// now we sleep...
			Log.debug("No jobs, sleeping");
			try
			{
			    // wait releases jobQueueLock so submit can add work; after any wakeup the outer
			    // loop checks both queues again.
			    jobQueueLock.wait();
			}
			catch (InterruptedException ie) 
			{}	    
		    }
		}
	    }
	}
    }

    public void run()
    {
	while (true)
	{
	    JobQueueEntry j = getNextJob();
	    synchronized (j)
	    {
		try
		{
		    // Exceptions thrown by the invoked method itself arrive wrapped in
		    // InvocationTargetException and end the process below.
		    j.result = j.method.invoke(j.object, j.args);
		}
		catch (IllegalAccessException iae)
		{
		    Log.unexpectedError("JobQueue.run: " + j.method + " " + j.args + " " + iae);
		    System.exit(1);
		}
		catch (InvocationTargetException ite)
		{
		    Log.unexpectedError("JobQueue.run: " + j.method + " " + j.args + " " + ite);
		    System.exit(1);
		}
		catch (NoClassDefFoundError ncdfe)
		{
		    Log.unexpectedError("JobQueue.run: " + j.method + " " + j.args + " " + ncdfe);
		    System.exit(1);
		}
		catch (Exception e)
		{
		    // Reached for failures of invoke itself, such as IllegalArgumentException for
		    // mismatched arguments; only sync callers get the exception, async ones are only
		    // logged.
		    j.exception = e;
		    if (!j.sync)
			Log.unexpectedError("exception in async job: " + e);
		}
		
		// done must be set before notifyAll, because submit's wait loop exits only once it sees
		// done as true.
		j.done = true;
		j.notifyAll();
	    }
	}
    }

    public Object submit(Object o, Method m, Object[] args, boolean sync)
	throws Exception
    {
	JobQueueEntry job = new JobQueueEntry(o, m, args, sync);

	// now I add it into the appropriate queue
	synchronized (jobQueueLock)
	{
	    if (job.sync)
	    {
		syncQueue.addElement(job);
	    }
	    else
	    {
		asyncQueue.addElement(job);
	    }
	    jobQueueLock.notifyAll();
	}
	
	if (!job.sync)
	{
	    return null;  // this is for an async job
	}
	
	// If the worker finished before this lock is taken, done is already true and wait is skipped,
	// so no wakeup is lost.
	synchronized (job)
	{
	    while (!job.done)
	    {
		try
		{
		    job.wait();
		}
		catch (InterruptedException ie)
		{
		    // After an interrupt the loop waits again, so a sync submit returns only once the job
		    // is done.
		    Log.unexpectedError("JobQueue.submit: " + ie);
		}
	    }
	}
	
 	if (job.exception != null)
	{
	    throw job.exception;
	}
	
	return job.result;
    }
}
