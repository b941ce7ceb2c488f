package auth.utauthd;

import java.util.StringTokenizer;

/** A session id: a number qualified by the session manager's
 *  host name and port number.
 */

public class SessionId {
    private String host = "localhost";
    private int    port = 7007;
    private long   id;

    private SessionId() {}

    /**
     * Initialize SessionId from a string of form
     *   [host:[port:]]id
     * The host defaults to localhost
     * The port defaults to 7007
     */
    public SessionId(String sid) throws Exception {
	// StringTokenizer skips empty tokens, so "a::5" counts as two. Three tokens mean host:port:id,
	// two mean port:id and one means id, e.g. "srv:7011:42". Any other count throws.
	StringTokenizer st = new StringTokenizer(sid, ":");
	switch (st.countTokens()) {
	case 1:
	    // only id
	    break;
	case 3:
	    host = st.nextToken();
	    // deliberate fallthrough
	case 2:
	    port = Integer.parseInt(st.nextToken());
	    break;
	default:
	    throw new Exception("Improper SessionId");
	}
	id = Long.parseLong(st.nextToken());
    }

    /**
     * Exports SessionId's in string form
     */
    public String toString() {
	// Always the full three-part form, which the constructor parses back to the same fields.
	return (host+":"+port+":"+id);
    }

    /** Accessor methods */
    public String getHost() {return host;}
    public Integer getPort() {return Integer.valueOf(port);}
    public Long getId() {return Long.valueOf(id);}
}
