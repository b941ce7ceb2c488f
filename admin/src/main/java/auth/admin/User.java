package auth.admin;

import java.io.PrintWriter;

/**
Model of user data.
 */
public class User
{
    String id;
    String name;
    String otherInfo;
    int createTime;
    int status;
    String lastDesktop;
    int lastTime;
    String misc1;
    String misc2;

    // logical token IDs of this user
    String[] logicalTokenIDs; 

    /**
     * Writes one line per field, then one per logical token ID. The writer is not flushed here.
     */
    public void printTo(PrintWriter pw)
    {
	pw.print(new StringBuffer()
		 .append("  id                 = ").append(id).append("\n")
		 .append("  name               = ").append(name).append("\n")
		 .append("  otherInfo          = ").append(otherInfo).append("\n")
		 .append("  createTime         = ").append(createTime).append("\n")
		 .append("  status             = ").append(status).append("\n")
		 .append("  lastDesktop        = ").append(lastDesktop).append("\n")
		 .append("  lastTime           = ").append(lastTime).append("\n")
		 .append("  misc1              = ").append(misc1).append("\n")
		 .append("  misc2              = ").append(misc2).append("\n")
		 .toString());

	// logicalTokenIDs must be non-null or this throws. An empty array adds no lines.
	if (logicalTokenIDs.length > 0)
	{
	    for (int i = 0; i < logicalTokenIDs.length; i++)
	    {
		pw.print(new StringBuffer()
			 .append("  logicalTokenIDs[").append(i).append("] = ")
			 .append(logicalTokenIDs[i]).append("\n")
			 .toString());
	    }
	}
    }
}
