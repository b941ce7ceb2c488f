/*
 * Loads pluggable authentication modules and routes incoming token requests to them.
 * loadAllModules walks the configured module list and calls load for each, which resolves the
 * module class through one shared AuthClassLoader, invokes its static factory and appends the
 * result to a static list. select later asks each loaded module in load order whether it accepts a
 * request and returns the first client that claims it.
 */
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
    /**
     * Created on the first load call with that call's root and reused for every later module, so
     * later root arguments have no effect.
     */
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


    /**
     * Each element is a Hashtable with "name" and "param" string entries. Loading stops at the
     * first module that fails and returns false; success also requires at least one module to be
     * loaded in total.
     */
    public static boolean loadAllModules(Vector modules)
    {
	Hashtable mod;
	for (Enumeration e = modules.elements(); e.hasMoreElements(); ) {
	    mod = (Hashtable)e.nextElement();

	    String name = (String)mod.get("name");
	    String param = (String)mod.get("param");

	    if (!load(Configuration.root.getAbsolutePath(), name, param)) {
		Log.configError("Cannot find module " + Configuration.root.getAbsolutePath()
			+ File.separator + name);
		return false;
	    }
	    Log.notice("Loaded module " + Configuration.root.getAbsolutePath()
		    + File.separator + name);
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
	// The part before the first dot is the module type, so instances such as ramp and ramp.2 share
	// one class: both become auth.module.ramp.ramp.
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
	className = "auth.module." + className + "." + className;

	AuthModule am = new AuthModule(instanceName, param);

	try {
	    Log.debug("Loading " + className);
	    Class authClass = loader.loadClass(className);

	    Class intfs[] = authClass.getInterfaces();
	    for (int j = 0; j < intfs.length; j++) {
		Log.debug(authClass + " implements "
			+ Modifier.toString(intfs[j].getModifiers()) + " " + intfs[j]);
	    }

	    int mods = authClass.getModifiers();
	    // The class and its factory must be public and the factory static, because the factory is
	    // called reflectively with no receiver object.
	    if (!Modifier.isPublic(mods)) {
		// XXX error class isn't public
		return false;
	    }

	    Class parameters[] = new Class[] { String.class, String.class };
	    // getMethod throws NoSuchMethodException when the factory is absent, and the outer catch
	    // turns that into a false return.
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
		    // The factory receives the full instance name, including any suffix after the dot,
		    // plus the configured parameter string.
		    am.authentication = (Authentication)
					getAuthObj.invoke(null,
				new Object[] { instanceName, param } );
		}
		catch (IllegalAccessException iae) {
		    am = null;
		    Log.configError("AuthModule.load(" + className + "): " + iae);
		    return false;
		}

		if (am.authentication == null) {
		    Log.configError("XXX CANNOT instantiate module instance=" + instanceName
				+ " param=\"" + param + "\"");
		    return false;
		}
		// A module is registered here only after its factory returned a non-null object.
		module.addElement(am);
		return true;
	    }
	}

	catch (Exception e) {
	    Log.unexpectedError("Error " + e + "\n\t"
				+ "while instantiating module. instance=" + instanceName
				+ " param=\"" + param + "\"");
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


    /**
     * The type is the instance name up to its first dot, or the whole name when there is no dot.
     */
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
	// Registration order decides precedence: the first module returning a non-null client wins,
	// and later modules are not queried.
	for (int i = 0; i < module.size(); i++) {
	    am = (AuthModule)module.elementAt(i);
	    Log.debug("AuthModule.select: Query " + am.getName() + " with param=" + param);
	    if (!am.isConfigured()) {
		// XXX error unconfigured.token
		Log.configError("UNCONFIGUED MODULE " + am.getName());
		continue;
	    }

	    AuthenticationClient client =
		    am.authentication.isMyTokenType(param, access);

	    if (client != null) {
		Log.notice("CLAIMED by " + am.getName() + " NAME: " + client.getGlobalName()
				+ " PARAMETERS: " + param);
		return client;
	    }
	    Log.notice("NOT_CLAIMED PARAMETERS: " + param);
	} //for (i = 0; i < module.size(); i++)
	return null;
    } //select()


    /**
     * Forwards shutdown to the module's authentication object, which must have been set or this
     * throws NullPointerException.
     */
    void fini()
    {
	authentication.fini();
    }
}
