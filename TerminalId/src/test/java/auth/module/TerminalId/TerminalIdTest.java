/*
 * Loads the TerminalId module on a temporary config file and checks the properties it reports for
 * terminals with their own block and for an unlisted one.
 */
package auth.module.TerminalId;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class TerminalIdTest
{
    @Test
    public void ownEntryThenDefaultAndUnspecifiedForUnlisted() throws Exception
    {
	File conf = File.createTempFile("TerminalId", ".conf");
	Files.writeString(conf.toPath(), "# terminals\nbegin\nterminalId=T1\nallow=false\nend\n"
	    + "terminalId.T2\nbegin\n  terminalId = default\n  session = kiosk\nend\n");
	TerminalId t = (TerminalId) TerminalId.getAuthenticationObject("TerminalId", "-c " + conf);
	assertEquals("false", t.getTermProp("T1", "allow"));
	// T1's block sets no claim, yet a listed terminal reports true.
	assertEquals("true", t.getTermProp("T1", "claim"));
	assertEquals("kiosk", t.getTermProp("T2", "session"));
	assertEquals("false", t.getTermProp("X", "claim"));
	assertEquals("default", t.getTermProp("X", "session"));
    }
}
