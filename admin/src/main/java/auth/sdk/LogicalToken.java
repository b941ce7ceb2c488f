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
	pw.print(new StringBuffer()
		 .append("  id                 = ").append(id).append("\n")
		 .append("  userID             = ").append(userID).append("\n")
		 .toString());
	for (int i = 0; i < rawTokenIDs.length; i++)
	    pw.print("  rawTokenIDs[" + i + "]     = " + rawTokenIDs[i] + "\n");
	pw.flush();
    }
}
