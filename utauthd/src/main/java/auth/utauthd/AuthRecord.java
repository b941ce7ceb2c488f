/*
 * Tracks each terminal connection the daemon serves and speaks its line protocol. serve reads the
 * first message, which must be connReq, adds the record to the shared records list and lets
 * AuthModule pick a client. It then feeds every later message to that client, except controlRsp,
 * which goes to the attached Controller. The client calls back through the AccessControl methods.
 * connect obtains or reuses a session under a ticket limit and permits the terminal's address;
 * disconnect and end revoke that permit. status and getBySid walk the shared list under its lock,
 * and end removes the record once serve finishes.
 */
package auth.utauthd;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * One terminal connection: the module client that claimed it, its session and annotations.
 * Messages on the connection are a name line, key=value lines and a line "end".
 */
public class AuthRecord implements AccessControl {

    /**
     * The live records, guarded by synchronizing on this Vector.
     */
    private static Vector records = new Vector();

    /**
     * Sessions that may be started at once; guarded by the class lock.
     */
    private static int tickets;

    private Socket socket;
    private InetAddress address;
    private BufferedWriter out;
    /**
     * Parameters of the terminal's connReq. getName falls back to its sn value until a client is
     * selected, and connect reads its port value.
     */
    private Hashtable connReq;
    private AuthenticationClient client = null;
    /**
     * Set by connect and read from other threads by sid and revoke, hence volatile; null until
     * connect gets a session.
     */
    private volatile Session session = null;
    /**
     * True only between a granted permit and revoke, and changed only under this object's lock, so
     * an address is revoked at most once.
     */
    private boolean permitted = false;
    private volatile Controller controller = null;
    private Hashtable annotations = new Hashtable();

    private AuthRecord(Socket s, Hashtable connReq) throws IOException {
	socket = s;
	address = s.getInetAddress();
	// ISO-8859-1 matches the reader in serve, so each byte is one character both ways.
	out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "8859_1"));
	this.connReq = connReq;
    }

    /**
     * Sets how many connect calls may hold a ticket at the same time.
     */
    static synchronized void initTickets(int n) {
	tickets = n;
    }

    /**
     * Serves one terminal connection: connReq, the module's claim, then each message until
     * the connection or the client ends it.
     */
    static void serve(Socket s) {
	// Declared outside try so that finally can end a record that was already registered.
	AuthRecord ar = null;
	try {
	    BufferedReader in = new BufferedReader(
		    new InputStreamReader(s.getInputStream(), "8859_1"));
	    Hashtable param = new Hashtable();
	    String name = recv(in, param);
	    if (!"connReq".equals(name)) {
		Log.unexpectedError("AuthRecord: expected connReq, got " + name);
		return;
	    }
	    ar = new AuthRecord(s, param);
	    // Registered before the module is selected, so status lists the terminal under its sn
	    // while the claim is decided.
	    records.addElement(ar);
	    ar.client = AuthModule.select(param, ar);
	    if (ar.client == null) {
		ar.send("discInf", message("access", "denied", "cause", "not claimed"));
		return;
	    }
	    // A false result from the client's connReq ends the connection; finally still runs end.
	    if (!ar.client.connReq(param)) {
		return;
	    }
	    // A fresh table for each message, so a table already handed to the client or controller is
	    // never refilled by a later recv.
	    while ((name = recv(in, param = new Hashtable())) != null) {
		if (name.equals("controlRsp")) {
		    // Read into c once, because setController can clear the field from another thread
		    // between the check and the call.
		    Controller c = ar.controller;
		    if (c == null) {
			Log.notice("AuthRecord: no controller, dropping " + param);
		    } else {
			c.response(param);
		    }
		} else if (!ar.client.message(name, param)) {
		    break;
		}
	    }
	} catch (Exception e) {
	    Log.notice("AuthRecord.serve: " + e);
	} finally {
	    // ar is still null when the first message was not connReq or never arrived; then only the
	    // socket is closed.
	    if (ar != null) {
		ar.end();
	    }
	    try {
		s.close();
	    } catch (IOException e) {}
	}
    }

    /**
     * Reads one message into param; returns its name, or null at end of stream.
     */
    private static String recv(BufferedReader in, Hashtable param) throws IOException {
	String name;
	// Blank lines before the name are skipped.
	do {
	    name = in.readLine();
	} while (name != null && name.trim().length() == 0);
	String line;
	// Lines without "=" or starting with "=" are ignored, and a repeated key keeps its last value.
	// For example "a=b=c" gives key a with value "b=c".
	while ((line = in.readLine()) != null && !line.equals("end")) {
	    int i = line.indexOf('=');
	    if (i > 0) {
		param.put(line.substring(0, i), line.substring(i + 1));
	    }
	}
	// A stream that ends before "end" returns null, so a partial message is dropped even when its
	// name was read.
	return line == null ? null : name.trim();
    }

    /**
     * A message's parameters from key, value pairs.
     */
    private static Hashtable message(String... kv) {
	// kv alternates keys and values and must have even length; (access, denied, cause, x) gives
	// two entries.
	Hashtable m = new Hashtable(3);
	for (int i = 0; i < kv.length; i += 2) {
	    m.put(kv[i], kv[i + 1]);
	}
	return m;
    }

    /**
     * Revokes the permit first, then ends any control session and the client, and only then drops
     * the record from the list.
     */
    private void end() {
	revoke();
	Controller c = controller;
	if (c != null) {
	    c.destroy();
	}
	if (client != null) {
	    client.close();
	}
	records.removeElement(this);
    }

    /**
     * Synchronized with the permit step in connect, so a revoke cannot fall between the permit and
     * setting permitted; the flag makes a second call do nothing.
     */
    private synchronized void revoke() {
	if (permitted) {
	    permitted = false;
	    session.disconnect(address);
	}
    }

    static AuthRecord getBySid(SessionId sid) {
	synchronized (records) {
	    for (Enumeration e = records.elements(); e.hasMoreElements();) {
		AuthRecord ar = (AuthRecord)e.nextElement();
		// Compares string forms and returns the first record that matches, or null.
		if (sid.toString().equals(ar.sid())) {
		    return ar;
		}
	    }
	}
	return null;
    }

    private String sid() {
	// Reads the volatile field once, so the null check and getSid use the same session.
	Session s = session;
	return (s == null || s.getSid() == null) ? null : s.getSid().toString();
    }

    /**
     * One line per record: name, terminal address, session id (or -), annotations.
     */
    static void status(OutputStream os) throws IOException {
	PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "8859_1"));
	synchronized (records) {
	    for (Enumeration e = records.elements(); e.hasMoreElements();) {
		AuthRecord ar = (AuthRecord)e.nextElement();
		String sid = ar.sid();
		// Built under the records lock, so the list cannot change mid-walk. Annotations follow the
		// Hashtable's order, which is not fixed.
		StringBuffer sb = new StringBuffer(ar.getName())
		    .append(" ").append(ar.address.getHostAddress())
		    .append(" ").append(sid == null ? "-" : sid);
		for (Enumeration a = ar.annotations.keys(); a.hasMoreElements();) {
		    String key = (String)a.nextElement();
		    sb.append(" ").append(key).append("=").append(ar.annotations.get(key));
		}
		pw.println(sb.toString());
	    }
	}
	// The writer wraps os without closing it; the flush pushes out the buffered lines.
	pw.flush();
    }

    String getName() {
	return client == null ? (String)connReq.get("sn") : client.getGlobalName();
    }

    /**
     * Only one controller at a time; null clears it.
     */
    synchronized void setController(Controller c) {
	// Setting a controller while one is set throws. Clearing with null always works, and so does
	// setting one after a clear.
	if (c != null && controller != null) {
	    throw new IllegalStateException("controller already set for " + getName());
	}
	controller = c;
    }

    /**
     * Ends the terminal's connection after the session manager reported its session
     * terminated, or empty (then the session is destroyed too).
     */
    public void terminate(int joinCount, boolean isTerminated) {
	Log.notice("AuthRecord.terminate " + getName() + " joinCount=" + joinCount
		   + (isTerminated ? " terminated" : " empty"));
	// Hands the client an empty discReq, as serve would for one sent by the terminal.
	client.message("discReq", new Hashtable());
	// A session that was not terminated by the manager is empty, and the daemon destroys it
	// itself.
	if (!isTerminated) {
	    session.destroy();
	}
	// With the token file gone, the next connect for this name sees isNew and creates a new
	// session.
	tokenFile(getName()).delete();
	try {
	    // Closing the socket ends serve's read loop, so serve runs end.
	    socket.close();
	} catch (IOException e) {}
    }

    private static File tokenFile(String name) {
	// Dots become directory separators: TerminalId.D maps to tokenDir/TerminalId/D.
	return new File(Configuration.tokenDir + File.separator
			+ name.replace('.', File.separatorChar));
    }

    /**
     * The value of key in a Properties file, or dflt.
     */
    private static String lookup(String fileName, String key, String dflt) {
	Properties p = new Properties();
	// The file is read again on each call. An unreadable file is logged, and the lookup then gives
	// dflt.
	try {
	    InputStream is = new FileInputStream(fileName);
	    p.load(is);
	    is.close();
	} catch (IOException e) {
	    Log.configError("Cannot read " + fileName + ": " + e);
	}
	return p.getProperty(key, dflt);
    }

    // AccessControl

    public String mapModuleToGlobalName(String localName) {
	if (Configuration.namesFileName == null) {
	    return localName;
	}
	// A name missing from the file also maps to itself.
	return lookup(Configuration.namesFileName, localName, localName);
    }

    public String getDefaultSessionHost() {
	return Configuration.sessionHost;
    }

    public int getDefaultSessionPort() {
	return Configuration.sessionPort;
    }

    public String getServiceStartCommand(String sessionType) {
	// Gives null when the session type is not listed.
	return lookup(Configuration.sessionTypesFileName, sessionType, null);
    }

    public void send(String message, Hashtable param) {
	// Synchronized on out, so messages sent from the serve thread and from other threads do not
	// interleave their lines. Write errors are logged, not thrown.
	synchronized (out) {
	    try {
		out.write(message);
		out.newLine();
		for (Enumeration e = param.keys(); e.hasMoreElements();) {
		    Object key = e.nextElement();
		    out.write(key + "=" + param.get(key));
		    out.newLine();
		}
		out.write("end");
		out.newLine();
		out.flush();
	    } catch (IOException e) {
		Log.unexpectedError("AuthRecord.send: " + e);
	    }
	}
    }

    public void annotate(String key, String value) {
	// A null value removes the key, since a Hashtable cannot hold null values.
	if (value == null) {
	    annotations.remove(key);
	} else {
	    annotations.put(key, value);
	}
    }

    /**
     * Gets the terminal's session (a new one, unless its token file names one), starting the
     * session type's command for a new one, and permits the terminal on it.
     */
    public boolean connect(String reason) {
	// Blocks until a ticket is free; giveTicket in finally returns it on every path.
	takeTicket();
	try {
	    String name = client.getGlobalName();
	    File token = tokenFile(name);
	    // Checked before the Session is made. Only when no token file exists does the init command
	    // run and a token file get written.
	    boolean isNew = !token.exists();
	    Session s = new Session(name, client.getSessionManagerId());
	    // With no sid the manager gave no session, and the exception path sends discInf with
	    // access denied.
	    if (s.getSid() == null) {
		throw new IOException("no session from " + client.getSessionManagerId());
	    }
	    String sid = s.getSid().toString();
	    if (isNew) {
		// The init command runs through /bin/sh with the sid in its environment and shares the
		// daemon's output. It is started but not waited for.
		ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c",
						       client.getServiceInitCommand());
		pb.environment().put("CORONA_SESSION", sid);
		pb.inheritIO().start();
		// The token holds the sid and a newline; later connects only test whether the file exists.
		token.getParentFile().mkdirs();
		FileWriter fw = new FileWriter(token);
		fw.write(sid + "\n");
		fw.close();
	    }
	    // Set before the permit, so revoke and sid can see the session once permitted is true.
	    session = s;
	    synchronized (this) {
		// Permits the terminal's address with the port from its connReq. Doing this under this
		// lock pairs it with revoke.
		if (!s.connect(address, (String)connReq.get("port"))) {
		    throw new IOException("permit refused for " + sid);
		}
		permitted = true;
	    }
	    send("connInf", message("access", "granted", "cause", reason, "sid", sid));
	    return true;
	} catch (Exception e) {
	    Log.unexpectedError("AuthRecord.connect " + getName() + ": " + e);
	    send("discInf", message("access", "denied", "cause", String.valueOf(e)));
	    return false;
	} finally {
	    giveTicket();
	}
    }

    /**
     * Revokes any permit before telling the terminal; this does not close the connection.
     */
    public void disconnect(String reason) {
	revoke();
	send("discInf", message("cause", reason));
    }

    private static synchronized void takeTicket() {
	// Waits on the class lock while no ticket is left; an interrupt is ignored and the wait goes
	// on.
	while (tickets <= 0) {
	    try {
		AuthRecord.class.wait();
	    } catch (InterruptedException e) {}
	}
	tickets--;
    }

    private static synchronized void giveTicket() {
	tickets++;
	// Wakes every waiter, and each one rechecks the count, so only as many proceed as there are
	// tickets.
	AuthRecord.class.notifyAll();
    }
}
