/*
 * Runs a pool of controller threads, each serving one control connection at a time for an
 * AuthRecord. begin hands the reader, writer and record to an idle Control from the static pool,
 * or to a new one, through setParam, which wakes that Control's run loop. run reads commands until
 * one fails or the peer quits: either "quit", or "request <name>" followed by key=value lines
 * ending in "end". Valid requests are checked, forwarded with ar.send, and answered with "ok".
 * response writes replies to the peer; destroy ends the connection, after which run returns the
 * Control to the pool or lets its thread end. The pool is guarded by its own lock, each Control's
 * fields by the Control's.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Processes control commands for an AuthRecord, using a pool of threads.
 */
class Control implements Runnable, Controller {

    /**
     * Idle controllers; begin takes from the front and run adds back at the end, both while
     * holding this Vector's lock.
     */
    private static Vector threads = new Vector();

    /**
     * Numbers only the threads that begin creates.
     */
    private static int ccount;

    private BufferedReader in = null;
    private PrintWriter out = null;
    private AuthRecord ar;
    private Thread thread;
    /**
     * True while a connection is attached; run waits for it, and destroy clears it so that a
     * request in progress is dropped.
     */
    boolean valid = false;

    private Control() {
	valid = false;
    }

    /**
     * Fills the pool with Configuration.controllers idle threads; begin also works when the pool
     * is empty.
     */
    public static void init() {
	for (int i=0; i<Configuration.controllers; i++) {
	    Control w = new Control();
	    w.thread = new Thread(w,"Control" + i);
	    w.thread.start();
	    threads.addElement(w);
	}
    }

    /**
     * Gives the streams and record to an idle controller, or to a new one with its own thread when
     * none is idle. If the record refuses the controller, a new controller is destroyed, an idle
     * one goes back to the pool, the connection is closed and the call returns without error.
     */
    public static void begin(BufferedReader in, BufferedWriter bw, 
		       AuthRecord ar) throws IOException{
	Control control = null;
	if (in == null || bw == null) {
	    throw new IOException("Control.begin: no IO");
	}
	if (ar == null) {
	    throw new IOException("Control.begin: no AuthRecord");
	}
	// Auto-flush makes each println reach the peer at once.
	PrintWriter out = new PrintWriter(bw,true);
	
	synchronized (threads) {
	    if (threads.isEmpty()){
		control = new Control();
		// Parameters are set before the thread starts, so its run loop finds valid true and skips
		// the wait.
		if (control.setParam(in, out, ar)) {
		    control.thread = new Thread(control, 
						"Control" + ccount++);
		    control.thread.start();
		} else { 
		    control.destroy();
		    control = null;
		    out.close();
		}
	    } else {
		// Takes the oldest idle controller; setParam wakes its waiting thread.
		control = (Control)threads.elementAt(0);
		threads.removeElementAt(0);
		if (!control.setParam(in, out, ar)) {
		    threads.addElement(control);
		    control = null;
		    out.close();
		}
	    }
	}
    }

    /**
     * Attaches the record first; if ar.setController throws, nothing is stored and false is
     * returned. On success it notifies the waiting run loop, which needs this method to hold the
     * Control's lock.
     */
    private synchronized boolean setParam(BufferedReader in, 
					  PrintWriter out, AuthRecord ar) 
	    throws IOException { 
	if (in == null || out == null) {
            Log.unexpectedError("Control.setParam null in/out");
	    throw new IOException("setSocket: no IO");
	}
	if (ar == null) {
            Log.unexpectedError("Control.setParam null ar");
	    throw new IOException("begin: null AuthRecord");
	}
	try {
	    ar.setController(this);
	} catch (Exception e) {
            Log.unexpectedError("Control.setParam failed: " + e);
	    return false;
	}
	this.ar = ar;
	this.in = in;
	this.out = out;
	valid = true;
	this.notify();
	return true;
    }

    public void run() {			     
	while (true) {
	    synchronized (this) {
	        // An interrupt is logged and the wait resumes; the loop rechecks valid after every
	        // wake-up.
	        while (!valid) {
		    try {
		        wait();
		    } catch (InterruptedException e) {
			Log.unexpectedError("Control: " + e);
		    }
		}
	    }
	    while (true) {
		if (!processCommand()) {
		    break;
		}
	    };
	    // Sends quit to the peer, then detaches. Example: with controllers=2 and two idle entries
	    // already pooled, the break ends this thread instead of pooling it.
	    synchronized (this) {
	        if (out != null) {
	            out.println("quit");
	        }
	        destroy();
	            /*  Make ourselves available again */
	        synchronized (threads) {
		    if (threads.size() < Configuration.controllers) {
		        threads.addElement(this);
		    } else {
		        break;
		    }
	        }
	    }
	}
    }

    /**
     * Returns true to keep reading and false to end the connection. An empty line has no token and
     * is ignored. A line other than quit or request <name> ends the connection, and so do a read
     * error and end of input.
     */
    private boolean processCommand() {
	String line;
	try {
            line = recv(in);
        } catch (Exception e) {
	    Log.unexpectedError("Control: recv " + e);
            return false;
        }
	if (line == null) {
	    return false;
	}

        StringTokenizer st = new StringTokenizer(line, " ");
        String command;

        try {
            command = st.nextToken();
        } catch (Exception e) {
            return true;
        }
            
        if (command.equals("quit"))
            return false;

        if (!command.equals("request")) {
            Log.unexpectedError("Control: unknown command: " + command);
            return false;
	}
        
	try {
            command = st.nextToken();
	} catch (Exception e) {
            Log.unexpectedError("Control: input error: " + e);
            return false;
	}

	Hashtable param;
	try {
	    param = parse(in);
	} catch (Exception e) {
	    Log.debug("Control.processCommand: while reading parameters: " + e);
	    return false;
	}
	if (param == null) {
	    Log.unexpectedError("Control: invalid parameters");
	    return false;
	}
	// Rechecked under the lock because destroy may have run on another thread while the parameters
	// were being read.
	synchronized (this) {
	    if (!valid) {
		return false;
	    }
	    boolean result;
            if (command.equals("load")) {
	        result = load(param);
	    } else if (command.equals("catc_uht")) {
		result = catc_uht(param);
            } else if (command.equals("dispsha1")) {
		result = dispsha1(param);
            } else if (command.equals("annotate")) {
		result = annotate(param);
            } else if (command.equals("apdu")) {
		result = apdu(param);
	    } else {
		Log.unexpectedError("Control: unknown command: " + command);
		return false;
            }
	    // A handler that returns false ends the connection without writing ok.
	    if (result) {
	        out.println("ok");
	    } else {
		return false;
	    }
	}
	return true;
    }

    /* This will read the command parameters until there is an error or
       the "end" keyword is encountered 
     */
    private Hashtable parse(BufferedReader in) throws IOException {

	// Splits each line at its first '=', so file=a=b gives key file and value a=b, and a later
	// duplicate key replaces the earlier one. A line without '=' or starting with it, including a
	// blank line, makes the result null. End of input ends the list as end does.
	Hashtable param = new Hashtable(3);
	while (true) {
	    String line = recv(in);
 	    if (line == null || line.equals("end")) {
		break;
	    }
	    int i = line.indexOf('=');
	    if (i > 0) {
		String paramName  = line.substring(0,i);
		String value  = line.substring(i+1);
		param.put(paramName,value);
	        Log.debug("Control.parse: " + paramName + "=" + value);
	    } else { 
                //XXX - should a blank line be an error?
	        Log.unexpectedError("Control.parse: invalid parameter");
		return null;
	    }
	}
	return param;
    }

    private boolean load(Hashtable param) {
	String value;
	int nValidParams = 0;

	// When loading is disabled, the reason is also written to the peer as an error line.
	if (!Configuration.allowFWLoad) {
	    String msg = "utload command is disabled";
	    Log.unexpectedError("Control.load: " + msg);
	    out.println("error: " + msg);
	    return false;
	}

	// flash is optional and counted only when present; file is required.
	value = (String)param.get("flash");
	if (value != null) {
	    nValidParams += 1;
	    if (!value.equals("true") && !value.equals("false")) {
	        Log.unexpectedError("Control.load: invalid flash param");
		return false;
	    }
	}

	value = (String)param.get("file");
	if (value == null) {
	    Log.unexpectedError("Control.load: invalid file param");
	    return false;
	}
	nValidParams += 1;
	// The name is resolved under /tftpboot; after canonicalisation it must still lie there and
	// must be a readable regular file.
	File firmwareDir = new File(File.separator + "tftpboot");
	File firmware = new File(File.separator
				+ "tftpboot" + File.separator + value);
	if (!isWithin(firmwareDir, firmware)
	    || !firmware.canRead() || !firmware.isFile()) {
	    Log.unexpectedError("Control.load: invalid file param:"+value);
	    return false;
	}
	// Rejects any key beyond those counted: {file, flash} passes with 2, while {file, foo} fails
	// with 1 counted against a size of 2.
	if (param.size() != nValidParams) {
	    Log.unexpectedError("Control.load: extraneous parameters: " + param);
	    return false;
	}
	// The command key is added after the size check so that it is not counted.
	param.put("command", "load");
	ar.send("controlInf", param);
	return false;
    }

    /* The annotate command adds "x_" to the front of the keys in the
     * hashtable.
     */
    private boolean annotate(Hashtable param) {
	// Checks every key in a first pass and changes nothing unless all of them pass. Keys get an x_
	// prefix unless they already have one, so idle and x_idle name the same key, which needs true
	// or false. Any other key is allowed only when allowAnnotations is set; an empty table passes
	// with nothing applied.
	String value;
	String key;
	boolean error = false;

        // First check for errors...
        for (Enumeration e=param.keys(); e.hasMoreElements();) {
	    String origkey = (String)e.nextElement();
	    value = (String)param.get(origkey);

            // add prefix for comparing keys
	    if (!origkey.startsWith("x_"))
		key = "x_" + origkey;
	    else
		key = origkey;

	    if (key.equals("x_idle")) {
		if (!value.equals("true") && !value.equals("false")) {
	            Log.unexpectedError("Control.annotate: bad value: "
					+ origkey + "=" + value);
		    error = true;
	        }
	    }
	    else {
		if (!Configuration.allowAnnotations) {
		    //XXX - should this only be a debug??
		    Log.unexpectedError("Control.annotate: bad key: "
				    + origkey);
		    error = true;
	        }
	    }
        }

        if (!error) {
            // Then do the annotation
	    for (Enumeration e=param.keys(); e.hasMoreElements();) {
        	String origkey = (String)e.nextElement();
	        value = (String)param.get(origkey);
        
	        // add prefix to keys 
		if (!origkey.startsWith("x_"))
		    key = "x_" + origkey;
		else
		    key = origkey;

	        ar.annotate(key, value);
            }
	    return true;
        }
            return false;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the added trailing separator
     * keeps /tftpbootx/f from matching /tftpboot. A path that cannot be resolved counts as
     * outside.
     */
    private static boolean isWithin(File dir, File file) {
	try {
	    String base = dir.getCanonicalPath();
	    if (!base.endsWith(File.separator)) {
		base += File.separator;
	    }
	    return file.getCanonicalPath().startsWith(base);
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Forwarded without checks, tagged with the command name.
     */
    private boolean dispsha1(Hashtable param) {
	param.put("command", "dispsha1");
	ar.send("controlInf", param);
	return true;
    }

    private boolean catc_uht(Hashtable param) {
	String value;
	int tokenctr = 0;
	int channel;
	int amp;
	int test;

	// A missing key gives parseInt null, which throws NumberFormatException and is reported like a
	// bad number. Accepted ranges: test 0 or 1, channel 0 to 4, amp 0 to 8.
	try {
	value = (String)param.get("test");
	test =  Integer.parseInt(value);
	if (test != 0 && test != 1) {
	    Log.unexpectedError("Control.catc_uht: invalid test param");
	    return false;
	}
	    tokenctr++;

	value = (String)param.get("channel");
	channel =  Integer.parseInt(value);
	if (channel < 0 || channel > 4) {
	    Log.unexpectedError("Control.catc_uht: invalid channel param");
	    return false;
	}
	    tokenctr++;

	value = (String)param.get("amp");
	amp =  Integer.parseInt(value);
	if (amp < 0 || amp > 8) {
	    Log.unexpectedError("Control.catc_uht: invalid amp param");
	    return false;
	}
	    tokenctr++;
	} catch (NumberFormatException e) {
	    Log.unexpectedError("Control.catc_uht: invalid param: " + e);
	    return false;
	}

	// All three keys are required, so any other key makes the size exceed 3.
	if (param.size() != tokenctr) {
	    Log.unexpectedError("Control.catc_uht: " + "extraneous parameters: " + param);
	    return false;
	}
        
	param.put("command", "catc_uht");
	ar.send("controlInf", param);
	return true;
    }

    private boolean apdu(Hashtable param) {
	// Sent under apduInf rather than controlInf, with the same value as the command key.
	param.put("command", "apduInf");
	ar.send("apduInf", param);
	return true;
    }

    private static String recv(BufferedReader in) throws IOException {
	String result;
	// readLine returns null at end of stream, which the callers treat as the peer having closed.
	result = in.readLine();
        Log.debug("Control.recv returns: " + result);
        return result;
    }

    /**
     * Holding the Control's lock keeps a reply from mixing with the ok that processCommand writes
     * under the same lock. Null values are written as two double quotes, and a null table gives an
     * empty begin/end block. After destroy, the reply is logged and dropped.
     */
    public synchronized void response(Hashtable param) {
	if (out == null) {
            Log.unexpectedError("Control.response: out=null");
            Log.notice("discarding response: " + param);
	    return;
	}
        out.println("begin response");
	if (param != null) {
	    for (Enumeration e = param.keys(); e.hasMoreElements();) {
	        String key = (String) e.nextElement();
	        String value = (String) param.get(key);
                if (value == null) {value = "\"\"";}
	        out.println(key + "=" + value);
	    }
	}
        out.println("end");
    }

    /**
     * Does not interrupt the calling thread, so run can call it on itself. It clears the record's
     * controller, logging any failure, and closes both streams, ignoring close errors.
     */
    public synchronized void destroy() {
	valid = false;
	if (thread != null) {
	    if (thread != Thread.currentThread()) {
		thread.interrupt();
	    }
	    thread = null;
	}
	if (ar != null) {
	    try{
		ar.setController(null);
	    } catch (Exception e){
		Log.unexpectedError("Control.destroy: "
			    + "unable to clear controller: " +e);
	    }
	    ar = null;
	}
	if (in != null) {
	    try{
                in.close();
	    } catch (Exception e){}
	    in = null;
	}
	if (out != null) {
	    try{
                out.close();
	    } catch (Exception e){}
	    out = null;
	}
    }	
}
