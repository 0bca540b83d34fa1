/*
 * Stand-in for the maker's font site, the FTP server that Fdwl downloads from (it can't be
 * reached here). The work is Apache FtpServer's: anonymous login, on loopback only, serving a
 * folder that holds FontZips/. Not part of the app; the README says how to start it and point
 * the app at it (-Dfdwl.host=127.0.0.1 -Dfdwl.port=PORT).
 *   java -cp ... fontsite.FontSite ROOT [PORT]   (PORT 2121 when not given)
 */
package fontsite;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class FontSite {
	public final FtpServer server;
	public final int port;

	/** Serves root on 127.0.0.1:port (0 takes a free port) until server.stop(). */
	public FontSite(String root, int port) throws Exception {
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(root);
		users.save(anonymous);
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(port);
		Listener listener = lf.createListener();
		FtpServerFactory sf = new FtpServerFactory();
		sf.addListener("default", listener);
		sf.setUserManager(users);
		server = sf.createServer();
		server.start();
		this.port = listener.getPort();
	}

	public static void main(String[] args) throws Exception {
		FontSite site = new FontSite(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 2121);
		System.out.println("font site: ftp://127.0.0.1:" + site.port + "/ serving " + args[0]);
	}
}
