package auth.module.TerminalId;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.ParseOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 * Objects of the TerminalId class interpret terminal descriptor messages.
 */

public class TerminalId implements Authentication {

    //  Instance fields:

    private String instanceName;
    private static String version = "@(#) TerminalId.java 1.3@(#)";
    private static String name = "TerminalId";
    private Hashtable terminals = new Hashtable ();
    private Hashtable defaultEntry;
    /**
     * Keyed by local name, i.e. instanceName + "." + terminalId, so a second claim of one terminal
     * replaces the earlier entry.
     */
    private Hashtable clients = new Hashtable (4);

    /**
     *  Construct an instance of the module and return an
     *  Authentication object.
     */
    public static Authentication
    getAuthenticationObject (
	String instanceName,
	String opt)
    {
	return new TerminalId (instanceName, opt);
    }

    /*
     *  BOGUS constructor -- this exists only to obey the protocol.
     */

    private
    TerminalId ()
    {
	instanceName = "--BOGUS--";
	Log.unexpectedError ("class TerminalId: BOGUS constructor called");
    }

    /*
     *  The 'usage' method prints a message then prints terminal usage info
     *  then exits (with a non-zero exit code):
     */

    private static void
    usage (String message)
    {
	Log.configError (message);
	Log.configError ("TerminalId: usage:  [-s sessionType] -c configFile");
	System.exit (1);
    }

    /*
     *  This constructor is invoked via getAuthenticationObject() above.
     */

    private
    TerminalId (
	String instanceName,
	String arg)
    {
	String configFileName = null;
	this.instanceName = instanceName;
	ParseOptions options = new ParseOptions (arg, "c:");
	Character c;

	for (Enumeration e = options.keys(); e.hasMoreElements(); ) {
	    c = (Character) e.nextElement();
	    Object v = options.getValue (c);

	    switch (c.charValue()) {
	    case 'c':
		configFileName = (String) v;
		break;
	    default:
		// Any option letter other than 'c' ends the process.
		usage (instanceName + ": " + "invalid option: '" + c + "'");
	    }
	}

	// usage() exits, so loadConfigFile is never called with a null name.
	if (configFileName == null) {
	    usage (instanceName + ": " + "no configuration file specified");
	}

	//  Load the configuration file:

	if (loadConfigFile (configFileName) == false) {
	    Log.configError ("TerminalId: "
		+ "invalid configuration file \"" + configFileName + "\"");
	    System.exit (1);
	}

	Log.debug ("TerminalId: terminals=" + terminals);
    }

    //  loadConfigFile:
    /**
     *  Load the terminal configuration file /filename/ into the
     *  /terminals/ table.  /terminals/ maps terminalIds to property
     *  tables.  Return false if the file cannot be read,
     *  true otherwise.
     */

    private boolean
    loadConfigFile (String filename)
    {
	BufferedReader in = null;
	File config = new File (filename);

	// A missing or unreadable file returns false, which the constructor turns into exit(1).
	if (! config.canRead()) return false;

	// Open a reader to the config file:

	try {
	    in = new BufferedReader (new FileReader (config));
	} catch (Exception e) {
	    Log.configError ("TerminalId.loadConfigFile: "
					+ e + ": " + filename);
	    System.exit (1);
	}

	try {
	    String line;
	    Hashtable term;

	    while ((line = in.readLine()) != null) {
		line = line.trim();
		if (line.length() == 0) continue;
		if (line.startsWith("#")) continue;

		// Parse the line:

		StringTokenizer st = new StringTokenizer (line, " ");
		// The trimmed line is non-empty here, so at least one token exists.
		String word = st.nextToken();
		word = word.trim();
		term = null;

		// parse() reads the following lines up to "end" from the same reader, so this loop resumes
		// after the block.
		if (word.equals ("begin")) {
		    term = parse (in);
		} else if (word.startsWith ("terminalId")) {
		    term = new Hashtable();
		    int i = word.indexOf ('.');
		    String tid = line.substring (i+1);
		    tid = tid.trim();
		    term.put ("terminalId", tid);
		} else {
		    Log.configError ("TerminalId: invalid word: \"" + word + "\"");
		}

		// An unknown first word, a rejected block or a bad property stops the process rather than
		// loading a partial table.
		if ((term == null) || (checkTermConfig (term) == false)) {
		    System.exit (1);
		}

		// Check for duplication:

		String terminalId = (String) term.get ("terminalId");
		// Declaring the same terminalId twice is fatal, including a second default or unspecified
		// entry.
		if (terminals.get (terminalId) != null) {
		    Log.configError ("TerminalId: duplicate configuration entry: "
			+ terminalId);
		    System.exit (1);
		}

		// Save a mapping to the terminal info:

		terminals.put (terminalId, term);
	    }
	    in.close();
	} catch (Exception e) {
	    Log.unexpectedError ("TerminalId.loadConfigFile: " + e);
	    return false;
	}

	// Now do a little repair work:

	Hashtable dterm = (Hashtable) terminals.get ("default");
	if (dterm == null) dterm = new Hashtable ();
	if (dterm.get ("terminalId") == null)
	    dterm.put ("terminalId", "default");
	if (dterm.get ("claim") == null) dterm.put ("claim", "true");
	if (dterm.get ("allow") == null) dterm.put ("allow", "true");
	if (dterm.get ("session") == null) dterm.put ("session", "default");
	if (dterm.get ("annotateTokens") == null) dterm.put ("annotateTokens", "true");
	terminals.put ("default", dterm);

	Hashtable uterm = (Hashtable) terminals.get ("unspecified");
	if (uterm == null) uterm = new Hashtable ();
	if (uterm.get ("terminalId") == null)
	    uterm.put ("terminalId", "unspecified");
	if (uterm.get ("claim") == null) uterm.put ("claim", "false");
	if (uterm.get ("allow") == null) uterm.put ("allow", "true");
	if (uterm.get ("session") == null) uterm.put ("session", "default");
	if (uterm.get ("annotateTokens") == null) uterm.put ("annotateTokens", "true");
	terminals.put ("unspecified", uterm);

	return true;
    }

    /**
     *  Return the /terminalId/ property /key/.  If /terminals/ has an
     *  entry for terminalId, look there first and then in the
     *  entry=default.  If there is no entry for terminalId, look in
     *  the entry=unspecified.  If not found, return null.
     */

    public String
    getTermProp (String terminalId, String key)
    {
	// Lookup order: a known id checks its own table, then default; an unknown id checks only
	// unspecified, never default. For example, an id declared as "terminalId.x" has no own
	// properties, so it gets claim=true and allow=true from default.
	String value = null;
	Hashtable props;

	// Look for an explicit declaration of /key/ in the prop table for
	// terminalId:

	props = (Hashtable) terminals.get (terminalId);

	if (props != null) {
	    // Known terminalId:

	    value = (String) props.get (key);
	    if (value != null) return value;

	    // Check the defaults entry:

	    props = (Hashtable) terminals.get ("default");
	    if (props == null) {
		Log.unexpectedError ("TerminalId: "
		    + "getTermProp(default) returns null");
		return null;
	    }
	    return (String) props.get (key);
	} else {
	    // Check the unspecified entry:

	    props = (Hashtable) terminals.get ("unspecified");
	    if (props == null) {
		Log.unexpectedError ("TerminalId: "
		    + "getTermProp(unspecified) returns null");
		return null;
	    }
	    return (String) props.get (key);
	}
    }

    /**
     *  Check a terminalId entry /term/ for correctness.  Each invalid
     *  property is logged; return true only if none was found.
     */

    private boolean
    checkTermConfig (Hashtable term)
    {
	int errors = 0;

	// A block that sets no terminalId key fails here.
	String id = (String) term.get ("terminalId");
	if (id == null) {
	    Log.configError ("TerminalId: missing \"id=name\" parameter");
	    return false;
	}

	int valid = 0;

	for (Enumeration tp = term.keys(); tp.hasMoreElements(); ) {
	    String key = (String) tp.nextElement();
	    String value = (String) term.get (key);

	    // The terminalId and session values are not checked here.
	    if (key.equals ("terminalId") || key.equals ("session")) {
		// Either of these I will accept:
	    } else if (key.equals ("claim") || key.equals ("allow")
			|| key.equals ("annotateTokens")) {
		// The match is exact and case-sensitive: only "true" or "false" pass.
		if (value.equals ("true") || value.equals ("false")) {
		    // I can live with this:
		} else {
		    errors++;
		    Log.configError ("TerminalId: "
			+ "invalid claim parameter");
		}
	    } else {
		Log.configError ("TerminalId: "
		    + "invalid terminal property: "
		    + key + "=" + value);
		errors++;
		continue;
	    }
	}

	// Every property is examined before this point, so each bad one is logged, not just the first.
	if (errors != 0) return false;
	return true;
    }

    /**
     *  Parse the property/value pairs between "begin" and "end"
     *  into a property table.
     */

    private Hashtable
    parse (BufferedReader in)
    {
	String line;
	Hashtable param = new Hashtable (3);

	while (true) {
	    try {
		line = in.readLine();
	    } catch (Exception e) {
		return null;
	    }
	    // The file ended inside the block.
	    if (line == null) {
		Log.unexpectedError ("TerminalId.parse: missing end");
		return null;
	    }

	    line = line.trim();
	    if (line.length() == 0) continue;
	    if (line.startsWith ("#")) continue;
	    // After trimming, "end" must stand alone on its line.
	    if (line.equals ("end")) return param;

	    // Split the line into property and value:

	    int i = line.indexOf ('=');
	    // A missing '=' (i == -1) or an empty key (i == 0) rejects the whole block.
	    if (i <= 0) {
		Log.unexpectedError ("TerminalId.parse: invalid parameter");
		return null;
	    }

	    // Only the first '=' splits, so a value may contain more '=' signs. Both sides are
	    // trimmed, and a repeated key replaces the earlier value.
	    String key = line.substring (0, i);
	    key = key.trim();
	    String value = line.substring (i+1);
	    value = value.trim();

	    param.put (key, value);

	    Log.debug ("TerminalId.parse: " + key + "=" + value);
	}
    }

    /**
     *  Return a unique name which is an identifier for this module.
     */

    public String
    getName ()
    {
	return instanceName;
    }

    /**
     *  Return the version string.
     */

    public String
    getVersion ()
    {
	if (version.equals ("%" + "A" + "%")) {
	    version = "Development";
	}
	return version;
    }

    /**
     *  Check to see if /attrib/ is recognized by this module, if so,
     *  instantiate an AuthenticationClient object local to this client.
     *  Return the new object, or null if no client is created.
     *
     *  /attrib/ contains the "intelligence" from the HELLO message
     *  that may help in the decision of whether to instantiate
     *  a client object.
     */

    public AuthenticationClient
    isMyTokenType (
	Hashtable attrib,
	AccessControl access)
    {
	// The serial number indicates the terminalId:

	String terminalId = (String) attrib.get ("sn");
	// The HELLO attribute sn carries the terminal id. Terminals absent from the config file are
	// never claimed, even though an unspecified entry exists; that entry only answers getTermProp
	// for unknown ids.
	if (terminalId == null) return null;

	// Assure that the terminalId is registered:

	Hashtable terminalInfo = (Hashtable) terminals.get (terminalId);
	if (terminalInfo == null) return null;

	// claim falls back to the default entry when the terminal's table lacks it.
	String claim = getTermProp (terminalId, "claim");
	if ((claim != null) && claim.equals ("true")) {

	    // Create a client and record it in /clients/.

	    String lname = instanceName + "." + terminalId;
	    TerminalIdClient client = new TerminalIdClient (
		access, this, lname, terminalId);

	    if (client == null) return null;
	    clients.put (client.getLocalName(), client);

	    Log.debug (instanceName + ": claim " + terminalId);
	    return client;
	}

	return null;
    }

    /**
     *  close clients to clean up.
     */

    public void
    fini ()
    {
	TerminalIdClient client;
	String name;

	// Closes every claimed client and removes it from the table.
	for (Enumeration e = clients.keys(); e.hasMoreElements(); ) {
	    name = (String) e.nextElement();
	    client = (TerminalIdClient) clients.get (name);
	    client.close();
	    clients.remove (name);
	}
    }
}
