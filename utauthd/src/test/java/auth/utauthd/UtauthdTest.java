/*
 * Integration tests that run the daemon and a session manager as separate Java processes from the
 * project root, configure them in a temporary directory with fresh ports, and then act as
 * terminals and control clients over sockets. start builds auth.props from the sample plus the
 * ports and token directory. It also writes a TerminalId configuration listing A to E and denying
 * X, a session type that appends each new session id to a file, and an equivalence mapping B to A.
 * The tests check protocol replies, the status listing on the callback port and the lines each
 * process prints. All tests share both processes and the temporary directory, and one test
 * restarts the session manager.
 */
package auth.utauthd;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the session manager stand-in and utauthd as the README does, with the sample auth.props
 * on free ports, and plays terminals over sockets.
 */
public class UtauthdTest
{
    /**
     * Upper bound in milliseconds for every wait on output, status, connection or socket read.
     */
    static final long TIMEOUT = 20000;
    static File root, dir;
    /**
     * smPort is for the session manager, port for terminals, and cbport for the callback port that
     * answers status and control.
     */
    static int smPort, port, cbport;
    static Program sm, daemon;

    /** A started program whose output lines are kept. */
    static class Program
    {
	Process process;
	List<String> lines = new ArrayList<>();

	Program(String... command) throws IOException
	{
	    // Runs from the project root with stderr merged into the output, so await also sees error
	    // messages.
	    process = new ProcessBuilder(command).directory(root).redirectErrorStream(true).start();
	    BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    // A reader thread appends every line and wakes await; lines is the lock for both sides.
	    new Thread(() -> {
		try {
		    for (String line; (line = r.readLine()) != null; )
			synchronized (lines) { lines.add(line); lines.notifyAll(); }
		} catch (IOException e) {}
	    }).start();
	}

	/** Waits for an output line holding part. */
	String await(String part) throws InterruptedException
	{
	    long end = System.currentTimeMillis() + TIMEOUT;
	    synchronized (lines) {
		while (true) {
		    // Rescans every line on each wake, so a line printed before the call also matches. The
		    // first matching line is returned.
		    for (String line : lines)
			if (line.contains(part)) return line;
		    long left = end - System.currentTimeMillis();
		    // Fails the test once the deadline has passed.
		    assertTrue("no line with \"" + part + "\" in " + lines, left > 0);
		    lines.wait(left);
		}
	    }
	}

	long count(String part)
	{
	    // Counts the matching lines printed so far, without waiting.
	    synchronized (lines) { return lines.stream().filter(l -> l.contains(part)).count(); }
	}
    }

    static Program utauthd(String... args) throws IOException
    {
	List<String> command = new ArrayList<>(List.of(java(), "-cp",
	    "admin/target/classes:utauthd/target/classes", "auth.utauthd.utauthd"));
	command.addAll(List.of(args));
	return new Program(command.toArray(new String[0]));
    }

    static String java()
    {
	return System.getProperty("java.home") + "/bin/java";
    }

    static int freePort() throws IOException
    {
	// Binding port 0 lets the system choose a free port, which is released when the socket closes
	// so a process can bind it.
	try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static void write(String name, String text) throws IOException
    {
	File f = new File(dir, name);
	// Creates parent directories such as policy or bad/policy.
	f.getParentFile().mkdirs();
	Files.writeString(f.toPath(), text);
    }

    @BeforeClass
    public static void start() throws Exception
    {
	// root is the parent of the working directory, and the relative paths below resolve against
	// it.
	root = new File("..").getCanonicalFile();
	dir = Files.createTempDirectory("utauthd").toFile();
	smPort = freePort();
	port = freePort();
	cbport = freePort();
	// Properties.load keeps the last value for a repeated key, so the appended ports and tokenDir
	// override the sample's.
	write("auth.props", Files.readString(new File(root, "utauthd/etc/auth.props").toPath())
	      + "\nport=" + port + "\ncbport=" + cbport + "\nsessionPort=" + smPort
	      + "\ntokenDir=" + dir + "/tokens\n");
	write("policy/default", "TerminalId -c " + dir + "/TerminalId.conf\n");
	// Ids A to E are listed; the begin/end block sets allow=false for X, which the denial test
	// expects to see as an explicit denial.
	write("TerminalId.conf", "terminalId.A\nterminalId.B\nterminalId.C\nterminalId.D\nterminalId.E\n"
	      + "begin\nterminalId=X\nallow=false\nend\n");
	// Every new session runs this and appends its id to the started file that the first test
	// checks.
	write("sessionTypes", "default=echo \"$CORONA_SESSION\" >> " + dir + "/started\n");
	// B maps to A, so B reuses A's session in the first test.
	write("token.equiv", "TerminalId.B=TerminalId.A\n");
	startSessionManager();
	daemon = utauthd("-c", dir + "/auth.props");
	// Tests start only after the daemon reports its module loaded.
	daemon.await("1 authentication module loaded.");
    }

    static void startSessionManager() throws Exception
    {
	// Runs the Java source file directly, listening on smPort.
	sm = new Program(java(), "stubs/SessionManagerStandIn.java", String.valueOf(smPort));
	sm.await("session manager on port");
    }

    @AfterClass
    public static void stop()
    {
	daemon.process.destroy();
	sm.process.destroy();
    }

    /** A terminal connection that has sent its connReq. */
    static class Terminal
    {
	Socket socket;
	BufferedReader in;
	PrintWriter out;

	Terminal(String sn) throws Exception
	{
	    // Retries until the daemon accepts connections on port.
	    await("listening", () -> {
		try {
		    socket = new Socket("localhost", port);
		    return true;
		} catch (ConnectException e) {
		    return false;
		}
	    });
	    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
	    out = new PrintWriter(socket.getOutputStream(), true);
	    // The serial number and type sc with id 42 give the x_token=sc.42 annotation, and port
	    // 5000 appears in the manager's permit.
	    send("connReq", "sn=" + sn, "type=sc", "id=42", "port=5000");
	}

	void send(String... lines)
	{
	    for (String line : lines) out.println(line);
	    out.println("end");
	}

	/** Reads the next message, which must be the one named. */
	Map<String, String> read(String name) throws IOException
	{
	    // Fails unless the next line is the expected name; each line up to "end" is split at its
	    // first "=".
	    assertEquals(name, in.readLine());
	    Map<String, String> param = new HashMap<>();
	    for (String line; !(line = in.readLine()).equals("end"); )
		param.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
	    return param;
	}
    }

    static List<String> status() throws IOException
    {
	return callBack("status");
    }

    /** Sends lines to the callback port; the lines it answers until it closes the connection. */
    static List<String> callBack(String lines) throws IOException
    {
	try (Socket s = new Socket("localhost", cbport)) {
	    // Lines are read until the daemon closes the connection, and the timeout bounds each read.
	    s.setSoTimeout((int) TIMEOUT);
	    new PrintWriter(s.getOutputStream(), true).println(lines);
	    return new BufferedReader(new InputStreamReader(s.getInputStream())).lines().toList();
	}
    }

    /** Asks until the answer is true. */
    static void await(String what, Callable<Boolean> check) throws Exception
    {
	long end = System.currentTimeMillis() + TIMEOUT;
	// Polls every 100 ms until check is true or the deadline fails the test.
	while (!check.call()) {
	    assertTrue("not " + what, System.currentTimeMillis() < end);
	    Thread.sleep(100);
	}
    }

    static void awaitStatus(String line) throws Exception
    {
	await("in status: " + line, () -> status().contains(line));
    }

    static String id(String sid)
    {
	// The part after the last colon: localhost:1:999 gives 999, the form the manager's log lines
	// use.
	return sid.substring(sid.lastIndexOf(':') + 1);
    }

    @Test
    public void listedTerminalGetsSessionListedAndReused() throws Exception
    {
	Terminal t = new Terminal("A");
	Map<String, String> connInf = t.read("connInf");
	assertEquals("granted", connInf.get("access"));
	String sid = connInf.get("sid");
	// Lines starting with "< " are commands the session manager received.
	sm.await("< create TerminalId.A");
	sm.await("< permit " + id(sid) + " 127.0.0.1 5000");
	String listed = "TerminalId.A 127.0.0.1 " + sid;
	awaitStatus(listed + " x_token=sc.42");
	// Removing the card clears the annotation, and inserting id 43 sets the new value.
	t.send("infoReq", "event=remove", "type=sc", "id=42");
	awaitStatus(listed);
	t.send("infoReq", "event=insert", "type=sc", "id=43");
	awaitStatus(listed + " x_token=sc.43");
	File started = new File(dir, "started");
	// The session type's command ran with this session's id.
	await("started", () -> started.exists() && Files.readString(started.toPath()).contains(sid));

	t.send("discReq");
	// discReq gets discInf and then the close, and the manager is asked to revoke the address.
	assertEquals("discReq-or-terminated", t.read("discInf").get("cause"));
	assertNull(t.in.readLine());
	sm.await("< revoke " + id(sid) + " 127.0.0.1");

	// The token file left by the first connect makes A reuse its sid. B, mapped to A, gets the
	// same sid, so create was sent only once.
	assertEquals(sid, new Terminal("A").read("connInf").get("sid"));
	assertEquals(sid, new Terminal("B").read("connInf").get("sid"));
	assertEquals(1, sm.count("< create TerminalId.A"));
    }

    @Test
    public void deniedAndUnlistedTerminalsAreRefused() throws Exception
    {
	Terminal denied = new Terminal("X");
	// X matches the allow=false block; "nobody" is listed by no module, so no client claims it.
	assertEquals(Map.of("access", "denied", "cause", "explicit denial"), denied.read("discInf"));
	assertNull(denied.in.readLine());
	Terminal unlisted = new Terminal("nobody");
	assertEquals(Map.of("access", "denied", "cause", "not claimed"), unlisted.read("discInf"));
	assertNull(unlisted.in.readLine());
    }

    @Test
    public void missingPropertiesBadOptionOrBadModuleConfigurationEndWithStatus1() throws Exception
    {
	Program p = utauthd("-c", dir + "/missing.props");
	assertEquals(1, p.process.waitFor());
	p.await("Cannot read properties file");
	p = utauthd("-x");
	assertEquals(1, p.process.waitFor());
	// An unknown option also ends with status 1.
	p.await("Invalid option: \"-x\"");
	// TerminalId's configuration ends inside a begin block
	write("bad/auth.props", "moduleDir=TerminalId/target\npolicy=default\nsessionTypesFile=x\n");
	write("bad/policy/default", "TerminalId -c " + dir + "/bad/TerminalId.conf\n");
	write("bad/TerminalId.conf", "terminalId.A\nbegin\nterminalId=B\n");
	// A separate free port keeps this run from clashing with the shared daemon.
	p = utauthd("-c", dir + "/bad/auth.props", "-p", String.valueOf(freePort()));
	assertTrue(p.process.waitFor(TIMEOUT, TimeUnit.MILLISECONDS));
	assertEquals(1, p.process.exitValue());
    }

    @Test
    public void controlSessionRelaysToTheTerminalUntilARejectedRequest() throws Exception
    {
	Terminal t = new Terminal("C");
	String sid = t.read("connInf").get("sid");
	try (Socket c = new Socket("localhost", cbport)) {
	    PrintWriter out = new PrintWriter(c.getOutputStream(), true);
	    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
	    // The control line names the sid; each request is then a name line, key=value lines and
	    // "end".
	    out.println("control " + sid + "\nrequest dispsha1\nfile=x\nend");
	    assertEquals("ok", in.readLine());
	    // The request reaches the terminal as controlInf carrying command and its parameters.
	    assertEquals(Map.of("command", "dispsha1", "file", "x"), t.read("controlInf"));
	    t.send("controlRsp", "command=dispsha1", "result=ok");
	    assertEquals("begin response", in.readLine());
	    // The reply's parameter order is not fixed, so it is compared as a set.
	    assertEquals(Set.of("command=dispsha1", "result=ok"), Set.of(in.readLine(), in.readLine()));
	    assertEquals("end", in.readLine());
	    // A second control session on the same terminal is closed without a reply.
	    assertEquals(List.of(), callBack("control " + sid));	// one control session a terminal
	    // This request is answered with quit, and the daemon closes the control connection.
	    out.println("request catc_uht\ntest=1\nchannel=9\namp=2\nend");
	    assertEquals("quit", in.readLine());
	    assertNull(in.readLine());
	}
	assertEquals(List.of("quit"), callBack("control " + sid + "\nrequest catc_uht\ntest=1\nchannel=2\nend"));
	// The first annotate is answered ok and sets idle; the second is answered quit, so color never
	// appears in status.
	assertEquals(List.of("ok", "quit"), callBack("control " + sid
	    + "\nrequest annotate\nidle=true\nend\nrequest annotate\ncolor=red\nend"));
	awaitStatus("TerminalId.C 127.0.0.1 " + sid + " x_idle=true x_token=sc.42");
	t.send("discReq");
	t.read("discInf");
	// A sid with no record gets "invalid sessionId", and an unknown command gets no answer at all.
	assertEquals(List.of("invalid sessionId"), callBack("control localhost:1:999"));
	assertEquals(List.of(), callBack("bogus"));
    }

    @Test
    public void sessionManagerLostDuringARequestRefusesTheTerminalThenIsReconnected() throws Exception
    {
	sm.process.destroy();
	sm.process.waitFor();
	// If the daemon was connected to the manager, wait until it has seen the connection drop.
	if (daemon.count("established communication") > 0) daemon.await("readLine returns null");
	try (ServerSocket fake = new ServerSocket(smPort)) {
	    fake.setSoTimeout((int) TIMEOUT);
	    Terminal t = new Terminal("E");
	    t.socket.setSoTimeout((int) TIMEOUT);
	    try (Socket request = fake.accept()) {
		// The daemon's first line carries the callback host, port and cookie in fields 1 to 3.
		String[] callback = new BufferedReader(new InputStreamReader(request.getInputStream()))
		    .readLine().split(" ");
		new PrintWriter(request.getOutputStream(), true).println("OK/callback");
		// Attaches to the callback port with the cookie, as the manager would.
		try (Socket attached = new Socket(callback[1], Integer.parseInt(callback[2]))) {
		    new PrintWriter(attached.getOutputStream(), true)
			.println("attach localhost:" + smPort + " " + callback[3]);
		    assertEquals("create TerminalId.E",
				 new BufferedReader(new InputStreamReader(attached.getInputStream())).readLine());
		}	// dropped before the reply
	    }
	    // Because the socket closed before any reply, the terminal is refused.
	    assertEquals("denied", t.read("discInf").get("access"));
	}
	startSessionManager();
	// After the restart the daemon reconnects and grants the same terminal.
	assertEquals("granted", new Terminal("E").read("connInf").get("access"));
    }

    @Test
    public void terminatedAndEmptySessionsEndTheTerminal() throws Exception
    {
	Terminal t = new Terminal("D");
	String sid = t.read("connInf").get("sid");
	// Path built as in tokenFile for TerminalId.D.
	File token = new File(dir, "tokens/TerminalId/D");
	assertTrue(token.exists());
	// Tells the manager through its input to terminate the session, which ends the terminal and
	// deletes the token.
	sm.process.getOutputStream().write(("terminate " + id(sid) + "\n").getBytes());
	sm.process.getOutputStream().flush();
	assertEquals("discReq-or-terminated", t.read("discInf").get("cause"));
	assertNull(t.in.readLine());
	assertFalse(token.exists());

	t = new Terminal("D");
	String sid2 = t.read("connInf").get("sid");
	// With the token gone, the next connect creates a new session.
	assertNotEquals(sid, sid2);
	try (Socket join = new Socket("localhost", smPort)) {
	    // A join is sent on a separate connection; the manager answers OK/join and a connect line
	    // carrying the terminal's address and port.
	    new PrintWriter(join.getOutputStream(), true).println("join " + id(sid2));
	    BufferedReader in = new BufferedReader(new InputStreamReader(join.getInputStream()));
	    assertEquals("OK/join", in.readLine());
	    assertEquals("connect 127.0.0.1 5000", in.readLine());
	}
	assertEquals("discReq-or-terminated", t.read("discInf").get("cause"));
	assertNull(t.in.readLine());
	// The manager then receives destroy, the step terminate takes for a session that was not
	// terminated, and the token is deleted again.
	sm.await("< destroy " + id(sid2));
	assertFalse(token.exists());
    }
}
