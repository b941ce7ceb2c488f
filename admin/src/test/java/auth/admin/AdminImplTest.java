/*
 * Runs AdminImpl on a store file in a temporary directory named by its utadmin.conf; one instance,
 * opened once, serves all tests.
 */
package auth.admin;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

public class AdminImplTest
{
    static File store;
    static AdminImpl uta;

    @BeforeClass
    public static void open() throws Exception
    {
	File dir = Files.createTempDirectory("admin").toFile();
	store = new File(dir, "store");
	File conf = new File(dir, "utadmin.conf");
	// No config file yet, so getAdminImpl gives null.
	assertNull(AdminImpl.getAdminImpl(conf.getPath()));
	Files.writeString(conf.toPath(), "datastore=" + store + "\n");
	uta = AdminImpl.getAdminImpl(conf.getPath());
	assertNotNull(uta);
    }

    @Test
    public void desktopEventIsStoredAndFound() throws Exception
    {
	uta.desktopEvent("Corona.P0", "08002086E1A3", "08002086E1A3", "up", "1.2.0", 5L);
	// The store is plain text with tab-separated fields, in the order passed to desktopEvent.
	assertTrue(Files.readString(store.toPath()).contains("Corona.P0\t08002086E1A3\t08002086E1A3\tup"));
	assertEquals(1, uta.desktopExists("08002086E1A3"));
	assertEquals(0, uta.desktopExists("FFF"));
    }

    @Test
    public void userIsFoundThroughItsLogicalToken()
    {
	String userID = uta.addSimpleUser2("bill", "pw", 123, "Bill", "bill@example.com");
	assertNotNull(userID);
	assertNull(uta.addSimpleUser2("bill", "other", 1, "Other", "x"));
	// The user's logical token ID is "user." followed by the user ID.
	assertEquals(1, uta.logicalTokenExists("user." + userID));
	assertEquals(userID, uta.logicalTokenIDtoUserID("user." + userID));
	StringWriter sw = new StringWriter();
	uta.getUser(userID).printTo(new PrintWriter(sw, true));
	assertTrue(sw.toString().contains("logicalTokenIDs[0] = user." + userID));
	assertNull(uta.getUser("FFF"));
    }

    @Test
    public void rawTokenLeadsToItsLogicalToken()
    {
	assertEquals(AdminImpl.SUCCESS, uta.addSimpleLogicalToken("RT1", "LT"));
	// Adding the same pair again gives NO_CHANGE, and a null raw token ID gives ERROR.
	assertEquals(AdminImpl.NO_CHANGE, uta.addSimpleLogicalToken("RT1", "LT"));
	assertEquals(AdminImpl.ERROR, uta.addSimpleLogicalToken(null, "LT"));
	assertEquals(1, uta.rawTokenExists("RT1"));
	// The logical token ID is the given name, a dot and the raw token ID.
	assertEquals("LT.RT1", uta.rawTokenIDtoLogicalTokenID("RT1"));
	// With no user tied to the token the answer is an empty string.
	assertEquals("", uta.rawTokenIDtoUserID("RT1"));
	StringWriter sw = new StringWriter();
	// No autoflush needed here: LogicalToken.printTo flushes the writer itself.
	uta.getLogicalToken("LT.RT1").printTo(new PrintWriter(sw));
	assertTrue(sw.toString().contains("rawTokenIDs[0]     = RT1"));
    }
}
