/*
 * Reads a host:port:session_id triple from the X root window property via xprop, opens a socket to
 * that server and sends a join request, then hands the socket's reader to a background thread.
 * Each "connect" or "disconnect" line from the server updates the desktop address, port, connected
 * flag and time under the object's lock, then notifies observers with the matching string. The
 * constructor runs these steps in order and stops at the first failure, so the two flags show how
 * far it got. main builds one instance and prints its state.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.StringTokenizer;

/**
 * Connects to xsession, monitors connections and
 * disconnections by a desktop, and updates observers
 * of state change.
 *
 * Supports one desktop connection at a time.
 */
public class Session extends Observable {

  // parse _SUN_CORONA_SESSION ("host:port:session_id") root window property
  // connect to the session server,  "join <session_id>"  then wait for message:
  //  if desktop connects,      "connect <connect_ip_addr> <connect_port>"
  //  if desktops disconnects,  "disconnect"

  // member data
  private String server_name = null;               // parsed from _SUN_CORONA proprty
  private int server_port = -1;                   // parsed from _SUN_CORONA proprty
  private String session_id = null;                    // parsed from _SUN_CORONA proprty

  private String desktop_ip_addr = null;
  private InetAddress desktop_in_addr = null;
  private int desktop_port = -1;

  private boolean got_session_info = false;           // did I find _SUN_CORONA_SESSION
  private boolean joined_session = false;             // did I find Session record and join
  private boolean session_connected = false;          // is Session connected to desktop
  /**
   * Milliseconds from System.currentTimeMillis when the last "connect" was parsed, and 0 while
   * disconnected.
   */
  private long connect_time = 0;                  
  /**
   * pw and br are set by connect_and_join and shared with ReaderThread, which reads br directly.
   * pw is autoflushing, so each println goes out at once.
   */
  private PrintWriter pw;
  private BufferedReader br;

  public boolean got_session_info()  { return got_session_info; }
  public boolean joined_session()    { return joined_session; }
  /**
   * These getters are synchronized like parse_message, so callers on other threads see the values
   * written by the reader thread.
   */
  public synchronized boolean session_connected()    { return session_connected; }
  public synchronized String desktop_ip_addr() { return desktop_ip_addr; }
  public synchronized InetAddress desktop_inet_addr() { return desktop_in_addr; }
  public synchronized int desktop_port() { return desktop_port; }


  // ////////////////////////
  // Constructors
  // ////////////////////////

  public Session() {
    // Each step needs the one before it, because the join uses the server_name, server_port and
    // session_id parsed from the property.
    got_session_info = get_session_info();
    if (!got_session_info)
      return;
    joined_session = connect_and_join();
    if (!joined_session)
      return;
  }
  
  public void print() {
    Debug.printme("  got_session_info  = " + got_session_info);
    Debug.printme("  joined_session    = " + joined_session);
    Debug.printme("  session_connected = " + session_connected);
    Debug.printme("  connect_time      = " + connect_time);
    Debug.printme("  server_name       = " + server_name);
    Debug.printme("  server_port       = " + server_port);
    Debug.printme("  session_id        = " + session_id);
    Debug.printme("  desktop_ip_addr   = " + desktop_ip_addr);
    Debug.printme("  desktop_in_addr   = " + desktop_in_addr);
    Debug.printme("  desktop_port      = " + desktop_port);
    Debug.printme("  num observers     = " + countObservers());
  }


  public synchronized long get_connect_time() { return connect_time; }

  // run xprop, readline then parse for session_id
  // the quoted property value has the form
  // host:port:session_id
  private boolean get_session_info() {
    String prop = "_SUN_CORONA_SESSION";
    String cmd = "/usr/openwin/bin/xprop -root";
    try {
      Process p = Runtime.getRuntime().exec(cmd);
      InputStream sout = p.getInputStream();
      BufferedReader br1 = new BufferedReader(new InputStreamReader(sout));
      String line;
      while ((line = br1.readLine()) != null) {
        if (line.startsWith(prop)) {
          // Keeps the text between the first and last double quote, e.g. a value of "host:7000:s1"
          // becomes host:7000:s1.
          line = line.substring(line.indexOf('"')+1, line.lastIndexOf('"'));
          StringTokenizer st = new StringTokenizer(line, ":");
          // lines without three fields are skipped
          if (st.countTokens() == 3) {
            server_name = st.nextToken();
            // Integer.decode also accepts 0x hex or leading-zero octal. A NumberFormatException is
            // not caught here and leaves the constructor.
            server_port = Integer.decode(st.nextToken()).intValue();
            session_id = st.nextToken();
            // The match is found, so xprop is stopped and its remaining output is left unread.
            p.destroy();
            return true;
          }
        }
      }
      p.destroy();
    } 
    catch (IOException e) {
      System.err.println(e);
      return false;
    }
    // Reached when no matching line had exactly three fields.
    return false;
  }

  private boolean connect_and_join() {
    Socket s = null;
    try {
      s = new Socket(server_name, server_port);
      OutputStream os = s.getOutputStream();
      InputStream is = s.getInputStream();
      pw = new PrintWriter(os, true);
      br = new BufferedReader(new InputStreamReader(is));

      send_message("join " + session_id);
      String reply = receive_message();
      // null: the server closed the connection without replying
      if (reply == null || !reply.equalsIgnoreCase("OK/join")) {
        Debug.printme("could not join.");
        s.close();
        return false;
      }

      // process messages already waiting before starting the reader thread
      while (br.ready()) {
        parse_message(receive_message());
      }
      // No reference to the thread is kept. It runs until the server closes the stream or a read
      // fails.
      new ReaderThread(this).start();
    } 
    catch (IOException e) {
      e.printStackTrace();
      if (s != null) {
        try { s.close(); } catch (IOException e1) {}
      }
      return false;
    }
    return true;
  }


/**
 * Loops readLine on the session's shared reader and passes each line to parse_message, ending at
 * end of stream or on an IOException.
 */
static class ReaderThread extends Thread {

    private Session session;
    ReaderThread(Session session) {
        super();
        this.session = session;
    }

    public void run() {
        Thread.currentThread().setName("Session ReaderThread");
        try {
            String line;
            while ((line = session.br.readLine()) != null) {
                session.parse_message(line);
                Debug.printme("rt: " + line);
            }
            Debug.printme("finishing read loop");
        } catch (IOException e) {
            System.err.println(e);
        }
    }
}

  /////////////////////////////////////////////
  // send/recieve
  /////////////////////////////////////////////
  
  private void send_message(String s) throws IOException {
    pw.println(s);
  }

  private String receive_message() throws IOException {
    return br.readLine();
  }





  private synchronized void parse_message(String m) {
    int tokens = 3;
    String t[] = new String[tokens];
    StringTokenizer st = new StringTokenizer(m, " ");
    for (int i = 0; i < tokens; i++) {
      if (st.hasMoreTokens())
        t[i] = st.nextToken();
      else
        t[i] = null;
    }

    if ("connect".equals(t[0])) {
      Debug.printme("SESSION CONNECTED");
      session_connected = true;
      desktop_ip_addr = t[1];
      try {
        // If the lookup fails, desktop_in_addr keeps its previous value, which is null after a
        // disconnect.
        desktop_in_addr = InetAddress.getByName(desktop_ip_addr);
      }
      catch (UnknownHostException e) {}
      desktop_port = Integer.decode(t[2]).intValue();
      connect_time = System.currentTimeMillis();
      // setChanged must come first, or notifyObservers does nothing. Observers run on the reader
      // thread while it holds this object's lock.
      setChanged();
      notifyObservers("connect");
    } else if ("disconnect".equals(t[0])) {
      Debug.printme("SESSION DISCONNECTED");
      session_connected = false;
      desktop_ip_addr = null;
      desktop_in_addr = null;
      desktop_port = -1;
      connect_time = 0;
      setChanged();
      notifyObservers("disconnect");
    }

  }





  public static void main(String args[]) {
    Debug.set_debug_string("yes");
    // The constructor blocks through xprop and the join. Once joined, the non-daemon reader thread
    // keeps the JVM running after print returns.
    Session s = new Session();
    s.print();
  }

}
