/*
 * Command-line exerciser for AdminImpl. It connects with a fixed config path, then runs blocks of
 * native calls against sample IDs and prints each result to standard output. Blocks are guarded by
 * if (true), and some end with System.exit(0).
 */
package auth.admin;

import auth.sdk.LogicalToken;
import auth.sdk.RawToken;

import java.io.PrintWriter;

class Main
{
    public static void main(String[] args)
    {
	// The config path is fixed. A null AdminImpl means no connection, and the process exits with
	// status -1.
	AdminImpl uta = AdminImpl.getAdminImpl("/etc/opt/SUNWut/utadmin.conf");
	if (uta == null)
	{
	    System.err.print("Couldn't connect to admin server.\n");
	    System.exit(-1);
	}

if (true)
{
// Sends one desktop event stamped with the current time in milliseconds, then exits with status 0.
System.out.print("\nDESKTOP EVENT...\n");
uta.desktopEvent("Corona.P0", "08002086E1A3", "08002086E1A3", "up", "1.2.0", System.currentTimeMillis());
if (true) System.exit(0);
}

if (true)
{
	// Returns the new user's ID string, or null when the add fails, as the branch below reports.
	String userID = uta.addSimpleUser2("123", "yo", 123, "Bill Gates", "Bite Me");
	if (userID != null)
	{System.out.print("got userID: " + userID + "\n");}
	else
	{System.out.print("addSimpleUser2 failed\n");}
if (true) System.exit(0);
}

if (true) 
{
	// A null result is reported as a failed lookup; otherwise the token's fields are printed.
	RawToken rt = uta.getRawToken("9998008800000045");
	if (rt != null) 
	{
		System.out.print("got rt:\n");
		rt.printTo(new PrintWriter(System.out));
	}
	else
	    System.out.print("couldn't get rt\n");
if (true) System.exit(0);
}

if (true)
{
System.out.print("\nUSER EVENT...\n");
// Sends a user event for a raw token and desktop, with host name localhost, port 7007 and the
// current time, then exits with status 0.
uta.userEvent("9998008800000020", "08002086E100", "localhost", 7007, "in", System.currentTimeMillis());
if (true) System.exit(0);
}

if (true)
{
System.out.print("\nDESKTOP EVENT...\n");
uta.desktopEvent("Corona.P0", "08002086E1A3", "08002086E1A3", "up", "1.2.0", System.currentTimeMillis());
if (true) System.exit(0);
}

if (true) 
{
System.out.print("\nDESKTOP...\n");
	int retval;
	// Each existence check prints the int code returned for two different desktop IDs.
	retval = uta.desktopExists("08002086E1A3");
	System.out.print("retval is " + retval + "\n");
	retval = uta.desktopExists("FFF");
	System.out.print("retval is " + retval + "\n");
}

if (true) 
{
System.out.print("\nUSER...\n");
	int retval;
	retval = uta.userExists("918434312-2544");
	System.out.print("retval is " + retval + "\n");
	retval = uta.userExists("FFF");
	System.out.print("retval is " + retval + "\n");
	// getUser may return null, which is printed as a failed lookup instead of calling printTo.
	User user = uta.getUser("918434312-2544");
if (true) 
{
    if (user != null) 
    {
	System.out.print("got user:\n");
	user.printTo(new PrintWriter(System.out));
    }
    else
	System.out.print("couldn't get user\n");
}
}

if (true) 
{
System.out.print("\nLOGICAL TOKEN...\n");
	int retval;
	retval = uta.logicalTokenExists("user.918434312-2544");
	System.out.print("retval is " + retval + "\n");
	retval = uta.logicalTokenExists("FFF");
	System.out.print("retval is " + retval + "\n");
// The BEFORE and AFTER markers around the native call show whether getLogicalToken returned.
System.out.print("BEFORE:\n");
	LogicalToken lt = uta.getLogicalToken("user.918434312-2544");
System.out.print("AFTER:\n");
if (true) 
{
    	if (lt != null) 
    	{
		System.out.print("got logical token:\n");
		lt.printTo(new PrintWriter(System.out));
    	}
   	else
	    System.out.print("couldn't get logical token\n");
}
}

if (true) 
{
System.out.print("\nLOGICAL TOKEN CONVENIENCE...\n");
	int retval;
	// Prints the int code returned by the convenience call that adds a logical token for a raw
	// token ID.
	retval = uta.addSimpleLogicalToken("RTXXX2","LTXXX2");
	System.out.print("retval is " + retval + "\n");
}

if (true) 
{
System.out.print("\nRAW TOKEN...\n");
	int retval;
	retval = uta.rawTokenExists("9998008800005001");
	System.out.print("retval is " + retval + "\n");
	retval = uta.rawTokenExists("FFF");
	System.out.print("retval is " + retval + "\n");
}

if (true) 
{
System.out.print("\n1-TO-1...\n");
	String str;
	// The three ID mappings are printed between bars, so an empty string stays visible next to
	// null.
	str = uta.logicalTokenIDtoUserID("user.918434312-2544");
	System.out.print("str is |" + str + "|\n");
	str = uta.rawTokenIDtoUserID("9998008800005001");
	System.out.print("str is |" + str + "|\n");
	str = uta.rawTokenIDtoLogicalTokenID("9998008800005001");
	System.out.print("str is |" + str + "|\n");
}
	// Releases the native connection opened by getAdminImpl.
	uta.closeConnection();
    }
}
