package auth.sdk;

import java.util.Hashtable;

/**
 * What utauthd offers a module's client for one terminal connection.
 */
public interface AccessControl
{
    String mapModuleToGlobalName(String localName);

    String getDefaultSessionHost();

    int getDefaultSessionPort();

    String getServiceStartCommand(String sessionType);

    /** Sends a message (name, then key=value lines, then "end") to the terminal. */
    void send(String message, Hashtable param);

    /** Sets an annotation of the terminal; a null value removes it. */
    void annotate(String key, String value);

    /** Gives the terminal its session and sends connInf; false on failure (discInf sent). */
    boolean connect(String reason);

    /** Takes the terminal off its session and sends discInf. */
    void disconnect(String reason);
}
