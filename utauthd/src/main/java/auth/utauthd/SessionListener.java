package auth.utauthd;

import java.net.Socket;

/**
 * Waits for the session manager to attach to the callback port with its cookie.
 */
interface SessionListener
{
    boolean cookieMatch(String cookie);

    void setSocket(Socket s);
}
