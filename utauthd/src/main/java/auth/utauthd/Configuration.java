/*
 * Holds the daemon's settings as static fields with built-in defaults, and fills them from a
 * properties file and the command line. options applies the -c, -m and -p flags and then calls
 * loadProps. loadProps reads the properties, sets up syslog through Log.init, converts timeouts
 * from seconds to milliseconds and resolves file names against the properties file's directory. It
 * ends by calling loadPolicy, which appends one name/param table per policy line to modules, and
 * printProps then logs the result. Many configuration errors print or log a message and end the
 * process with exit status 1 instead of returning.
 */
package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.ParseOptions;
import auth.sdk.Syslog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

final class Configuration {

    /**
     * Directory holding the configuration files. loadProps resets it
     * to the directory of the properties file that was loaded.
     */
    static String configDir = File.separator + "etc" + File.separator + "opt" + 
	File.separator + "SUNWut";
    static String tokenDir = File.separator + "var" + File.separator + "opt" +
	File.separator + "SUNWut" + File.separator + "tokens";
    static Hashtable terminals = new Hashtable(32);
    /**
     * Raw properties from the loaded file; Properties.load adds to this table, so keys from an
     * earlier load remain unless a later file overwrites them.
     */
    protected static Properties props = new Properties();
    static File root;
    /**
     * timeout, noClaimSleepTime, cbtimeout and smtimeout are given here in seconds but hold
     * milliseconds once loadProps has run.
     */
    static int    timeout = 60;
    static int    noClaimSleepTime = 10;
    static int    workers = 5;
    static int    maxStarting = 3;
    static int    controllers = 2;
    static String namesFileName = null;
    static String adminConfigFile = null;
    static String policyFileName = null;
    static int    port = 7009;
    static int    cbport = 7010;
    static int    cbtimeout = 45;
    static int    smtimeout = 0;
    static boolean allowFWLoad		= true;
    static boolean allowLANConnections	= false;
    static boolean terminateEnable	= false;
    static boolean allowAnnotations	= false;
    static boolean termAddrIsSecret	= true;
    static boolean reportAllDesktopEvents = false;
    static boolean forceSessionLocation	= true;
    /**
     * Default properties file, used when loadProps gets null; the -c flag replaces it in options.
     */
    static String configFile = configDir + File.separator + "auth.props";
    static String sessionHost = "localhost";
    static int    sessionPort  = 7007;
    static String sessionTypesFileName = null;
    /**
     * One Hashtable per policy line in file order, each with the keys name and param; loadPolicy
     * appends to it and nothing here clears it.
     */
    static Vector modules = new Vector();

    /**
     * Syslog parameters; overridden from the properties file in loadProps.
     * The facility defaults to the daemon facility.
     */
    static int	logFacility	      = 24;
    static boolean logAddTimeStamp	  = false;
    static int      logPriClientError	  = 4;
    static int      logPriDebug		  = -1;
    static int      logPriNotice	  = 5;
    static int      logPriWarning	  = 4;
    static int      logPriConfigError	  = 0;
    static int      logPriUnexpectedError = 3;

    static void loadProps(String fileName) throws IOException {
	// A null name means the default or -c file in configFile.
	if (fileName == null) fileName = configFile;
	File f = new File(fileName);
	if (!f.exists()){
	    throw new IOException(fileName);
	}
	InputStream is = new BufferedInputStream(new FileInputStream(f));
	// The absolute path's parent becomes configDir. Loading /a/b/auth.props therefore makes
	// sessionTypesFile=types resolve to /a/b/types and policy=p to /a/b/policy/p.
	String dir = f.getAbsolutePath();
	int i = dir.lastIndexOf(File.separatorChar);
	if (i != -1)
	    configDir = dir.substring(0, i);
	props.load(is);
	is.close();
	/* Syslog processing */
	logAddTimeStamp = Boolean.valueOf(props.getProperty("logAddTimeStamp",
				String.valueOf(logAddTimeStamp))
		).booleanValue();
	// Missing syslog keys fall back to the named defaults; any exception from the mappings ends
	// the process, since logging cannot be set up without them.
	try {
	    String slinfo = props.getProperty("logFacility", "daemon");
	    logFacility = Syslog.mapFacility(slinfo);
	    slinfo = props.getProperty("logPriClientError", "warning");
	    logPriClientError = Syslog.mapPriority(slinfo);
	    slinfo = props.getProperty("logPriDebug", "OFF");
	    logPriDebug = Syslog.mapPriority(slinfo);
	    slinfo = props.getProperty("logPriNotice", "notice");
	    logPriNotice = Syslog.mapPriority(slinfo);
	    slinfo = props.getProperty("logPriConfigError", "emerg");
	    logPriConfigError = Syslog.mapPriority(slinfo);	
	    slinfo = props.getProperty("logPriUnexpectedError", "err");
	    logPriUnexpectedError = Syslog.mapPriority(slinfo);
	} catch (Exception e) {
	    System.err.println("Cannot parse syslog configuration: " + e);
	    System.exit(1);
	}
	// Log.init has to run before the checks below, which report through Log.configError.
	try {
	    Log.init("utauthd", logFacility, logAddTimeStamp, 
		    logPriDebug, logPriClientError, logPriUnexpectedError, 
		    logPriNotice, logPriWarning, logPriConfigError);
	} catch (Exception e) {
	    System.err.println("Cannot initialize logging: " + e);
	    System.exit(1);
	}

	// check properties
	String r = props.getProperty("moduleDir",System.getProperty("user.dir"));
	if (r != null){
	    root = new File(r);
	    if (!root.exists()) {
		throw new Error(root
				+ " doesn't exist as server root");
	    }
	}

	// A non-numeric value makes parseInt throw NumberFormatException, which leaves loadProps
	// uncaught. Example: timeout=60 becomes 60000 after the next line.
	timeout  = Integer.parseInt(props.getProperty("timeout",String.valueOf(timeout)));
	timeout *= 1000;
	noClaimSleepTime = Integer.parseInt(props.getProperty("noClaimSleepTime",String.valueOf(noClaimSleepTime)));
	noClaimSleepTime *= 1000;
	workers = Integer.parseInt(props.getProperty("workers", String.valueOf(workers)));
	maxStarting = Integer.parseInt(props.getProperty("maxStarting", String.valueOf(maxStarting)));
	// Receives maxStarting as just parsed from the file.
	AuthRecord.initTickets(maxStarting);
	controllers = Integer.parseInt(props.getProperty("controllers", String.valueOf(controllers)));

	sessionHost = props.getProperty("sessionHost", sessionHost);
	sessionPort = Integer.parseInt(props.getProperty("sessionPort", 
				String.valueOf(sessionPort)));
	// Required: without it the daemon logs a configuration error and exits.
	sessionTypesFileName = props.getProperty("sessionTypesFile", null);
	if (sessionTypesFileName == null) {
	    Log.configError("sessionTypesFile not specified");
	    System.exit(1);
	}
	sessionTypesFileName = configDir + File.separator + sessionTypesFileName;

	// tokenDir is used as given, while token.equiv and adminConfigFile are joined to configDir
	// when present.
	tokenDir		= props.getProperty("tokenDir", tokenDir);
	namesFileName		= props.getProperty("token.equiv");
	if (namesFileName != null)
	    namesFileName = configDir + File.separator + namesFileName;
	adminConfigFile = props.getProperty("adminConfigFile");
	if (adminConfigFile != null)
	    adminConfigFile = configDir + File.separator + adminConfigFile;

	// Required; the message goes to stderr as well as the log, and the name is looked up in the
	// policy subdirectory of configDir.
	policyFileName = props.getProperty("policy");
	if (policyFileName == null) {
	    String errmsg = "No policy specified";
	    System.err.print(errmsg + "\n");
	    Log.configError(errmsg);
	    System.exit(1);
	}
	policyFileName = configDir + File.separator + "policy" 
	    + File.separator + policyFileName;
	port = Integer.parseInt(props.getProperty("port", String.valueOf(port)));
	cbport = Integer.parseInt(props.getProperty("cbport", 
				String.valueOf(cbport)));
	cbtimeout = Integer.parseInt(props.getProperty("cbtimeout", 
				    String.valueOf(cbtimeout)));
	cbtimeout *= 1000; //Convert from seconds to milliseconds
	smtimeout = Integer.parseInt(props.getProperty("smtimeout", 
				    String.valueOf(smtimeout)));
	smtimeout *= 1000; //Convert from seconds to milliseconds
	// Boolean.valueOf is true only for "true" in any letter case, so a value such as yes or 1
	// turns the flag off.
	allowAnnotations = Boolean.valueOf(props.getProperty("allowAnnotations", 
				String.valueOf(allowAnnotations))
		).booleanValue();
	allowFWLoad = Boolean.valueOf(props.getProperty("allowFWLoad", 
				String.valueOf(allowFWLoad))
		).booleanValue();
	allowLANConnections = Boolean.valueOf(props.getProperty("allowLANConnections", 
				String.valueOf(allowLANConnections))
		).booleanValue();
	terminateEnable = Boolean.valueOf(props.getProperty("terminateEnable", 
				String.valueOf(terminateEnable))
		).booleanValue();
	termAddrIsSecret = Boolean.valueOf(props.getProperty("termAddrIsSecret", 
				String.valueOf(termAddrIsSecret))
		).booleanValue();
	reportAllDesktopEvents = Boolean.valueOf(props.getProperty("reportAllDesktopEvents", 
				String.valueOf(reportAllDesktopEvents))
		).booleanValue();
	forceSessionLocation = Boolean.valueOf(props.getProperty("forceSessionLocation", 
				String.valueOf(forceSessionLocation))
		).booleanValue();
	// Runs last, after policyFileName has been resolved; loadPolicy exits the process itself on
	// failure.
	Configuration.loadPolicy(Configuration.policyFileName);
    }


    /**
     * Read policy file. Policy file format:
     *
     * #[comment]
     * moduleName (param)
     * ...
     */

    private static void loadPolicy(String filename)
    {
	// A missing or unopenable file, or an error while reading, logs a configuration error and
	// exits with status 1.
	BufferedReader in = null;
	File f = new File(filename);
	if (!f.exists()){
	    Log.configError("Policy file does not exist: " + filename);
	    System.exit(1);
	}
	try {
	    in = new BufferedReader(new FileReader(f));
	} catch (Exception e){
	    Log.configError(e + ": " + filename);
	    System.exit(1);
	}

	try {
	    String line;
	    while((line = in.readLine()) != null) {
		// Blank lines and lines beginning with # are skipped; a line with leading whitespace is
		// not skipped.
		if (line.length() == 0 || line.startsWith("#")) {
		    continue;
		}
		String name = null;
		int i;
		// strip out any parameters keeping them in the correct order.
		if ((i = line.indexOf(' ')) != -1){
		    name = line.substring(0,i);
		    line = line.substring(i).trim();    
		} else if ((i = line.indexOf('\t')) != -1){
		    name = line.substring(0,i);
		    line = line.substring(i).trim();
		} else {
		    name = line;
		    line = "";
		}
		Hashtable mod = new Hashtable(2);
		mod.put("name",name);
		mod.put("param",line);
		modules.addElement(mod);
	    }
	    in.close();
	} catch (Exception e){
	    Log.configError("Error while reading policy file "
			    + filename + ": " + e);
	    System.exit(1);
	}
	
    }

    /**
     * Logs at debug level; the millisecond timeouts are divided back to seconds, so 60000 is shown
     * as 60.
     */
    static void printProps() {
        Log.debug("PROPERTIES:");
	Log.debug("\tmoduleDir=" + root);
	Log.debug("\tport=" + port);
	Log.debug("\ttimeout=" + timeout/1000);
	Log.debug("\tsmtimeout=" + smtimeout/1000);
	Log.debug("\tcbtimeout=" + cbtimeout/1000);
	Log.debug("\tworkers=" + workers);
	Log.debug("\ttoken.equiv=" + namesFileName);
	Log.debug("\tsessionHost=" + sessionHost);
	Log.debug("\tsessionPort=" + sessionPort);
	Log.debug("\tsessionTypesFileName=" + sessionTypesFileName);

        /* Module configuration */
        
	Log.debug("\tModules configured =");
	// Modules are numbered from 0 in policy order.
	int i = 0;
	for (Enumeration e = modules.elements(); e.hasMoreElements();) {
            Hashtable mod = (Hashtable)e.nextElement();
            String name = (String)mod.get("name");
            String param = (String)mod.get("param");
            Log.debug("\t" + i + ": " + name + " " + param);
            i++;
        }
    }

    /**
     * The flags are applied before loading, so -c chooses the file that loadProps reads.
     */
    public static void options(String[] args) {
        String optPort = null;

	// c, m and p each take a value.
	ParseOptions opt = new ParseOptions(args, "c:m:p:");
	for (Enumeration e = opt.keys(); e.hasMoreElements();) {
	    Character flag = (Character)e.nextElement();
	    Object value = opt.getValue(flag);
	    switch (flag.charValue()) {
	    case 'c':
		configFile = (String)value;
		break;
	    case 'm':
		Log.setMessageOptions((String)value);
		break;
	    case 'p':
		optPort = (String)value;
		break;
	    // Any other flag prints the usage text and exits with status 1; for a flag other than ?,
	    // its value is first passed to Log.setMessageOptions.
	    case '?':
	    default:
		if (flag.charValue() != '?') {
		    System.err.print("Invalid option '" + flag + "'\n");
		    Log.setMessageOptions((String)value);
		}
		String errmsg =
		    "Invalid option: \"" + opt.errorOpt + "\"\n" +
		    "Valid options are:\n" +
		    "\t-c propertiesFileName\n" +
		    "\t-m debug,/client,"+
		    "/unexpected,/notice" +
		    "\t# turn on/off message " + "class\n" +
		    "\t-p port";
		System.err.print(errmsg + "\n");
		System.exit(1);
		break;
	    }
	}
	// A missing properties file arrives here as IOException and exits with status 1.
	try {
	    loadProps(configFile);
	} catch (IOException ioe) {
	    String errmsg = "Cannot read properties file: " + ioe;
	    System.err.println(errmsg);
	    System.exit(1);
	}

	// Logs before the -p override, so the port shown is the one from the file.
	printProps();
	// -p wins over the port property because it is applied after loading; a non-numeric value
	// throws NumberFormatException.
	if (optPort != null)
	    port = Integer.parseInt(optPort);
    }
}
