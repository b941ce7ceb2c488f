package auth.sdk;

import java.io.PrintWriter;

/**
Model of logical token data.
 */
public class LogicalToken
{
    String id;
    String userID;
    String[] rawTokenIDs;

    /**
     * Writes one line per field, then one per raw token ID. The writer is flushed.
     */
    public void printTo(PrintWriter pw)
    {
	pw.print("  id                 = " + id + "\n"
		 + "  userID             = " + userID + "\n");
	for (int i = 0; i < rawTokenIDs.length; i++)
	    pw.print("  rawTokenIDs[" + i + "]     = " + rawTokenIDs[i] + "\n");
	pw.flush();
    }
}
