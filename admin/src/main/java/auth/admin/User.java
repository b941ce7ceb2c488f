/*
 * Holds one user's record in package-private fields; printTo writes one labeled line per scalar
 * field, then one numbered line for each logical token ID.
 */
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

    public void printTo(PrintWriter pw)
    {
	pw.print("  id                 = " + id + "\n"
		 + "  name               = " + name + "\n"
		 + "  otherInfo          = " + otherInfo + "\n"
		 + "  createTime         = " + createTime + "\n"
		 + "  status             = " + status + "\n"
		 + "  lastDesktop        = " + lastDesktop + "\n"
		 + "  lastTime           = " + lastTime + "\n"
		 + "  misc1              = " + misc1 + "\n"
		 + "  misc2              = " + misc2 + "\n");

	// logicalTokenIDs must be non-null here; an empty array prints no token lines.
	if (logicalTokenIDs.length > 0)
	{
	    for (int i = 0; i < logicalTokenIDs.length; i++)
	    {
		pw.print("  logicalTokenIDs[" + i + "] = " + logicalTokenIDs[i] + "\n");
	    }
	}
    }
}
