/*
 * Java side of the native admin library utjadmin, which is loaded when the class initializes.
 * getAdminImpl hands out one shared instance: it opens the native connection for a config file and
 * records that file name, and every other method is a native call made through that instance.
 * Callers must get the instance from getAdminImpl before calling any native method, and
 * closeConnection ends the native session.
 */
package auth.admin;

import auth.sdk.LogicalToken;
import auth.sdk.RawToken;

/**
    The native interface of the admin library utjadmin.
*/
public class AdminImpl 
{
    /**
     * Shared instance; set only after openConnection reports success, otherwise left null.
     */
    private static AdminImpl theAdminImpl = null;
    /**
     * Config file name the shared instance was opened with; written only on a successful open.
     */
    private static String configFile = null;
 
    private static boolean fail = false;
 
    /**
    these are the codes that ut returns to inform the engine how things
    went down
    */
    public final static int NO_CHANGE = -2;
    public final static int ERROR = -1;
    public final static int SUCCESS = 0;

    static
    {
	// Loading in a static initializer makes the library available before any native method of this
	// class can be called; a missing library fails class initialization.
	System.loadLibrary("utjadmin");
    }

    private AdminImpl()
    {
    }
 
    /**
     * Once an instance exists it is returned without calling openConnection again, whatever name
     * is passed; with no instance and a null name, null is returned.
     */
    public static AdminImpl getAdminImpl(String configFileName)
    {
	if (theAdminImpl != null)
	{
	    if (configFileName != null && configFileName.equals(configFile))
	    	return theAdminImpl;
	}
	else // theAdminImpl is null
	{
	    if (configFileName != null)
	    {
		theAdminImpl = new AdminImpl();
		// On a failed open the instance is discarded, so a later call tries to connect again;
		// configFile is left unchanged in that case.
		if (theAdminImpl == null || theAdminImpl.openConnection(configFileName) != true) 
		    theAdminImpl = null;
		else
	    	    configFile = configFileName;
	    }
	}
	return theAdminImpl;
    }

 
    /**
     * Private: reached only through getAdminImpl, which keeps the shared instance and configFile
     * consistent.
     */
    private native boolean openConnection(String configFileName);
 
    public native void closeConnection();
 
    public native int desktopExists(String desktopID);
 
    public native User getUser(String userID);
 
    public native int userExists(String userID);
 
    public native String addSimpleUser2(String loginID, 
				String password, 
				int userType, 
				String fullName, 
				String emailAddress);
 
    public native LogicalToken getLogicalToken(String logicalTokenID);
 
    public native int logicalTokenExists(String logicalTokenID);
 
    public native int addSimpleLogicalToken(String rawTokenID, String tokenType);
 
    public native RawToken getRawToken(String rawTokenID);
 
    public native int rawTokenExists(String rawTokenID);
 
    public native String logicalTokenIDtoUserID(String logicalTokenID);
 
    public native String rawTokenIDtoUserID(String rawTokenID);
 
    public native String rawTokenIDtoLogicalTokenID(String rawTokenID);
 
    public native void desktopEvent(String id, String type, String name, String event, String otherInfo, long timestamp);

    public native void userEvent(String rawTokenID, String desktopID, String name, int rawTokenPort, String event, long timestamp);


}
