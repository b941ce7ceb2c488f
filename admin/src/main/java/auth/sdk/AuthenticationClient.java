package auth.sdk;

import java.util.Hashtable;

/**
 * A module's hold on one claimed terminal.
 */
public interface AuthenticationClient
{
    String getGlobalName();

    /** "host:port" of the session manager. */
    String getSessionManagerId();

    /** The shell command that starts this terminal's session type. */
    String getServiceInitCommand();

    /** Handles the connReq; false ends the connection. */
    boolean connReq(Hashtable param);

    /** Handles any later message; false ends the connection. */
    boolean message(String command, Hashtable param);

    void close();
}
