/*
 * Launches MainStopper by reflection through a URLClassLoader over a fixed class path under the
 * working directory. It passes host and port when exactly two arguments are given and two nulls
 * otherwise. The banner and environment are always printed. The ':'-joined path is split back into
 * File entries by addClassPathList, and getClassLoader turns them into URLs once per instance and
 * sets the thread's context loader. Every exception from loading or invoking is printed and
 * swallowed.
 */
package com.dc.messageserver.console;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

public class Stopper {
	private ClassLoader classLoader;
	/**
	 * Because this is a HashSet, duplicate entries collapse and the URL order the loader searches
	 * follows the set's iteration order, not the order written in main.
	 */
	private Set<File> MessageServerClassPath;
	
	public Stopper() {
	    MessageServerClassPath = new HashSet<File>(5);
	}
	
	private static final String USER_HOME_KEY = "user.home";
	private static final String JAVA_HOME_KEY = "java.home";
	private static final String USER_DIR_KEY = "user.dir";
	
	public static void main(String[] args) throws MalformedObjectNameException, NullPointerException, IOException, InstanceNotFoundException, MBeanException, ReflectionException {
		System.out.println("-----------------------------------------------------------------------------");
		System.out.println("MessageServer");
		System.out.println("Version：1.0.0.0");
		System.out.println("Build：0020");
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

		Stopper stopper = new Stopper();
	    // Unlike the start-up launcher, the home here is always the working directory; the
	    // arguments carry only the broker host and port.
	    String messageServerHome = System.getProperty(USER_DIR_KEY) + "/";
	    // confDir carries its own ':', so no separator is added after it in the concatenation
	    // below.
	    String confDir = messageServerHome + "config:";
	    String libDir = messageServerHome + "lib/";
	    String classPath = confDir
	    					 + libDir + "log4j-1.2.8.jar:"
					         + libDir + "message-server-1.0.jar:"
					         + libDir + "web/jetty-6.1.9.jar:"
					         + libDir + "web/jetty-util-6.1.9.jar:"
					         + libDir + "web/jasper-6.0.20.jar:"
					         + libDir + "web/tomcat-6.0.20-juli.jar:"
					         + libDir + "web/jasper-6.0.20-el.jar:"
					         + libDir + "web/jasper-6.0.20-jdt.jar:"
					         + libDir + "javaee.jar:"
					         + libDir + "esb_log.jar";
	    System.out.println("JAVA_CLASS_PATH=" + classPath);
		System.out.println("-----------------------------------------------------------------------------");
	    stopper.addClassPathList(classPath);
		try {
			ClassLoader cl = stopper.getClassLoader();
			Thread.currentThread().setContextClassLoader(cl);
			Class<?> mainClass = cl.loadClass("com.dc.messageserver.console.MainStopper");
			Method mainMethod = mainClass.getMethod("main", String[].class);
			
			String host = null;
			String port = null;
			if(args.length == 2){
				host = args[0];
				port = args[1];
			}
			// The array is wrapped in an Object[] so invoke passes it as the single String[]
			// parameter; MainStopper is resolved through the new loader, parent first.
			mainMethod.invoke(null, new Object[] { new String[] { host, port } });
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
			// StringTokenizer skips empty tokens, so repeated or trailing ':' add no entries; null
			// or empty input adds nothing at all.
			StringTokenizer tokenizer = new StringTokenizer(fileList, ":");
			while (tokenizer.hasMoreTokens()) {
				addClassPath(new File(tokenizer.nextToken()));
			}
		}
	}
	
	/**
	 * Caches per instance: the first call builds the loader, and later calls return it unchanged,
	 * ignoring paths added afterwards. With no paths, the result is Stopper's own loader;
	 * otherwise it is a URLClassLoader with that loader as parent.
	 */
	public ClassLoader getClassLoader() throws MalformedURLException {
	    if (classLoader == null) {
	    	classLoader = Stopper.class.getClassLoader();
	    	
			if (!MessageServerClassPath.isEmpty()) {
			    ArrayList<URL> urls = new ArrayList<URL>();
			    Iterator<File> iter = MessageServerClassPath.iterator();
				while ((iter != null) && (iter.hasNext())) {
					File dir = iter.next();
					urls.add(dir.toURL());
				}
								
			    URL[] u = new URL[urls.size()];
			    urls.toArray(u);
				classLoader = new URLClassLoader(u, classLoader);
			}
			
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		return classLoader;
	}
}
