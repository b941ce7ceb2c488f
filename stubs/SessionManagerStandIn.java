/*
 * Stand-in for the session manager (utsessiond) that utauthd asks for sessions and that a
 * desktop session's Session joins; the real one cannot be had here. It keeps sessions in
 * memory and prints each line it receives ("< ...") and sends ("> ...").
 *
 *   java stubs/SessionManagerStandIn.java [port]        (default 7007)
 *
 * "callback <host> <port> <cookie>" is answered OK/callback; then it connects to host:port,
 * sends "attach localhost:<port> <cookie>" and serves create, permit, revoke and destroy there.
 * "join <id>" keeps the connection and tells it "connect <ip> <udpPort>" and "disconnect".
 * When a session's last joined connection closes it sends "empty <sid> 0"; typing
 * "terminate <id>" on standard input sends "terminated <sid>".
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionManagerStandIn {

    static class Session {
        String name;
        PrintWriter owner;              // the attached utauthd that created it
        String terminal;                // "<ip> <udpPort>" while one is permitted
        List<PrintWriter> joined = new ArrayList<>();
    }

    static int port;
    static int nextId = 1;
    static final Map<String, Session> sessions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket ss = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7007);
        port = ss.getLocalPort();
        System.out.println("session manager on port " + port);
        new Thread(SessionManagerStandIn::console).start();
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static String sid(String id) {
        return "localhost:" + port + ":" + id;
    }

    static void send(PrintWriter out, String line) {
        System.out.println("> " + line);
        out.println(line);
    }

    static void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            String line = in.readLine();
            if (line == null) return;
            System.out.println("< " + line);
            String[] w = line.split(" ");
            if (w[0].equals("callback") && w.length == 4) {
                send(out, "OK/callback");
                s.close();
                attach(w[1], Integer.parseInt(w[2]), w[3]);
            } else if (w[0].equals("join") && w.length == 2) {
                join(w[1], in, out);
            } else {
                send(out, "ERR/Unknown");
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("connection ended: " + e);
        }
    }

    /** The attached connection: utauthd's requests, one reply each. */
    static void attach(String host, int cbport, String cookie) throws IOException {
        try (Socket s = new Socket(host, cbport)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            send(out, "attach localhost:" + port + " " + cookie);
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("< " + line);
                synchronized (sessions) {
                    send(out, request(line.split(" "), out));
                }
            }
        }
    }

    static String request(String[] w, PrintWriter out) {
        if (w[0].equals("create") && w.length == 2) {
            Session session = new Session();
            session.name = w[1];
            session.owner = out;
            String id = String.valueOf(nextId++);
            sessions.put(id, session);
            return "OK/create " + sid(id);
        }
        Session session = w.length > 1 ? sessions.get(w[1]) : null;
        if (session == null) return "ERR/NoSession";
        if (w[0].equals("permit") && w.length == 4) {
            session.terminal = w[2] + " " + w[3];
            for (PrintWriter j : session.joined) send(j, "connect " + session.terminal);
            return "OK/permit";
        }
        if (w[0].equals("revoke") && w.length == 3) {
            session.terminal = null;
            for (PrintWriter j : session.joined) send(j, "disconnect");
            return "OK/revoke";
        }
        if (w[0].equals("destroy") && w.length == 2) {
            end(w[1]);
            return "OK/destroy";
        }
        return "ERR/Unknown";
    }

    /** Forgets the session and closes the connections joined to it. */
    static Session end(String id) {
        Session session = sessions.remove(id);
        if (session != null) for (PrintWriter j : session.joined) j.close();
        return session;
    }

    static void join(String id, BufferedReader in, PrintWriter out) throws IOException {
        Session session;
        synchronized (sessions) {
            session = sessions.get(id);
            if (session == null) {
                send(out, "ERR/NoSession");
                return;
            }
            send(out, "OK/join");
            session.joined.add(out);
            if (session.terminal != null) send(out, "connect " + session.terminal);
        }
        while (in.readLine() != null) { }
        synchronized (sessions) {
            session.joined.remove(out);
            if (session.joined.isEmpty() && sessions.get(id) == session) send(session.owner, "empty " + sid(id) + " 0");
        }
    }

    static void console() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split(" +");
                synchronized (sessions) {
                    Session session = w.length == 2 && w[0].equals("terminate") ? end(w[1]) : null;
                    if (session != null) send(session.owner, "terminated " + sid(w[1]));
                    else System.out.println("usage: terminate <id of a session>");
                }
            }
        } catch (IOException e) {
            System.out.println("console: " + e);
        }
    }
}
