/*
 * Loads authentication classes for the daemon from a single module directory. loadClass first asks
 * the system class loader, then looks for a loose .class file under the directory, and finally
 * opens a jar named after the last segment of the class name and defines every not-yet-loaded
 * class in it. The directory is held in a static field, so each new loader replaces the path used
 * by all loaders. A class found by neither the file path nor the jar path surfaces as
 * ClassNotFoundException.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class AuthClassLoader extends ClassLoader
{
    /**
     * Root directory searched by both lookup paths; static, so it is shared by every instance and
     * holds whatever the most recent constructor set.
     */
    private static String modDir;

    public AuthClassLoader(String rootpath)
    {
    	super();
    	modDir = rootpath;
    } //AuthClassLoader


    /**
     * Delegates to the system loader first, so classes on the daemon's own class path win over
     * same-named module classes. Classes this loader already defined are reused through
     * findLoadedClass, which matters because one jar load defines several classes at once.
     */
    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
	Class cl = findLoadedClass(name);
	if (cl == null) {
	    try {
		cl = findSystemClass(name);
		return cl;
	    }
	    catch (ClassNotFoundException e) {}
	    catch (NoClassDefFoundError e) {}

	    // The directory file is tried before the jar; a missing file makes loadClassClass return
	    // null rather than throw.
	    if ((cl = loadClassClass(name)) == null) {
		if ((cl = loadZipClass(name)) == null) {
		    Log.debug("loadZipClass " + name + " bad");
		    throw new ClassNotFoundException(name);
		}
		else {
		    Log.debug("loadZipClass " + name + " ok");
		}
		Log.debug("loadClassClass " + name + " ok");
	    }

	    if (cl == null)
		throw new ClassNotFoundException(name);
	    else {
		Log.debug("loadClass " + name + " cached");
	    }
	}
	// Linking failures are logged and rethrown as ClassNotFoundException carrying the original
	// exception text in angle brackets.
	if (resolve) {
	    try {
		resolveClass(cl);
	    }
	    catch (Exception e) {
		Log.unexpectedError("Resolve error on " + name + ": " + e);
		throw new ClassNotFoundException(
					"<" + e + ">");

	    }
	}
	return cl;
    } //loadClass()


    private Class loadClassClass(String name)
    {
	// For name a.b.C and root /m this gives /m/a/b/C.class on a system whose separator is a slash.
	String cn = modDir + File.separator + name.replace('.', File.separatorChar) + ".class";
	Log.debug("loadClassClass: cn=" + cn);
	int ch;
	InputStream in = null;
	ByteArrayOutputStream buffer;
	byte bytes[];

	try {
	    in = new FileInputStream(cn);
	    buffer = new ByteArrayOutputStream();
	    // Reads one byte at a time into memory; the whole class file is buffered before
	    // defineClass sees it.
	    while ((ch = in.read()) != -1) {
		buffer.write(ch);
	    }
	    in.close();
	    in = null;

	    bytes = buffer.toByteArray();
	    return defineClass(name, bytes, 0, bytes.length);
	}
	catch (IOException e) {
	    if (in != null) {
		try {
		    in.close();
		}
		catch (IOException e1) {}
	    }
	    return null;
	}
    } //loadClassClass()


    private Class loadZipClass(String className)
    {
	String classFileName = className.replace('.', File.separatorChar) + ".class";
	String jarFileName;
	InputStream in = null;
	ZipFile zf = null;

	// is this a named zip file or another zip file?
	int i = className.lastIndexOf('.');
	if (i > 0) {
	    // The jar is named after the last dotted segment: auth.module.ramp.ramp is looked up in
	    // root/ramp.jar, and inside it as auth/module/ramp/ramp.class using the platform
	    // separator.
	    jarFileName = modDir + File.separator + className.substring(i + 1 ) + ".jar";
	    classFileName = className.replace('.', File.separatorChar) + ".class";
	}
	else {
	    jarFileName = modDir + File.separator + className + ".jar";
	}

	Log.debug("loadZipClass: className=" + className);
	Log.debug("loadZipClass: classFileName=" + classFileName);
	Log.debug("loadZipClass: jarFileName=" + jarFileName);

	try {
	    Vector zclasses = new Vector();
	    boolean classFound = false;
	    zf = new ZipFile(jarFileName);
	    for (Enumeration e = zf.entries(); e.hasMoreElements();) {
		ZipEntry ze = (ZipEntry)e.nextElement();
		Log.debug("\tZF=" + ze.getName());
		// Turns the entry path into a dotted class name so it can be checked with findLoadedClass
		// and passed to defineClass.
		String cfn = ze.getName().replace(File.separatorChar, '.');
		if (!ze.isDirectory() && cfn.endsWith(".class")) {
		    cfn = cfn.substring(0, cfn.length() - ".class".length());

		    in = zf.getInputStream(ze);
		    int ch;
		    ByteArrayOutputStream buffer =
					    new ByteArrayOutputStream();
		    while ((ch = in.read()) != -1) {
			buffer.write(ch);
		    }
		    in.close();
		    in = null;

		    // Classes this loader has already defined are not queued again, so they are not
		    // defined twice.
		    Class cl = findLoadedClass(cfn);
		    if (cl == null) {
			Vector zclass = new Vector();
			zclass.addElement(cfn);
			zclass.addElement(buffer.toByteArray());
			zclasses.addElement(zclass);
			Log.debug("remembering " + buffer.size() + " bytes as " + cfn);
		    }
		    if (classFileName.equals(ze.getName())) {
			Log.debug("\tFOUND " + classFileName);
			classFound = true;
		    }
		    else {
			Log.debug("\tNOT FOUND: " + classFileName + " != " + ze.getName());
		    }
		}
	    }
	    zf.close();
	    zf = null;

	    // Only when the requested class exists in the jar are the queued classes defined, in entry
	    // order, so a module's helper classes become available without separate lookups.
	    if (classFound) {
		Class theClass = null;
		for (i = 0; i < zclasses.size(); i++) {
		    Vector v = (Vector)zclasses.elementAt(i);
		    String cn = (String)v.elementAt(0);
		    byte cb[] = (byte[])v.elementAt(1);
		    Log.debug("defining class " + cn + " " + cb.length + " bytes");
		    // The requested class is returned to loadClass; the others are defined only for later
		    // lookups.
		    if (className.equals(cn))
			theClass = defineClass(cn, cb, 0, cb.length);
		    else {
			defineClass(cn, cb, 0, cb.length);
		    }
		}
		Log.debug("*** loadZipClass is happy: " + theClass);
		return theClass;
	    }
	    else {
		Log.debug("\tbytes not found");
		return null;
	    }
	}
	catch (IOException e) {
	    if (zf != null) {
		try {
		    zf.close();
		}
		catch (IOException e1) {}
	    }
	    if (in != null) {
		try {
		    in.close();
		}
		catch (IOException e1) {}
	    }
	    return null;
	}
    }
} //class AuthClassLoader
