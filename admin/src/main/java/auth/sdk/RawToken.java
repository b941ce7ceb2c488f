package auth.sdk;

import java.io.PrintWriter;

/**
Model of raw token data.
 */
public class RawToken
{
    String id;
    String type;
    String logicalTokenID;

    /**
     * Writes one line per field. The writer is flushed.
     */
    public void printTo(PrintWriter pw)
    {
	pw.print("  id                 = " + id + "\n"
		 + "  type               = " + type + "\n"
		 + "  logicalTokenID     = " + logicalTokenID + "\n");
	pw.flush();
    }
}
