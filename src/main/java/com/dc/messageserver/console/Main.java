/*
 * Bootstraps the message server from a console. It prints a banner and environment properties
 * unless a class loader was injected, and builds a ';'-joined class path under a home directory
 * (the working directory, or args[0]). It then runs com.dc.messageserver.core.impl.Main.main by
 * reflection through a URLClassLoader over that path. addClassPathList splits the path into File
 * entries, and getClassLoader turns them into URLs once, caching the loader in a static field that
 * all instances share. Every exception from loading or invoking is printed and swallowed.
 */
package com.dc.messageserver.console;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class Main {
	private static ClassLoader classLoader;
	/**
	 * Printing is on until setClassLoader is called; after that it is on only if the loader passed
	 * in was null.
	 */
	private static boolean shouldPrint = true;
	
	private LinkedList<File> MessageServerClassPath;
	
	public Main() {
		MessageServerClassPath = new LinkedList<File>();
	}
	
	/**
	 * A non-null loader both silences the banner and is returned as is by getClassLoader, so the
	 * class path built in main is never used.
	 */
	public static void setClassLoader(ClassLoader classLoader) {
	    Main.classLoader = classLoader;
	    Main.shouldPrint = Main.classLoader == null;
	}
	
	private static final String USER_HOME_KEY = "user.home";
	private static final String JAVA_HOME_KEY = "java.home";
	private static final String USER_DIR_KEY = "user.dir";
	
	public static void main(String[] args) {
		if (shouldPrint) {
			System.out.println("-----------------------------------------------------------------------------");
			System.out.println("MessageServer");
			System.out.println("Version：1.0.0.0");
			System.out.println("Build：0033");
			System.out.println("(c) Copyright 2009 Acme Corp.All Rights Reserved.");
			System.out.println("User Environment: ");
			System.out.println("JAVA_VENDOR=" + System.getProperty("java.vendor"));
			System.out.println("JAVA_VERSION=" + System.getProperty("java.version"));
			System.out.println("JAVA_HOME=" + System.getProperty("java.home"));
			System.out.println("OS_NAME=" + System.getProperty("os.name"));
			System.out.println("OS_VERSION=" + System.getProperty("os.version"));
			System.out.println("FILE_ENCODING=" + System.getProperty("file.encoding"));
			System.out.println("USER_COUNTRY=" + (System.getProperty("user.country") == null ? System.getProperty("user.region") : System.getProperty("user.country")));
			System.out.println("USER_DIR=" + System.getProperty("user.dir"));
			System.out.println("USER_HOME=" + System.getProperty("user.home"));
			System.out.println("USER_LANGUAGE=" + System.getProperty("user.language"));
			System.out.println("USER_NAME=" + System.getProperty("user.name"));
		}
		
		Main app = new Main();
		String messageServerHome = System.getProperty(USER_DIR_KEY) + File.separator;
		
		// args[0] replaces the home whole and so needs its own trailing separator: with args[0]
		// "/opt/ms", the config entry becomes "/opt/msconfig".
		if (args != null && args.length > 0) {
			messageServerHome = args[0];
		}
		// confDir carries its own ';', so the concatenation below adds none after it; every entry
		// is joined with ';', the separator addClassPathList splits on.
		String confDir = messageServerHome + "config;";
		String libDir = messageServerHome + "lib" + File.separator;
		String classesDir = messageServerHome + "classes" + File.separator;
		String classPath = classesDir + ";"
		+ confDir
		+ libDir + "log4j-1.2.8.jar;"
		+ libDir + "message-server-1.0.jar;"
		+ libDir + "web/servlet-api-3.0.jar;"
		+ libDir + "web/jasper-6.0.20.jar;"
		+ libDir + "web/jasper-6.0.20-el.jar;"
		+ libDir + "web/jasper-6.0.20-jdt.jar;"
		+ libDir + "web/jetty-continuation-8.1.14.v20131031.jar;"
		+ libDir + "web/jetty-http-8.1.14.v20131031.jar;"
		+ libDir + "web/jetty-io-8.1.14.v20131031.jar;"
		+ libDir + "web/jetty-security-8.1.14.v20131031.jar;"
		+ libDir + "web/jetty-server-8.1.14.v20131031.jar;"
		+ libDir + "web/jetty-servlet-8.1.14.v20131031.jar;"
		+ libDir + "web/jetty-servlets-8.1.14.v20131031.jar;"
		+ libDir + "web/jetty-util-8.1.9.v20130131.jar;"
		+ libDir + "web/jetty-util-8.1.14.v20131031.jar;"
		+ libDir + "web/jetty-webapp-8.1.14.v20131031.jar;"
		+ libDir + "web/jetty-xml-8.1.7.v20120910.jar;"
		+ libDir + "web/tomcat-6.0.20-juli.jar;"
		+ libDir + "web/jsp-api.jar;"
		+ libDir + "db/derby-10.4.2.1.jar;"
		+ libDir + "javaee.jar;"
		+ libDir + "ipclib.jar;"
		+ libDir + "esb_log.jar";
		
		if (shouldPrint) {
			System.out.println("JAVA_CLASS_PATH=" + classPath);
			System.out.println("-----------------------------------------------------------------------------");
		}
		app.addClassPathList(classPath);
		
		try {
			ClassLoader cl = app.getClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
			
			Class<?> mainClass = cl.loadClass("com.dc.messageserver.core.impl.Main");
			
			Method mainMethod = mainClass.getMethod("main", String[].class);
			// The String[] is wrapped in an Object[] so invoke passes it as the single parameter
			// instead of spreading it; the target always receives two nulls, never this method's
			// arguments.
			mainMethod.invoke(null, new Object[] { new String[] { null, null } });
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void addClassPath(File classpath) {
		MessageServerClassPath.add(classpath);
	}
	
	public void addClassPathList(String fileList) {
	    if (fileList != null && fileList.length() > 0) {
	    	String[] entries = fileList.split(";");
	    	for (int i = 0; i < entries.length; i++) {
				addClassPath(new File(entries[i]));
			}
	    }
	}
	
	/**
	 * Only the first call that finds the static field null builds a loader; later calls return the
	 * cached one even if paths were added since. With an empty path list, the result is Main's own
	 * loader.
	 */
	public ClassLoader getClassLoader() throws MalformedURLException {
	    if (classLoader == null) {
	    	classLoader = Main.class.getClassLoader();
	    	
	    	if (!MessageServerClassPath.isEmpty()) {
	    		ArrayList<URL> urls = new ArrayList<URL>();
	    		Iterator<File> iter = MessageServerClassPath.iterator();
	    		
	    		while ((iter != null) && (iter.hasNext())) {
	    			File dir = iter.next();
	    			urls.add(dir.toURL());
	    		}
	    		
	    		URL[] u = new URL[urls.size()];
	    		urls.toArray(u);
				// Main's loader is the parent, so with the usual parent-first delegation, classes
				// it can already see are loaded from it before these URLs are searched.
				classLoader = new URLClassLoader(u, classLoader);
			}
			
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		
		return classLoader;
	}
}
