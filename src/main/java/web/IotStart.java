/*
 * A single shared instance builds a Jetty server at the root context from the given paths and
 * starts it when run, so setConfig must be called first.
 */
package web;

public class IotStart implements Runnable {
	private JettyServer server;
	
	private static IotStart thisInstance = new IotStart();
	
	public void setConfig(String xmlConfigPath, String resourceBase, String webXmlPath, String webDefaultPath) {
		server = new JettyServer(xmlConfigPath, "/", resourceBase, webXmlPath);
		server.setJettyWebDefault(webDefaultPath);
	}
	
	public static IotStart sharedInstance() {
		return thisInstance;
	}
	
	@Override
	public void run() {
		// A NullPointerException results here if setConfig was never called.
		this.server.startServer();
	}
}
