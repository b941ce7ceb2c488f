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
    private static int cbcount = 0;
    private ServerSocket callBackSocket;
    private static Vector sessionListener = new Vector(); // SessionListener
    private static CallBack callBack = null;

    private CallBack()
    {
	Log.unexpectedError("attempt to instantiate CallBack()");
    } //CallBack()


    public static void setupCallBack(SessionListener sl)
    {
		clearCallBack(sl);
		sessionListener.addElement(sl);
    } //setupCallBack()


    public static void clearCallBack(SessionListener sl)
    {
		sessionListener.removeElement(sl);
    } //clearCallBack()


    public static void init(int cbport) {
		Log.debug(new StringBuffer("CallBack.init(")
				.append(cbport).append(")").toString());
		if (callBack == null) {
			callBack = new CallBack(cbport);
			new Thread(callBack,
					new StringBuffer("CallBack")
						.append(cbcount++).toString()).start();
		}
    } //init()


    private CallBack(int cbport)
    {
		Log.debug(new StringBuffer("CallBack(")
				.append(cbport).append(")").toString());
		if (callBack != null) {
			Log.configError("attempt to instantiate CallBack 2nd time.");
		}

		try {
			callBackSocket = new ServerSocket(cbport);
		}
		catch (IOException e) {
			Log.configError(new StringBuffer("Cannot open call back socket")
					.append(" on port ")
					.append(cbport)
					.append(": ")
					.append(e).toString());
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
				s.setSoTimeout(Configuration.cbtimeout);
				Log.debug(new StringBuffer("CallBack accept: T.O.=")
							.append(Configuration.cbtimeout)
							.append(" client=")
						    .append(s.getInetAddress()
						    		.getHostAddress())
							.append("/")
							.append(s.getPort()).toString());
			}
			catch (IOException e) {
				Log.unexpectedError(new StringBuffer("Cannot accept on socket")
										.append(": ").append(e).toString());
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
				Log.unexpectedError(new StringBuffer("CallBack.run init in:")
									.append(e).toString());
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
			StringTokenizer st = new StringTokenizer(line, " \t");
			String command = null;
			try {
				command = st.nextToken();
				Log.debug(new StringBuffer("command=").append(command).toString());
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
				control(in, out, st);

				in = null;
				out = null;
				s = null;
			}

			else {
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

		Log.debug(new StringBuffer("CallBack command=")
				.append("\"attach\"")
				.append("\" host=\"").append(host).append("\"")
				.append(" port=\"").append(port).append("\"")
				.append(" cookie\"=").append("***").append("\"").toString());

		if ((host != null) && (port !=null) && (cookie != null)) {
			for (int i = 0; i < sessionListener.size(); i++) {
				SessionListener sl = (SessionListener)sessionListener.elementAt(i);
				if (sl.cookieMatch(cookie)) {
					Log.debug("CallBack.attach: CALLING sl.setSocket()");
					Log.debug(new StringBuffer("SessionListener=")
								.append(sl).toString());
					sl.setSocket(s);
					Log.debug("CallBack.attach: sl.setSocket() returned");
					cookie = null;
					break;
				}
			}
			if (cookie != null) {
				Log.unexpectedError("CallBack.attach: cookie NOT consumed");
				close(s);
			}
			else {
				Log.debug("CallBack.attach: cookie was consumed");
			}
		}
		else {
			Log.notice(new StringBuffer("Invalid call back attempt: ")
					.append(line).toString());
			close(s);
		}
    } //attach()


    private void control(BufferedReader in, BufferedWriter out, StringTokenizer st)
    {
		SessionId sid;
		try {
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
		AuthRecord ar = AuthRecord.getBySid(sid);
		if (ar == null) {
			Log.debug("Control attempt for invalid session");
			print(out, "invalid sessionId");
			try { out.close(); } catch(Exception e1) {}
			return;
		}

		try {
			Control.begin(in, out, ar);
		}
		catch (Exception e) {
			Log.unexpectedError(new StringBuffer("Callback.control: cannot begin: ")
					.append(e).toString());
		}

		Log.notice(new StringBuffer("Control established on ")
				.append(ar.getName()).toString());
		// the caller drops its references to the streams and socket
		return;
    } //control()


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
			Log.unexpectedError(new StringBuffer("CallBack.print: ")
					.append(e).toString());
			return false;
		}
    } //print()


    private static String recv(BufferedReader in)
    	throws IOException
    {
		String result = in.readLine();
		// the line may carry a cookie or session id, so only its length is logged
		Log.debug(new StringBuffer("CallBack.recv returns ")
				.append(result == null ? -1 : result.length())
				.append(" chars").toString());
		return result;
    } //recv()
}
