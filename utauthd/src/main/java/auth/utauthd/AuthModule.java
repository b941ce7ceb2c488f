package auth.utauthd;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class AuthModule
{
    private static AuthClassLoader loader = null;
    private static Vector module = new Vector();

    private String name;
    private Authentication authentication;
    String moduleType;

    private File configFile;

    public String getName()
    {
	return name;
    } //getName()


    public static boolean loadAllModules(Vector modules)
    {
	Hashtable mod;
	for (Enumeration e = modules.elements(); e.hasMoreElements(); ) {
	    mod = (Hashtable)e.nextElement();

	    String name = (String)mod.get("name");
	    String param = (String)mod.get("param");

	    if (!load(Configuration.root.getAbsolutePath(), name, param)) {
		Log.configError(new StringBuffer("Cannot find module ")
			.append(Configuration.root.getAbsolutePath())
			.append(File.separator)
			.append(name)
			.toString());
		return false;
	    }
	    Log.notice(new StringBuffer("Loaded module ")
		    .append(Configuration.root.getAbsolutePath())
		    .append(File.separator)
		    .append(name)
		    .toString());
	}

	int n = nLoaded();
	Log.notice(n + " authentication module" + (n == 1 ? "" : "s") + " loaded.");
	return n > 0;
    } //loadAllModules()


    // XXX deal with bad instantiation exceptions so server doesn't die
    public static boolean load(String root, String instanceName, String param)
    {
	int i;

	if (loader == null)
	    loader = new AuthClassLoader(root);

	String className;
	if ((i = instanceName.indexOf('.')) == -1) {
	    className = instanceName;
	}
	else if (i == 0) {
	    // XXX error instanceName=".ramp"
	    return false;
	}
	else {
	    className = instanceName.substring(0, i);
	}
	className = new StringBuffer("auth.module.")
			.append(className)
			.append(".")
			.append(className)
			.toString();

	AuthModule am = new AuthModule(instanceName, param);

	try {
	    Log.debug(new StringBuffer("Loading ").append(className).toString());
	    Class authClass = loader.loadClass(className);

	    Class intfs[] = authClass.getInterfaces();
	    for (int j = 0; j < intfs.length; j++) {
		Log.debug(authClass + " implements "
			+ Modifier.toString(intfs[j].getModifiers()) + " " + intfs[j]);
	    }

	    int mods = authClass.getModifiers();
	    if (!Modifier.isPublic(mods)) {
		// XXX error class isn't public
		return false;
	    }

	    Class parameters[] = new Class[] { String.class, String.class };
	    Method getAuthObj = authClass.getMethod("getAuthenticationObject",
							parameters);
	    if (getAuthObj == null) {
		// XXX error getAuthenticationObject not found
		return false;
	    }
	    mods = getAuthObj.getModifiers();
	    if (!Modifier.isStatic(mods) || !Modifier.isPublic(mods)) {
		// XXX error getAuthenticationObject not static/public
		return false;
	    }
	    else {
		try {
		    am.authentication = (Authentication)
					getAuthObj.invoke(null,
				new Object[] { instanceName, param } );
		}
		catch (IllegalAccessException iae) {
		    am = null;
		    Log.configError(new StringBuffer("AuthModule.load(")
				.append(className)
				.append("): ")
				.append(iae).toString());
		    return false;
		}

		if (am.authentication == null) {
		    Log.configError(new StringBuffer("XXX CANNOT instantiate module")
				.append(" instance=")
				.append(instanceName)
				.append(" param=\"")
				.append(param)
				.append("\"").toString());
		    return false;
		}
		module.addElement(am);
		return true;
	    }
	}

	catch (Exception e) {
	    Log.unexpectedError(new StringBuffer("Error ")
				.append(e).append("\n\t")
				.append("while instantiating module. ")
				.append("instance=").append(instanceName)
				.append(" param=\"").append(param)
				.append("\"").toString());
	    return false;
	}
    } //load()


    public static int nLoaded()
    {
	return module.size();
    } //nLoaded()


    public static void unload()
    {
    } //unload()


    private AuthModule() {}


    private AuthModule(String nameInstance,
		    String init)
    {
	int i;
	name = nameInstance;
	if ((i = nameInstance.indexOf('.')) == -1) {
	    moduleType = name;
	}
	else {
	    moduleType = nameInstance.substring(0, i);
	}
    } //AuthModule()


    public boolean isConfigured()
    {
	return authentication != null;
    } //isConfigured()


    public static AuthenticationClient select(Hashtable param,
                                      AccessControl access)
    {
	AuthModule am;
	for (int i = 0; i < module.size(); i++) {
	    am = (AuthModule)module.elementAt(i);
	    Log.debug(new StringBuffer("AuthModule.select: Query ")
			    .append(am.getName())
			    .append(" with param=")
			    .append(param).toString());
	    if (!am.isConfigured()) {
		// XXX error unconfigured.token
		Log.configError(new StringBuffer("UNCONFIGUED MODULE ")
			.append(am.getName()).toString());
		continue;
	    }

	    AuthenticationClient client =
		    am.authentication.isMyTokenType(param, access);

	    if (client != null) {
		Log.notice(new StringBuffer("CLAIMED by ")
				.append(am.getName())
				.append(" NAME: ")
				.append(client.getGlobalName())
				.append(" PARAMETERS: ")
				    .append(param).toString());
		return client;
	    }
	    Log.notice(new StringBuffer("NOT_CLAIMED PARAMETERS: ").append(param).toString());
	} //for (i = 0; i < module.size(); i++)
	return null;
    } //select()


    void fini()
    {
	authentication.fini();
    }
}
