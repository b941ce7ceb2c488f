/*
 * Runs one background listener that accepts callback connections on a configured port and
 * dispatches one text command per connection. An attach line hands the socket to the registered
 * SessionListener whose cookie matches, status writes AuthRecord state and closes, and control
 * passes the streams to Control for the session named by a session id. Listeners are added and
 * removed through static methods, and init must run before any connection is accepted. Connections
 * are handled one at a time on the listener thread, in arrival order.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class CallBack implements Runnable
{
    /**
     * Counter used only to number the listener thread's name.
     */
    private static int cbcount = 0;
    private ServerSocket callBackSocket;
    /**
     * Shared registry scanned by attach; because it is a Vector, each individual add, remove and
     * lookup call is synchronized.
     */
    private static Vector sessionListener = new Vector(); // SessionListener
    private static CallBack callBack = null;

    private CallBack()
    {
	Log.unexpectedError("attempt to instantiate CallBack()");
    } //CallBack()


    /**
     * Removing first keeps a listener from being listed twice when it is set up again.
     */
    public static void setupCallBack(SessionListener sl)
    {
		clearCallBack(sl);
		sessionListener.addElement(sl);
    } //setupCallBack()


    public static void clearCallBack(SessionListener sl)
    {
		sessionListener.removeElement(sl);
    } //clearCallBack()


    /**
     * Only the first call creates the socket and starts the thread named CallBack0; later calls,
     * even with another port, do nothing.
     */
    public static void init(int cbport) {
		Log.debug("CallBack.init(" + cbport + ")");
		if (callBack == null) {
			callBack = new CallBack(cbport);
			new Thread(callBack, "CallBack" + cbcount++).start();
		}
    } //init()


    private CallBack(int cbport)
    {
		Log.debug("CallBack(" + cbport + ")");
		// init checks the same field first, so this is not reached through init; the branch only
		// logs and still goes on to open a socket.
		if (callBack != null) {
			Log.configError("attempt to instantiate CallBack 2nd time.");
		}

		try {
			// If the port cannot be bound the field stays null, and run exits at once.
			callBackSocket = new ServerSocket(cbport);
		}
		catch (IOException e) {
			Log.configError("Cannot open call back socket on port " + cbport + ": " + e);
		}
    } //CallBack()


    public void run()
    {
		BufferedReader in;
		Socket s;

		Log.debug("CallBack.run()");
		// the constructor has logged why the port could not be opened
		if (callBackSocket == null) {
			return;
		}

		while (true) {
			s = null;
			try {
				s = callBackSocket.accept();
				// The read timeout from Configuration bounds how long a silent peer can stall the
				// single listener thread; a timeout on the first read lands in the catch below.
				s.setSoTimeout(Configuration.cbtimeout);
				Log.debug("CallBack accept: T.O.=" + Configuration.cbtimeout
							+ " client=" + s.getInetAddress().getHostAddress()
							+ "/" + s.getPort());
			}
			catch (IOException e) {
				Log.unexpectedError("Cannot accept on socket: " + e);
				if (s != null) {
					try {
						s.close();
					}
					catch (Exception e1) {}
					s = null;
				}
				return;
			}

			String line;
			try {
				in = new BufferedReader(new
						InputStreamReader(s.getInputStream(), "8859_1"));
				line = recv(in);
			}
			catch (Exception e) {
				Log.unexpectedError("CallBack.run init in:" + e);
				if (s != null) {
					try {
						s.close();
					}
					catch (Exception e1) {}
					s = null;
				}
				continue;
			}
			// peer closed the connection without sending a command
			if (line == null) {
				Log.unexpectedError("CallBack: malformed command");
				close(s);
				continue;
			}
			// Tokens are split on spaces or tabs; for example "attach host:1234 abc" gives command
			// attach, then host:1234, then cookie abc.
			StringTokenizer st = new StringTokenizer(line, " \t");
			String command = null;
			try {
				command = st.nextToken();
				Log.debug("command=" + command);
			}
			catch (NoSuchElementException e) {
				Log.unexpectedError("CallBack: malformed command");
				close(s);
				continue;
			}
			if (command.equals("attach")) {
				attach(s, line, st);
			}

			else if (command.equals("status")) {
				try {
					// Status output goes straight to the socket stream, and the socket is closed
					// afterward whether or not writing failed.
					AuthRecord.status(s.getOutputStream());
				}
				catch (IOException e) {}
				if (s != null) {
					try {
						s.close();
					}
					catch (Exception e) {}
					s = null;
				}
			}

			else if (command.equals("control")) {
				BufferedWriter out = null;
				try {
					out = new BufferedWriter(
							new OutputStreamWriter(
									s.getOutputStream(), "8859_1"));
				}
				catch (Exception e) {
					in = null;
					out = null;
					close(s);
					s = null;
					continue;
				}
				// run does not close the socket after control; inside control only the writer is
				// closed, and only on its error paths.
				control(in, out, st);

				in = null;
				out = null;
				s = null;
			}

			else {
				// Unknown commands get no reply; the connection is just closed.
				close(s);
			}
		}
    } //run()


    private void close(Socket s)
    {
		if (s != null) {
			try {
				s.close();
			}
			catch(Exception e) {}
		}
    } //close()


    private void attach(Socket s, String line, StringTokenizer st)
    {
		String host = null;
		String port = null;
		String cookie = null;

		try {
			// The second token must contain a colon; host and port stay strings and are used only
			// in the log line.
			StringTokenizer hpst = new StringTokenizer(st.nextToken(), ":");
			host = hpst.nextToken();
			port = hpst.nextToken();
			cookie = st.nextToken();
		}
		catch (NoSuchElementException e) {
			Log.unexpectedError("CallBack: malformed command");
			close(s);
			return;
		}

		Log.debug("CallBack command=\"attach\"\" host=\"" + host + "\""
				+ " port=\"" + port + "\""
				+ " cookie\"=***\"");

		if ((host != null) && (port !=null) && (cookie != null)) {
			for (int i = 0; i < sessionListener.size(); i++) {
				SessionListener sl = (SessionListener)sessionListener.elementAt(i);
				// The first listener whose cookie matches takes the socket and the search stops;
				// setting cookie to null records that it was consumed.
				if (sl.cookieMatch(cookie)) {
					Log.debug("CallBack.attach: CALLING sl.setSocket()");
					Log.debug("SessionListener=" + sl);
					sl.setSocket(s);
					Log.debug("CallBack.attach: sl.setSocket() returned");
					cookie = null;
					break;
				}
			}
			// No listener matched the cookie, so the connection is closed.
			if (cookie != null) {
				Log.unexpectedError("CallBack.attach: cookie NOT consumed");
				close(s);
			}
			else {
				Log.debug("CallBack.attach: cookie was consumed");
			}
		}
		else {
			Log.notice("Invalid call back attempt: " + line);
			close(s);
		}
    } //attach()


    private void control(BufferedReader in, BufferedWriter out, StringTokenizer st)
    {
		SessionId sid;
		try {
			// A missing token and an unparsable session id are reported to the peer with different
			// messages before the writer is closed.
			sid = new SessionId(st.nextToken());
		}
		catch (Exception e) {
			String errstr;
			if (e instanceof NoSuchElementException) {
				errstr = "Callback: malformed command";
			} else {
				errstr = "Callback: malformed session id";
			}
			Log.unexpectedError(errstr);
			print(out, errstr);
			try { out.close(); } catch(Exception e1) {}
			return;
		}
		// An unknown session gets a one-line reply and no control channel.
		AuthRecord ar = AuthRecord.getBySid(sid);
		if (ar == null) {
			Log.debug("Control attempt for invalid session");
			print(out, "invalid sessionId");
			try { out.close(); } catch(Exception e1) {}
			return;
		}

		try {
			// A failure here is only logged; the notice below is still written.
			Control.begin(in, out, ar);
		}
		catch (Exception e) {
			Log.unexpectedError("Callback.control: cannot begin: " + e);
		}

		Log.notice("Control established on " + ar.getName());
		// the caller drops its references to the streams and socket
		return;
    } //control()


    /**
     * Writes one line and flushes so the peer sees it at once; returns false for a null writer or
     * any write error.
     */
    private static boolean print(BufferedWriter out, String msg)
    {
		if (out == null)
			return false;
		try {
			out.write(msg);
			out.newLine();
			out.flush();
			return true;
		}
		catch (Exception e) {
			Log.unexpectedError("CallBack.print: " + e);
			return false;
		}
    } //print()


    private static String recv(BufferedReader in)
    	throws IOException
    {
		String result = in.readLine();
		// the line may carry a cookie or session id, so only its length is logged
		Log.debug("CallBack.recv returns "
				+ (result == null ? -1 : result.length())
				+ " chars");
		return result;
    } //recv()
}
