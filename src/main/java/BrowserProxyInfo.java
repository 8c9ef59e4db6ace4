/*
 * Reads the proxy set in a Netscape VM's preferences.js under user.home, from its user_pref lines,
 * and can add localhost to the no-proxy list in that file. The constructor first asks the browser
 * for the preference read and write privileges. If either request throws, it stops there:
 * proxyType stays 3, the host stays empty and getPrivilegesGranted reports false. Otherwise it
 * keeps the file's lines in memory, shared by find, getPref and setLocalhostNoProxy. For type 2 it
 * uses the static parsePACFile and isProxySettingsValid to pick the first PAC proxy that accepts a
 * connection.
 */
import com.sun.portal.netlet.econnection.BrowserType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Netscape's proxy settings, from the user_pref lines of the profile's
// preferences file. Its statics read a PAC file and try a proxy, for
// Win32Reg too.

public class BrowserProxyInfo {

  /**
   * Group 1 is the preference name and group 2 its value without the optional quotes. For example,
   * user_pref("network.proxy.ssl_port", 3128); gives network.proxy.ssl_port and 3128, and
   * "localhost" gives localhost.
   */
  private static final Pattern pref =
    Pattern.compile("\\s*user_pref\\(\"([^\"]+)\",\\s*\"?(.*?)\"?\\);\\s*");
  private File prefs = new File(System.getProperty("user.home"),
                                ".netscape/preferences.js");
  /**
   * The file's lines in order; when the file can't be read it stays empty, so every getPref
   * returns its default.
   */
  private Vector lines = new Vector();
  private boolean privilegesGranted = true;
  /**
   * Starts at 3, direct, and stays 3 when the privileges are refused or the preference is absent.
   */
  private int proxyType = 3;
  private String proxySSL = "";
  private int proxySSLPort = 0;

  public BrowserProxyInfo(SServer applet) {
    try {
      // Read and write the preferences
      BrowserType.SecurityCall sc = SServer.browser.enablePermission(3);
      // enablePermission indexes BrowserType's targets: 3 is the preference read privilege and 4
      // the write privilege.
      sc.getMethod().invoke(null, sc.getArgs());
      sc = SServer.browser.enablePermission(4);
      sc.getMethod().invoke(null, sc.getArgs());
    } catch (Exception e) {
      // Any failure lands here, including a VM without netscape.security.PrivilegeManager, and no
      // preferences are read.
      privilegesGranted = false;
      return;
    }
    try {
      lines = new Vector(Files.readAllLines(prefs.toPath()));
    } catch (IOException e) {
      System.out.println("Netlet unable to read " + prefs + ": " + e);
    }
    proxyType = Integer.parseInt(getPref("network.proxy.type", "3"));
    if (proxyType == 1) {
      proxySSL = getPref("network.proxy.ssl", "");
      proxySSLPort = Integer.parseInt(getPref("network.proxy.ssl_port", "0"));
    } else if (proxyType == 2) {
      String pac = parsePACFile(getPref("network.proxy.autoconfig_url", ""));
      StringTokenizer tok = new StringTokenizer(pac, ";");
      // The loop stops at the first PROXY entry whose host accepts a connection. DIRECT entries,
      // entries without a colon and dead proxies are skipped, and proxySSL stays empty if none
      // answers. With "PROXY a:1; PROXY b:2" and only b listening, the result is host b, port 2.
      while (tok.hasMoreTokens() && proxySSL.equals("")) {
        String p = tok.nextToken().trim();
        int colon = p.indexOf(':');
        if (p.startsWith("PROXY ") && colon > 0) {
          // Offset 6 skips "PROXY ", so "PROXY a:1" gives host a and port 1.
          String host = p.substring(6, colon).trim();
          int port = Integer.parseInt(p.substring(colon + 1).trim());
          if (isProxySettingsValid(host, port)) {
            proxySSL = host;
            proxySSLPort = port;
          }
        }
      }
    }
  }

  /**
   * Returns the index of the first line that matches the user_pref pattern and names this
   * preference, or -1; lines of other forms are skipped.
   */
  private int find(String name) {
    for (int i = 0; i < lines.size(); i++) {
      Matcher m = pref.matcher((String) lines.elementAt(i));
      if (m.matches() && m.group(1).equals(name)) {
        return i;
      }
    }
    return -1;
  }

  private String getPref(String name, String dflt) {
    int i = find(name);
    if (i < 0) {
      return dflt;
    }
    // find keeps no Matcher, so the line is matched again; matches() must run before group() can
    // be read.
    Matcher m = pref.matcher((String) lines.elementAt(i));
    m.matches();
    return m.group(2);
  }

  public boolean getPrivilegesGranted() {
    return privilegesGranted;
  }

  // 1 manual, 2 automatic from a PAC, 3 direct
  public int getProxyType() {
    return proxyType;
  }

  public String getProxySSL() {
    return proxySSL;
  }

  public int getProxySSLPort() {
    return proxySSLPort;
  }

  /**
   * Appends localhost to network.proxy.no_proxies_on, or adds that preference when it is absent,
   * then rewrites the whole file from the lines in memory. A value that already contains localhost
   * anywhere leaves the file alone. For example, "intra" becomes "intra, localhost", and an empty
   * or missing value becomes "localhost".
   */
  public void setLocalhostNoProxy() {
    String over = getPref("network.proxy.no_proxies_on", "");
    if (over.indexOf("localhost") >= 0) {
      return;
    }
    String line = "user_pref(\"network.proxy.no_proxies_on\", \"" +
      (over.equals("") ? "localhost" : over + ", localhost") + "\");";
    int i = find("network.proxy.no_proxies_on");
    if (i < 0) {
      lines.addElement(line);
    } else {
      lines.setElementAt(line, i);
    }
    try {
      // A write failure is only logged, and the lines in memory keep the change.
      Files.write(prefs.toPath(), lines);
      System.out.println("Netlet added localhost to no_proxies_on");
    } catch (IOException e) {
      System.out.println("Netlet unable to write " + prefs + ": " + e);
    }
  }

  // The proxy string of the PAC's last return statement, its default:
  // "DIRECT" or "PROXY host:port[; PROXY host:port...]"; "" when the PAC
  // can't be read or returns no string.
  public static String parsePACFile(String url) {
    // Every return of a string literal is scanned and the last one is kept. The default return at
    // the end of FindProxyForURL therefore wins over earlier conditional returns. The bytes are
    // decoded with the platform charset.
    String result = "";
    try {
      InputStream is = new URL(url).openStream();
      String pac = new String(is.readAllBytes());
      is.close();
      Matcher m = Pattern.compile("return\\s*\"([^\"]*)\"").matcher(pac);
      while (m.find()) {
        result = m.group(1).trim();
      }
    } catch (IOException e) {
      System.out.println("Netlet unable to read PAC file " + url + ": " + e);
    }
    return result;
  }

  public static boolean isProxySettingsValid(String host, int port) {
    try {
      Socket s = new Socket();
      // A proxy counts as valid once a TCP connection opens within 5000 ms. Nothing is sent, so
      // any listening server passes.
      s.connect(new InetSocketAddress(host, port), 5000);
      s.close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
