/*
 * Runs the web console on an embedded Jetty server. start reads host, port and context path from
 * Config's web console settings and binds a select-channel connector. It serves a web app from
 * ./console/ with index.jsp as welcome file and a JSP servlet set up for compiling pages. stop
 * closes each connector and then stops the server. Both methods log failures instead of throwing
 * them.
 */
package com.dc.messageserver.console;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.WebconsoleBean;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer {
	public static MyLog log = MyLogHelper.getFactory().getLog(WebServer.class);
	/**
	 * start overwrites these defaults from configuration before building the connector, so they
	 * never reach it.
	 */
	private String host = "localhost";
	private int port = 7777;
	private String contextPath = "/";
	private Server server;
	
	public void start() {
		try {
			WebconsoleBean webConsole = Config.getInstance().getWebConsole(); 
			host = webConsole.getHost();
			port = webConsole.getPort();
			contextPath = webConsole.getContextpath();
			
			server = new Server();
			
			SelectChannelConnector connector = new SelectChannelConnector();
			connector.setHost(host);
			connector.setPort(port);
			connector.setServer(server);
			
			WebAppContext context = new WebAppContext();
			context.setResourceBase("./console/");
			context.setContextPath(contextPath);
			String[] welcomeFiles = new String[1];
			welcomeFiles[0] = "index.jsp" ;
			context.setWelcomeFiles(welcomeFiles);
			// The JSP servlet of webdefault.xml, under its name "jsp": this JDK's javac takes no
			// source or target below 7, and it sees only the class path given here.
			ServletHolder jsp = new ServletHolder("jsp", org.apache.jasper.servlet.JspServlet.class);
			jsp.setInitParameter("compilerSourceVM", "1.7");
			jsp.setInitParameter("compilerTargetVM", "1.7");
			jsp.setInitParameter("classpath", System.getProperty("java.class.path"));
			context.getServletHandler().addServlet(jsp);
			context.setServer(server);
			
			server.setHandler(context);
			server.setConnectors(new Connector[] { connector });
			server.start();
		} catch (Exception e) {
			log.error("web console error : \n" + e);
		}
	}
	
	public void stop() {
		try {
			// If start has not run, server is null, and the resulting NullPointerException is
			// caught and logged like any other stop error.
			Connector[] connectors = server.getConnectors();
			for (int i = 0; i < connectors.length; i++) {
				connectors[i].close();
			}
			
			server.stop();
		} catch (Exception e) {
			log.error("stop web console error : \n" + e);
		}
		if (log.isDebugEnabled()) {
			log.debug("stop webconsole finished...");
		}
	}

}
