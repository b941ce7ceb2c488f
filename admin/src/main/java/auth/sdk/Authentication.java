package auth.sdk;

import java.util.Hashtable;

/**
 * An authentication module, as utauthd loads it: it claims a terminal by returning a client.
 */
public interface Authentication
{
    /**
     * Returns a client for the terminal described by attrib (its connReq), or null when the
     * module does not claim it.
     */
    AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access);

    /** Closes the module's clients. */
    void fini();
}
