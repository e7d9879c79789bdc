/*
 * Starts an embedded Jetty server. The server is first configured from a Jetty XML file, then
 * given a single web application context built from the stored context path, resource base and
 * web.xml descriptor. The calling thread then blocks until the server stops.
 */
package web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

public class JettyServer {
	private String xmlConfig;
	private String contextPath;
	private String resourceBase;
	private String webXml;
	private String webDefault;

	public JettyServer(String xmlConfig, String contextPath, String resourceBase, String webXml) {
		this.xmlConfig = xmlConfig;
		this.contextPath = contextPath;
		this.resourceBase = resourceBase;
		this.webXml = webXml;
	}

	public void setJettyWebDefault(String webDefault) {
		this.webDefault = webDefault;
	}

	public void startServer() {
		try {
			Server server = new Server();
			new XmlConfiguration(Resource.newResource(xmlConfig)).configure(server);

			WebAppContext context = new WebAppContext();
			context.setContextPath(contextPath);
			context.setResourceBase(resourceBase);
			context.setDescriptor(webXml);
			// The defaults descriptor is set only if setJettyWebDefault ran before startServer;
			// otherwise the context keeps Jetty's built-in default.
			if (webDefault != null) context.setDefaultsDescriptor(webDefault);
			server.setHandler(context);

			server.start();
			server.join();
		} catch (Exception e) {
			// A failure while configuring or starting the server is only printed, and startServer
			// then returns normally.
			e.printStackTrace();
		}
	}
}
