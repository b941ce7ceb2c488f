/*
 * Checks ParseOptions on arrays and strings, and how bad options are reported.
 */
package auth.sdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParseOptionsTest
{
    @Test
    public void argumentsFromArrayAndString()
    {
	// An argument may be the next word, as for -c, or joined to its letter, as in -p9000.
	ParseOptions o = new ParseOptions(new String[] { "-c", "auth.props", "-p9000" }, "c:m:p:");
	assertEquals("auth.props", o.getValue(Character.valueOf('c')));
	assertEquals("9000", o.getValue(Character.valueOf('p')));
	o = new ParseOptions("  -c  /etc/TerminalId.conf ", "c:");
	assertEquals("/etc/TerminalId.conf", o.getValue(Character.valueOf('c')));
	assertNull(o.errorOpt);
    }

    @Test
    public void badOptionsAreReportedUnderQuestionMark()
    {
	ParseOptions o = new ParseOptions(new String[] { "-x" }, "c:m:p:");
	assertEquals("-x", o.errorOpt);
	// The error is stored under '?', here the only key.
	assertEquals(Character.valueOf('?'), o.keys().nextElement());
	o = new ParseOptions(new String[] { "-c" }, "c:");
	assertEquals("-c", o.errorOpt);
    }
}
