package auth.utauthd;

import auth.sdk.Log;

import java.net.Socket;
import java.util.Vector;

/**
 * Serves terminal connections, using a pool of threads.
 */
class Worker implements Runnable {

    /**
     * Idle workers, guarded by synchronizing on this Vector. run puts a worker back only while
     * fewer than Configuration.workers are idle; past that, its thread ends.
     */
    private static Vector threads = new Vector();

    private static int wcount;

    private Socket socket = null;

    private Worker() {
    }

    /**
     * Starts the fixed pool. Each thread waits in run until begin hands it a connection.
     */
    public static void init() {
	for (int i = 0; i < Configuration.workers; i++) {
	    threads.addElement(start(new Worker()));
	}
    }

    private static Worker start(Worker w) {
	new Thread(w, "Worker" + wcount++).start();
	return w;
    }

    /**
     * Gives the terminal connection to an idle worker, or to a new one when none is idle.
     */
    public static void begin(Socket s) {
	Worker w;
	synchronized (threads) {
	    if (threads.isEmpty()) {
		w = start(new Worker());
	    } else {
		w = (Worker)threads.elementAt(0);
		threads.removeElementAt(0);
	    }
	}
	w.setSocket(s);
    }

    private synchronized void setSocket(Socket s) {
	socket = s;
	this.notify();
    }

    /**
     * Each cycle serves one terminal connection until it ends.
     */
    public void run() {
	while (true) {
	    Socket s;
	    synchronized (this) {
		while (socket == null) {
		    try {
			wait();
		    } catch (InterruptedException e) {
			Log.unexpectedError("Worker: " + e);
		    }
		}
		s = socket;
	    }
	    AuthRecord.serve(s);
	    synchronized (this) {
		socket = null;
	    }
	    /*  Make ourselves available again */
	    synchronized (threads) {
		if (threads.size() < Configuration.workers) {
		    threads.addElement(this);
		} else {
		    return;
		}
	    }
	}
    }
}
