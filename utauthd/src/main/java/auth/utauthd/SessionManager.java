package auth.utauthd;

import auth.admin.JobQueue;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

//	Client side of the shared connection to a utsessiond.  Sends
//	create, permit, revoke and destroy requests and handles the
//	terminated/empty notifications coming back from it.

public final class SessionManager implements SessionListener,Runnable
{
	private String shostname		= "localhost";
	private int sport				= Configuration.sessionPort;
	private String cookie;
	private volatile Socket socket;
	private BufferedReader smin;
	private volatile BufferedWriter smout;
					//	requests sent and still waiting for a reply, in send order

	private Vector fifo = new Vector();

					//	needed for the cached session managers

	private static Hashtable managers = new Hashtable(2);
	private static int smcount;
	private static Random random = new SecureRandom();

	public String toString()
	{
		return "{shostname="+shostname+","+
			"sport="+sport+","+
			"cookie="+cookie+","+
			"socket="+socket+","+
			"smin="+smin+","+
			"smout="+smout+","+
			"fifo="+fifo+","+
			"}";
	}

	private static String makeCookie()
	{
		synchronized(random)
		{
			// On SecureRandom, setSeed adds to the existing seed rather than replacing it.
			random.setSeed(System.currentTimeMillis() ^ random.nextLong());
			long n = random.nextLong();
			if(n<0) n = -n;
			// The cookie is the decimal text of the flipped value; cookieMatch compares it as a
			// string.
			String cookie = String.valueOf(n);
			random.setSeed(System.currentTimeMillis() ^ random.nextLong());
			return cookie;
		}
	}

	//	Retrieve an existing instance of SessionManager for this
	//	utsessiond so that we may make use of the existing shared
	//	connection.  If one does not exist, create one, connect
	//	to the utsessiond machine and mark it in the Hashtable.

	public static synchronized SessionManager getSessionManager(
		String sessionManagerId)
	{
		// Only managers that finished connecting are cached. The class lock is held for the whole
		// wait below, so other callers block for up to 10 seconds.
		SessionManager sm = (SessionManager)managers.get(sessionManagerId);

					//	If there is no pending SessionManager and
					//	no SessionManager hooked to socket,
					//	or that one has lost its connection,
					//	create new one.

		if(sm==null || !sm.isConnected())
		{
			try
			{
				// A name without both "host" and "port" parts, or with a non-numeric port, throws
				// here and the caller gets null.
				sm = new SessionManager(sessionManagerId);
			}
			catch(Exception e)
			{
				return null;
			}

								//	wait for server to connect

			synchronized(sm)
			{
				Log.notice("SessionManager.getSessionManager: "+
				"Initiate callback to utsessiond at "+ sessionManagerId);

				// The callback must be registered before utsessiond is asked to connect back, so
				// its incoming connection can be matched to this manager.
				CallBack.setupCallBack(sm);
				// The result is not used; success is judged only by isConnected after the wait.
				sm.initiateCallback();

				try
				{
					// setSocket's notifyAll ends this wait early; otherwise it gives up after
					// 10000 ms.
					sm.wait(10000);
				}
				catch(InterruptedException e)
				{
					Log.unexpectedError(
					"SessionManager.getSessionManager: "+e);
				}

				if(sm.isConnected())
				{
					managers.put(sessionManagerId, sm);
				}
				else
				{
					CallBack.clearCallBack(sm);
				}

			}
		}

		// A new manager that could not connect is returned as null.
		if(!sm.isConnected()) return null;

		return sm;
	}

	//	When we set up the connection to the utsessiond, we
	//	supply a cookie as an additional level of sanity
	//	checking.  The second part of the connection is to
	//	start a thread to process commands.

	//	At most one SessionManager exists per utsessiond "host:port";
	//	instances are obtained through getSessionManager.

	private SessionManager(String name)
	{
		shostname		= Configuration.sessionHost;
		sport			= Configuration.sessionPort;

		// The name is "host:port", e.g. "h:7000" gives shostname "h" and sport 7000.
		StringTokenizer st = new StringTokenizer(name, ":");

		String host = st.nextToken();
		if(host!=null) shostname = host;

		String portStr = st.nextToken();
		if(portStr!=null) sport = Integer.valueOf(portStr).intValue();

		// The cookie is sent with the callback request and checked again by cookieMatch when
		// utsessiond connects back.
		cookie			= makeCookie();
	}

	private boolean initiateCallback()
	{
		String ahost		= "localhost";
		int aport			= Configuration.cbport;
		String acookie		= cookie;
		Socket cbs			= null;
		BufferedReader in	= null;
		BufferedWriter out	= null;

		String line;

		try
		{
			// A short-lived request connection, separate from the shared one that utsessiond later
			// opens to our callback port.
			cbs = new Socket(shostname, sport);
			// A silent server makes readLine throw after 5 seconds, which takes the failure path.
			cbs.setSoTimeout(5000);

			out = new BufferedWriter(new OutputStreamWriter(
				cbs.getOutputStream(), "8859_1"));
			String attachMsg = "callback " + ahost + " " + aport + " " + acookie;

			Log.debug("Sending request: \"callback " + ahost + " " + aport +
				" ...\" to " + shostname + ":" + sport);

			out.write(attachMsg); out.newLine(); out.flush();

			in = new BufferedReader(new InputStreamReader(
				cbs.getInputStream(), "8859_1"));

			Log.debug("Waiting for response");

			// A null line (server closed without replying) falls through to "unknown response".
			line = in.readLine();

			Log.debug("Received response: \"" + line + "\"");
		}
		catch(IOException e)
		{
			in      = null;
			out		= null;

			Log.unexpectedError("SessionManager.initiateCallback: during send: "+e);

			if(cbs!=null)
			{
				try
				{
					cbs.close();
				}
				catch(IOException e1) {}

				cbs = null;
			}

			return false;
		}

		if(cbs!=null)
		{
			try
			{
				cbs.close();
			}
			catch(IOException e) {}

			cbs = null;
		}

		Log.debug("SessionManager.initiateCallback: "+
			"response: \""+line+"\" ");

		String prefix =
		"SessionManager.initiateCallback "+shostname+":"+aport+" ";

		if("OK/callback".equals(line))
		{
			Log.notice(prefix+"established communication");
			return true;
		}

		if("ERR/NotPermitted".equals(line))
		{
			Log.unexpectedError(prefix+
			"is not configured to talk to this utauthd");
			return false;
		}

		if("ERR/Duplicate".equals(line))
		{
			Log.configError(prefix+"claims to be already connected");
			return false;
		}

		if("ERR/ConnectFail".equals(line))
		{
			Log.unexpectedError(prefix+"was not able to talk to this utauthd");
			return false;
		}

		Log.unexpectedError(prefix+"unknown response: \""+line+"\"");

		return false;

	}

	public SessionId sessionFactory(String sessionName)
	{
		SessionId sessionId = null;

					//	given an existing token, just re-read it

		sessionId = readActiveSessionId(sessionName);
		// A session token already on disk is reused and no create is sent.
		if(sessionId!=null) return sessionId;

		String msg = "create " + sessionName;

		Log.debug("SessionManager.sessionFactory: sending: \"" + msg + "\"");

		String line;

		try
		{
			Hashtable req	= request(null, msg);
			line			= confirmation(req);
		}
		catch(Exception e)
		{
			Log.unexpectedError(
			"SessionManager.sessionFactory: Cannot send create: "+e);
			return null;
		}

		if(!line.startsWith("OK/create"))
		{
			Log.unexpectedError(
			"SessionManager.sessionFactory: unable to create new session: \""+
			line+"\"");
			return null;
		}

		// The reply has the form "OK/create <sid>"; the second token is the session id.
		StringTokenizer st				= new StringTokenizer(line, " ");
		st.nextToken();
		String sid						= st.nextToken();

		try
		{
			sessionId = new SessionId(sid);
		}
		catch(Exception e)
		{
			Log.unexpectedError(
			"SessionManager.sessionFactory:invalid SID from utsessiond: "+e);
			return null;
		}

		Log.debug("SessionManager.sessionFactory: "+
		"CORONA_SESSION="+sessionId);

		return sessionId;
	}

	//	Read an existing session from a token file if possible.
	//	Assume that the file has the format
	//
	// 		<sessionId>

	public static SessionId readActiveSessionId(String sessionName)
	{
		BufferedReader in = null;
		SessionId sessionId = null;

		try
		{
			// Dots in the name become path separators, e.g. "a.b" reads tokenDir/a/b.
			File sessionFile = new File(Configuration.tokenDir +
				File.separator + sessionName.replace('.', File.separatorChar));

			if(sessionFile.exists())
			{
				in = new BufferedReader(new InputStreamReader(
					new FileInputStream(sessionFile), "8859_1"));

				sessionId = new SessionId(in.readLine());
				in.close();
				in = null;
			}
		}
		catch(Exception e)
		{
			// Any failure to open, read or parse the file leaves the result null.
			if(in!=null)
			{
				try
				{
					in.close(); in = null;
				} catch(Exception e1) {}
			}
		}

		Log.debug("readActiveSessionId "+sessionName+" "+sessionId);

		return sessionId;
	}

	private Hashtable request(SessionId sid, String message) throws IOException
	{
		Hashtable request = new Hashtable(2);

		// A Hashtable cannot hold null values, so sid is stored only when given.
		if(sid!=null) request.put("sid", sid);

		request.put("message", message);
		request.put("thread", Thread.currentThread());
		request.put("done", Boolean.FALSE);

		// Queueing and writing under one lock keeps fifo in the same order as the requests on the
		// wire, which run relies on to pair replies. Once run has lost the connection, smout is
		// null, or the write fails on the closed socket.
		BufferedWriter out = smout;
		if(out==null) throw new IOException("not connected to "+shostname+":"+sport);
		synchronized(out)
		{
			fifo.addElement(request);

			Log.debug("SessionManager.request: \""+message+"\"");

			out.write(message); out.newLine(); out.flush();
		}

		return request;
	}

	private String confirmation(Hashtable request)
	{
		synchronized(request)
		{
			// Only run sets done. An interrupt is logged and the wait resumes.
			while(!((Boolean)request.get("done")).booleanValue())
			{
				try
				{
					request.wait();
				}
				catch(InterruptedException e)
				{
					Log.unexpectedError("SessionManager.confirmation: "+e);
				}
			}
		}

		String result = (String)request.get("result");

		Log.debug("SessionManager.confirmation: \""+result+"\"");

		return result;
	}

	private void empty(String msg, boolean terminate)
	{
		StringTokenizer st	= new StringTokenizer(msg, " ");
		String sidstr;
		String jcstr;

		// The message is "<keyword> <sid> [joinCount]"; a missing join count counts as 0.
		st.nextToken();
		sidstr					= st.nextToken();

		try
		{
			jcstr = st.nextToken();
		}
		catch(NoSuchElementException e)
		{
			jcstr				= "0";
		}

		int joinCount = Integer.parseInt(jcstr);

		if(sidstr!=null)
		{
			SessionId sid;

			try
			{
				sid = new SessionId(sidstr);
			}
			catch(Exception e)
			{
				Log.unexpectedError("SessionManager "+
				(terminate?"terminate":"empty")+"(\""+msg+
				"\"): invalid SessionId");
				return;
			}

			AuthRecord ar = AuthRecord.getBySid(sid);
			if(ar==null)
			{
				Log.notice((terminate?"TERMINATE":"EMPTY")+
					": inactive session");
			}
			else if(Configuration.terminateEnable)
			{
				// The call goes to the job queue so the reader thread is not held up while the
				// session is torn down.
				terminate(ar, joinCount, terminate);
			}
			else
			{
				Log.notice((terminate?"TERMINATE":"EMPTY")+
					": empty session cleanup is disabled");
			}

			return;
		}

		Log.unexpectedError("SessionManager.empty: bad argument: \""+msg+"\"");
	}

	//	Submit an AuthRecord.terminate call to the "Terminator"
	//	job queue instead of running it on this thread.

	private static void terminate(AuthRecord ar, int joinCount, boolean isTerminated)
	{
		try
		{
			// The arguments must match AuthRecord.terminate(int, boolean), as resolved in the
			// static initializer.
			jobQueue.submit(
				ar,
				m_terminate,
				new Object[]{
					Integer.valueOf(joinCount),
					Boolean.valueOf(isTerminated)},
				false);
		}
		catch(Exception e)
		{
			Log.unexpectedError("SessionManager.terminate: "+e);
		}
	}

	public boolean permit(SessionId sessionId, InetAddress ipAddr, String port)
	{
		String msg = "permit "+sessionId.getId()+" "+
		ipAddr.getHostAddress()+" "+port;

		Log.debug("SessionManager.permit: request \""+msg+"\"");

		Hashtable req;
		try
		{
			req = request(sessionId, msg);
		}
		catch(IOException ioe)
		{
			Log.unexpectedError("SessionManager.permit: "+ioe);
			return false;
		}

		String line = confirmation(req);

		if(line.startsWith("OK/permit"))
		{
			return true;
		}

		Log.unexpectedError("SessionManager.permit: line=\""+line+"\"");
		return false;
	}

	public boolean revoke(SessionId sessionId, InetAddress ipAddr)
	{
		String msg = "revoke " + sessionId.getId() + " " + ipAddr.getHostAddress();

		Log.debug("revoke request: "+msg);

		Hashtable req;
		try
		{
			req = request(sessionId, msg);
		}
		catch(Exception e)
		{
			Log.unexpectedError("revoke error: "+e);
			return false;
		}

		String line = confirmation(req);

		if(line.startsWith("OK/revoke"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean destroySession(SessionId sessionId)
	{
		// The stack trace is logged at debug level to record which path asked for the destroy.
		Throwable trace = new Throwable("SessionManager.destroySession: ");
		trace.fillInStackTrace();

		ByteArrayOutputStream baos	= new ByteArrayOutputStream();
		PrintWriter pw 				= new PrintWriter(baos);

		trace.printStackTrace(pw);
		pw.flush();

		Log.debug(baos.toString());

		String msg = "destroy " + sessionId.getId();

		Hashtable req;
		try
		{
			req = request(sessionId, msg);
		}
		catch(Exception e1)
		{
			Log.unexpectedError("destroy error: "+e1);
			return false;
		}

		String line = confirmation(req);

		if(line.startsWith("OK/destroy"))
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	public boolean cookieMatch(String cin)
	{
		// A null cookie on either side never matches.
		if(cin != null && cookie != null && cookie.equals(cin))
		{
			Log.debug("SessionManager.cookieMatch: OK");
			return true;
		}

		if(cin!=null)
		{
			Log.debug("SessionManager.cookieMatch: no <"+cin+">");
		}
		else
		{
			Log.debug("SessionManager.cookieMatch: no (null)");
		}

		return false;
	}

	/**
	 * Synchronized so the notifyAll below can wake the thread waiting on this manager in
	 * getSessionManager.
	 */
	public synchronized void setSocket(Socket s)
	{
		Log.debug("SessionManager.setSocket: Hello");

		socket = s;

		try
		{
			socket.setSoTimeout(Configuration.smtimeout);
		}
		catch(java.net.SocketException se)
		{
			Log.unexpectedError("Cannot set socket timeout: "+se);
		}

		Log.debug("SessionManager.setSocket: 2");

		try
		{
			smin      = new BufferedReader(new InputStreamReader(
				socket.getInputStream(), "8859_1"));
		}
		catch(IOException ioe)
		{
			Log.unexpectedError("Cannot derive BufferedReader: "+ioe);
			smin = null;

			try
			{
				socket.close();
				Log.debug("SessionManager.setSocket: 4");
			}
			catch(IOException ioe2)
			{
				Log.debug("SessionManager.setSocket: 5 "+ioe2);
			}

			socket = null;
		}

		Log.debug("SessionManager.setSocket: 6");

		try
		{
			if(socket!=null)
			{
				smout = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream(), "8859_1"));
			}
		}
		catch(IOException ioe)
		{
			Log.unexpectedError("Cannot derive BufferedOutputStream: "+ioe);
			smout = null;
			try { socket.close(); } catch(IOException ioe2) {}
			socket = null;
		}

		// smcount gives each reader thread a distinct name.
		new Thread(this, "SessionManager"+smcount++).start();

		Log.debug("SessionManager.setSocket: 8");
		// Called only after the streams and reader thread are set up, so the waiter sees the final
		// socket state.
		notifyAll();
		Log.debug("SessionManager.setSocket: 9");
	}

	public boolean isConnected()
	{
		return socket!=null;
	}

	public void run()
	{
		String result;

		for(;;)
		{
			try
			{
				// A read error or timeout (smtimeout) drops the connection and ends this thread.
				result = smin.readLine();
			}
			catch(Exception e)
			{
				Log.unexpectedError("SessionManager.run: "+e);
				smin = null; smout = null;
				try { socket.close(); } catch(Exception e1) {}
				socket = null;
				failPending();
				return;
			}

			if(result==null)
			{
				Log.unexpectedError("SessionManager.run: readLine returns null");

				smin = null; smout = null;

				try { socket.close(); } catch(Exception e) {}

				socket = null;
				failPending();
				return;
			}

			// "terminated" and "empty" lines are sent by utsessiond on its own and do not answer a
			// queued request. Every other line answers the oldest one.
			Log.debug("SessionManager.run: <"+result+">");

					//	This is potentially a termination request sent
					//	by the utsessiond or a confirmation of one of
					//	our internal requests.  In case of the revocation
					//	requests, we need to look at the response

			if(result.startsWith("terminated"))
			{
				empty(result, true);
				continue;
			}

			if(result.startsWith("empty"))
			{
				empty(result, false);
				continue;
			}

			Hashtable req;

			try
			{
				// A reply with no pending request ends the whole process.
				req = (Hashtable)fifo.elementAt(0);
				fifo.removeElementAt(0);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				Log.unexpectedError("SessionManager.run: "+
				"No job to match with \""+result+"\" "+
				inverse()+e+normal());
				System.exit(1);
				continue;
			}

			synchronized(req)
			{
				// The result is stored before done is set, both under the request lock that
				// confirmation waits on.
				req.put("result", result);
				req.put("done", Boolean.TRUE);
				req.notifyAll();
			}
		}
	}


	//	The connection is gone: every request still waiting for
	//	a reply gets a failure, so that no confirmation waits for ever.

	private void failPending()
	{
		while(!fifo.isEmpty())
		{
			Hashtable req = (Hashtable)fifo.remove(0);

			synchronized(req)
			{
				req.put("result", "ERR/ConnectionLost");
				req.put("done", Boolean.TRUE);
				req.notifyAll();
			}
		}
	}

	private String normal() { return "\033[0m"; }
	private String bold()		{ return "\033[1m"; }
	private String underline()	{ return "\033[4m"; }
	private String inverse()	{ return "\033[7m"; }

	private static JobQueue jobQueue = null;

	private static Method m_terminate = null;

	static
	{
		Log.debug("Initializing Terminator");

		jobQueue = new JobQueue("Terminator");

		try
		{
			// AuthRecord.terminate(int, boolean) is looked up once and used for every submitted
			// termination job. If it is missing, the process exits.
			m_terminate = AuthRecord.class.getMethod(
						"terminate",
						new Class[] {Integer.TYPE, Boolean.TYPE});
		}
		catch (NoSuchMethodException nsm)
		{
			Log.configError("Cannot get AuthRecord.terminate method"+nsm);
			System.exit(1);
		}

		Log.debug("Terminator Initialized");
	}
}
