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
	pw.print(new StringBuffer()
		 .append("  id                 = ").append(id).append("\n")
		 .append("  type               = ").append(type).append("\n")
		 .append("  logicalTokenID     = ").append(logicalTokenID).append("\n")
		 .toString());
	pw.flush();
    }
}
