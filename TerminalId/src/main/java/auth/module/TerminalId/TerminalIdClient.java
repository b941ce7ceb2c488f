package auth.module.TerminalId;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

//  class TerminalIdClient

public class TerminalIdClient implements AuthenticationClient {

    private AccessControl access;
    private String localName;
    private String globalName;
    private TerminalId module;
    private String terminalId;

    TerminalIdClient (
	AccessControl access,
	TerminalId module,
	String localName,
	String terminalId
    ) {
	this.access = access;
	this.module = module;
	this.localName = localName;
	this.terminalId = terminalId;
	// The global name is derived from the local name here and again in setLocalName, which keeps
	// the two in step.
	this.globalName = access.mapModuleToGlobalName (localName);
    }

    /**
     *  Return the local name of this client module:
     */

    public String
    getLocalName ()
    {
	return localName;
    }

    /**
     *  Change the local name of this client module:
     */

    public void
    setLocalName (
	String name)
    {
	localName = name;
	globalName = access.mapModuleToGlobalName (localName);
    }

    /**
     *  Return the global name of this client module:
     */

    public String
    getGlobalName ()
    {
	return globalName;
    }

    /**
     *  Return the name of the mother module.
     */

    public String
    getModuleName ()
    {
	return module.getName();
    }

    /**
     *  Return the default session manager of the access control.
     *  The string that this function returns is of the form "host:port".
     */

    public String
    getSessionManagerId ()
    {
	return access.getDefaultSessionHost() + ":" + access.getDefaultSessionPort();
    } 

    /**
     *  Return the service start command for the session type
     *  configured for this terminal.
     */

    public String
    getServiceInitCommand ()
    {
	// The session resolves through getTermProp, so a terminal without its own session uses the
	// default entry's value.
	return access.getServiceStartCommand (
	   module.getTermProp (terminalId, "session"));
    }

    /**
     *  Handle a connReq.  If the terminal's "allow" property is not
     *  "true", send a discInf and return false.  Otherwise annotate
     *  the token if configured to, and connect.
     */

    public boolean
    connReq (
	Hashtable param)
    {
	String reason = null;
	Log.debug ("TerminalIdClient connReq: " + param);

	//  Get the "allow" property:

	String allow = module.getTermProp (terminalId, "allow");

	// A missing allow value means allow. reason becomes part of the connect message, giving
	// "implicit grant" or "explicit grant".
	if (allow == null) {
	    //  No info:  allow by default:
	    allow = "true";
	    reason = "implicit";
	} else {
	    reason = "explicit";
	}

	//  If allow=false Transmit a discInf:
	if (! allow.equals ("true")) {
	    Log.notice ("TerminalIdClient.connReq: sending discInf");
	    Hashtable arg = new Hashtable (3);
	    arg.put ("access", "denied");
	    arg.put ("cause", "explicit denial");
	    access.send ("discInf", arg);
	    return false;
	}

	//  Connect:
	Log.debug ("TerminalIdClient.connReq: connecting");

	//  Annotate the token:
	String type = (String) param.get ("type");
	String id = (String) param.get ("id");

	// Without both type and id the connection still proceeds; only the annotation is left as it
	// was.
	if ((type == null) || (id == null)) {
	    Log.debug ("TerminalIdClient.connReq: INVALID TYPE/ID");
	} else {
	    String annotate = module.getTermProp (terminalId, "annotateTokens");
	    if (annotate != null && annotate.equals ("true")) {
		// The annotation is type.id, e.g. type "sc" and id "42" give "sc.42". Passing null clears
		// it.
		access.annotate ("x_token", type + "." + id);
	    } else {
		access.annotate ("x_token", null);
	    }
	}

	return access.connect (reason + " grant");
    }

    /**
     *  Handle a message for this client.  Return false after a
     *  discReq has disconnected the client, true otherwise.
     */

    public boolean
    message (
	String command,
	Hashtable param)
    {
	String token;
	Log.debug ("TerminalIdClient.message: " + command + " " + param);

	String type = (String) param.get ("type");
	String id = (String) param.get ("id");

	// With no type or id, token is null, so an insert event clears the annotation instead of
	// setting it.
	if ((type == null) || (id == null)) {
	    token = null;
	} else {
	    token = type + "." + id;
	}

	//  If we see an info notification, consider managing a
	//  token id annotation:

	if (command.equals ("infoReq")) {
	    String event = (String) param.get ("event");
	    String annotate = module.getTermProp (terminalId, "annotateTokens");

	    if (annotate != null && annotate.equals ("true")) {

		// Only insert and remove events change the annotation.
		if (event.equals ("insert")) {
		    Log.debug ("TokenId.message: ADDING annotation");
		    access.annotate ("x_token", token);
		} else if (event.equals ("remove")) {
		    Log.debug ("TokenId.message: REMOVING annotation");
		    access.annotate ("x_token", null);
		}

	    } else {
		Log.debug ("NO ANNOTATION: annotate="
		   + ((annotate == null) ? "(null)" : annotate));
	    }

	} else if (command.equals ("discReq")) {

	    Log.debug ("TerminalIdClient.message: disconnecting");
	    access.disconnect ("discReq-or-terminated");
	    // Returning false reports that this client has been disconnected.
	    return false;

	} else {
	    Log.debug ("TerminalId: IGNORE command: " + command);
	}

	return true;
    }

    /**
     *  Close this client.
     */

    public void
    close ()
    {
	// Only logs; this method releases nothing.
	Log.notice ("TerminalIdClient.close");
    }

}
