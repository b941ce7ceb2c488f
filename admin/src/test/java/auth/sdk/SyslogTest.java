/*
 * Checks name-to-number mapping in Syslog and that unknown names throw.
 */
package auth.sdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class SyslogTest
{
    @Test
    public void namesMapToNumbers()
    {
	assertEquals(24, Syslog.mapFacility("daemon"));
	assertEquals(184, Syslog.mapFacility("local7"));
	assertEquals(3, Syslog.mapPriority("err"));
	assertEquals(-1, Syslog.mapPriority("OFF"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownFacilityThrows()
    {
	// Only local0 to local7 match, so local8 is unknown.
	Syslog.mapFacility("local8");
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownPriorityThrows()
    {
	Syslog.mapPriority("loud");
    }
}
