/*
 * Holds one queued reflective call and, after the worker runs it, its result or exception together
 * with the done flag.
 */
package auth.admin;

import java.lang.reflect.Method;

public class JobQueueEntry
{
    public Object object;
    public Method method;
    public Object[] args;
    public boolean sync;

    public Object result;
    public boolean done = false;
    public Exception exception;

  
    public JobQueueEntry(Object o, Method m, Object[] a, boolean s)
    {
	object = o;
	method = m;
	args = a;
	sync = s;
    }
}
