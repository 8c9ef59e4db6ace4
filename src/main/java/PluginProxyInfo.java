/*
 * Asks the VM's default ProxySelector which proxy it would use for an https URI to the gateway's
 * host and port, and keeps the first HTTP-type proxy's host and port. When there is none, or the
 * lookup throws, proxySSL stays null and getProxyMode is false.
 */
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Iterator;

// The Java 2 plug-in's HTTPS proxy for the gateway, as the VM's
// ProxySelector gives it.

public class PluginProxyInfo {

  private String proxySSL = null;
  private int proxySSLPort = 0;

  public PluginProxyInfo(SServer applet, SClientMgr mgr) {
    try {
      URI gw = new URI("https://" + applet.getGWHost() + ":" +
                       applet.getGWPort() + "/");
      Iterator i = ProxySelector.getDefault().select(gw).iterator();
      while (i.hasNext() && proxySSL == null) {
        Proxy p = (Proxy) i.next();
        // DIRECT and SOCKS entries are skipped.
        if (p.type() == Proxy.Type.HTTP) {
          InetSocketAddress a = (InetSocketAddress) p.address();
          proxySSL = a.getHostString();
          proxySSLPort = a.getPort();
        }
      }
    } catch (Exception e) {
      System.out.println("Netlet unable to read the plug-in's proxy: " + e);
    }
  }

  public boolean getProxyMode() {
    return proxySSL != null;
  }

  public String getProxySSL() {
    return proxySSL;
  }

  public int getProxySSLPort() {
    return proxySSLPort;
  }
}
