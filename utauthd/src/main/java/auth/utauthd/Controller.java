package auth.utauthd;

import java.util.Hashtable;

/**
 * A control session on a terminal's AuthRecord.
 */
interface Controller
{
    /** Relays the terminal's controlRsp. */
    void response(Hashtable param);

    void destroy();
}
