package auth.sdk;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * Message log of the daemon and its modules. Each message class has a syslog priority
 * (set by init; -1 means OFF) and an on/off switch (setMessageOptions). Messages go to
 * standard error as "ident: message". Before init, debug is OFF and the rest is on.
 */
public class Log
{
    private static final String[] names =
	{ "debug", "client", "unexpected", "notice", "warning", "config" };
    private static final int DEBUG = 0, UNEXPECTED = 2, NOTICE = 3, CONFIG = 5;

    private static String ident = "auth";
    private static boolean addTimeStamp = false;
    private static int[] priority = { -1, 4, 3, 5, 4, 0 };
    private static boolean[] enabled = { true, true, true, true, true, true };

    public static void init(String ident, int facility, boolean addTimeStamp,
			    int priDebug, int priClientError, int priUnexpectedError,
			    int priNotice, int priWarning, int priConfigError)
    {
	Log.ident = ident;
	Log.addTimeStamp = addTimeStamp;
	priority = new int[] { priDebug, priClientError, priUnexpectedError,
			       priNotice, priWarning, priConfigError };
	// a priority given for debug turns its messages on
	enabled[DEBUG] = enabled[DEBUG] || priDebug != -1;
    }

    /**
     * A comma list of class names; a leading '/' turns the class off,
     * e.g. "debug,/client,/unexpected,/notice". Unknown names are ignored.
     */
    public static void setMessageOptions(String options)
    {
	if (options == null)
	    return;
	for (StringTokenizer st = new StringTokenizer(options, ","); st.hasMoreTokens(); ) {
	    String name = st.nextToken().trim();
	    boolean on = !name.startsWith("/");
	    if (!on)
		name = name.substring(1);
	    for (int i = 0; i < names.length; i++)
		if (names[i].equals(name))
		    enabled[i] = on;
	}
    }

    public static void debug(String msg)		{ write(DEBUG, msg); }
    public static void notice(String msg)		{ write(NOTICE, msg); }
    public static void unexpectedError(String msg)	{ write(UNEXPECTED, msg); }
    public static void configError(String msg)	{ write(CONFIG, msg); }

    private static synchronized void write(int cls, String msg)
    {
	if (!enabled[cls] || priority[cls] == -1)
	    return;
	StringBuffer sb = new StringBuffer();
	if (addTimeStamp)
	    sb.append(new Date()).append(" ");
	System.err.println(sb.append(ident).append(": ").append(msg).toString());
    }
}
