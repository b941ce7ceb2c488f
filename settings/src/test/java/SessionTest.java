import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;

/**
 * Session against the session manager stand-in, with the test as utauthd.
 */
public class SessionTest {

    /** Sets the root window property that Session reads, as the session type does. */
    static void setSessionProperty(String sid) throws Exception {
        // xprop must exit with 0; the property is an 8-bit string.
        assertEquals(0, Runtime.getRuntime().exec(new String[] { "xprop", "-root", "-f", "_SUN_CORONA_SESSION",
                "8s", "-set", "_SUN_CORONA_SESSION", sid }).waitFor());
    }

    @Test(timeout = 30000)
    public void joinsTheRootWindowsSessionAndFollowsConnectAndDisconnect() throws Exception {
        Toolkit.getDefaultToolkit().getScreenSize();  // holds the display, whose root keeps the property
        Process sm = SettingsGUITest.standIn("stubs/SessionManagerStandIn.java", "0");
        String port = SettingsGUITest.firstNumber(sm);
        try (ServerSocket callback = new ServerSocket(0);
             Socket request = new Socket("localhost", Integer.parseInt(port))) {
            new PrintWriter(request.getOutputStream(), true).println("callback localhost " + callback.getLocalPort() + " c");
            Socket attached = callback.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(attached.getInputStream()));
            PrintWriter out = new PrintWriter(attached.getOutputStream(), true);
            assertEquals("attach localhost:" + port + " c", in.readLine());
            out.println("create desktop");
            // The reply's remainder is the session ID, localhost:<port>:1 for the first session.
            String sid = in.readLine().substring("OK/create ".length());
            setSessionProperty(sid);

            Session s = new Session();
            BlockingQueue<Object> events = new LinkedBlockingQueue<>();
            // The observer is registered before permit so the connect event lands in the queue.
            s.addObserver((o, arg) -> events.add(arg));
            assertTrue(s.joined_session());
            out.println("permit 1 127.0.0.1 5000");
            assertEquals("OK/permit", in.readLine());
            assertEquals("connect", events.take());
            assertEquals("127.0.0.1", s.desktop_ip_addr());
            assertEquals(5000, s.desktop_port());
            out.println("revoke 1 127.0.0.1");
            assertEquals("OK/revoke", in.readLine());
            assertEquals("disconnect", events.take());
            assertFalse(s.session_connected());
        } finally {
            sm.destroy();
        }
    }

    @Test(timeout = 30000)
    public void sessionManagerClosingBeforeTheJoinReplyLeavesTheSessionUnjoined() throws Exception {
        Toolkit.getDefaultToolkit().getScreenSize();
        try (ServerSocket server = new ServerSocket(0)) {
            setSessionProperty("localhost:" + server.getLocalPort() + ":1");
            new Thread(() -> {
                try { server.accept().close(); } catch (Exception e) { }
            }).start();
            assertFalse(new Session().joined_session());
        }
    }
}
