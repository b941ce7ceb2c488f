package auth.sdk;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * getopt-like option parsing. In the option string a letter followed by ':' takes an
 * argument ("c:m:p:"). Parsing stops at the first word that is not an option, or after "--".
 * A letter not in the option string, or one missing its argument, is reported under the
 * key '?', and errorOpt holds it.
 */
public class ParseOptions
{
    public String errorOpt = null;
    private Vector keys = new Vector();
    private Hashtable values = new Hashtable();

    public ParseOptions(String arg, String optString)
    {
	this(split(arg), optString);
    }

    public ParseOptions(String[] args, String optString)
    {
	for (int i = 0; i < args.length && args[i].startsWith("-") && args[i].length() > 1; i++) {
	    if (args[i].equals("--"))
		break;
	    for (int j = 1; j < args[i].length(); j++) {
		char c = args[i].charAt(j);
		int k = optString.indexOf(c);
		if (c == ':' || k == -1) {
		    error("-" + c);
		    return;
		}
		if (k + 1 < optString.length() && optString.charAt(k + 1) == ':') {
		    String value = args[i].substring(j + 1);
		    if (value.length() == 0) {
			if (++i == args.length) {
			    error("-" + c);
			    return;
			}
			value = args[i];
		    }
		    put(Character.valueOf(c), value);
		    break;
		}
		put(Character.valueOf(c), "");
	    }
	}
    }

    private static String[] split(String arg)
    {
	StringTokenizer st = new StringTokenizer(arg == null ? "" : arg);
	String[] args = new String[st.countTokens()];
	for (int i = 0; i < args.length; i++)
	    args[i] = st.nextToken();
	return args;
    }

    private void error(String opt)
    {
	errorOpt = opt;
	put(Character.valueOf('?'), opt);
    }

    private void put(Character key, String value)
    {
	if (!keys.contains(key))
	    keys.addElement(key);
	values.put(key, value);
    }

    public Enumeration keys()
    {
	return keys.elements();
    }

    public Object getValue(Character key)
    {
	return values.get(key);
    }
}
