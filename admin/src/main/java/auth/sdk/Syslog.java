/*
 * Turns syslog facility and priority names into numbers, throwing IllegalArgumentException for any
 * other name, null included.
 */
package auth.sdk;

/**
 * Maps syslog facility and priority names to their numbers.
 */
public class Syslog
{
    private static final String[] facilities = { "kern", "user", "mail", "daemon",
	"auth", "syslog", "lpr", "news", "uucp", "cron", "authpriv", "ftp" };
    private static final String[] priorities = { "emerg", "alert", "crit", "err",
	"warning", "notice", "info", "debug" };

    /**
     * kern = 0, user = 8, ..., daemon = 24, ..., local0..local7 = 128..184.
     */
    public static int mapFacility(String name)
    {
	// A listed facility's number is its index times 8: daemon, index 3, gives 24.
	for (int i = 0; i < facilities.length; i++)
	    if (facilities[i].equals(name))
		return i << 3;
	// local0 to local7 follow at 16 to 23 times 8, so local7 gives (16 + 7) << 3 = 184.
	if (name != null && name.matches("local[0-7]"))
	    return (16 + name.charAt(5) - '0') << 3;
	throw new IllegalArgumentException("unknown syslog facility: " + name);
    }

    /**
     * emerg = 0 ... debug = 7; "OFF" = -1.
     */
    public static int mapPriority(String name)
    {
	// Only upper-case OFF maps to -1; any other priority's number is its index.
	if ("OFF".equals(name))
	    return -1;
	for (int i = 0; i < priorities.length; i++)
	    if (priorities[i].equals(name))
		return i;
	throw new IllegalArgumentException("unknown syslog priority: " + name);
    }
}
