/*
 * Reads proxy settings from the Windows registry and exposes the HTTPS proxy host and port that
 * SServer uses. startWin32Reg must run first: it parses ProxyServer into proxySSL and
 * proxySSLPort, adds localhost to ProxyOverride, and collects the bypass patterns. When
 * AutoConfigURL is set, it also evaluates the PAC result into autoProxyHost and autoProxyPort.
 * getProxyHost and getProxyPort then return the automatic values while AutoConfig is true and the
 * fixed values otherwise, and inLocalhostNoProxy tests a host against the collected patterns.
 */
import com.ms.lang.RegKey;
import com.ms.lang.RegKeyException;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Win32Reg implements ActionListener {

  /**
   * Holds the raw ProxyServer value, or 0 when proxies are disabled.
   */
  String ProxyString = "notStarted";
  boolean AutoConfig = false;
  private String over=null;
  private Frame f = new Frame();
  private LocalhostWarning warning;
  /**
   * Lower-cased, trimmed, non-empty ProxyOverride entries that inLocalhostNoProxy tests against.
   */
  private Vector noProxiesFor = new Vector();
  // Fields to represent proxy constituents
    String autoProxyHost = null;
    String autoProxyPort = null;
    String proxySSL = null;
    String proxySSLPort = null;

  /**
   * A RegKeyException stops processing without any message, keeping whatever fields were set so
   * far.
   */
  public void startWin32Reg(boolean displayMsg) {

    warning = new LocalhostWarning(f, this);

    String keyName
      ="Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    try {
      PolicyEngine.assertPermission( PermissionID.REGISTRY);
      RegKey rk = new RegKey(3, keyName,
                             3);
      boolean proxyEnable = (rk.getIntValue("ProxyEnable") == 1);
      if(proxyEnable) {
        PolicyEngine.assertPermission( PermissionID.CLIENTSTORE);
        ProxyString = rk.getStringValue("ProxyServer");
        System.out.println("Netlet IE Proxy String: " + ProxyString);
        String tmp = null;
        // Extract the HTTPS proxy representation from the proxy string and
        // determine the proxy host name and the proxy port
        if (ProxyString.indexOf("https") == -1) {
          // one proxy for all protocols, or none for https
          tmp = (ProxyString.indexOf('=') == -1) ? ProxyString : "";
        } else {
          // Skips the six characters of https= so that tmp starts at the host; anything after the
          // next semicolon is cut below.
          tmp = ProxyString.substring(ProxyString.indexOf("https") + 6);
        }
        if (tmp.indexOf(';') != -1) {
          tmp = tmp.substring(0, tmp.indexOf(';'));
        }
        // Host and port are split at the first colon, so http=p:80;https=s:8443 gives host s and
        // port 8443. A missing colon gives an empty port, which getProxyPort turns into 0.
        int colon = tmp.indexOf(':');
        proxySSL = (colon == -1) ? tmp : tmp.substring(0, colon);
        proxySSLPort = (colon == -1) ? "" : tmp.substring(colon + 1);

        PolicyEngine.assertPermission( PermissionID.REGISTRY);
        try {
          over = rk.getStringValue("ProxyOverride");
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        if (over == null) {
          over = "";
        }
        System.out.println("Netlet IE ProxyOverride: " + over);
        // Writes ;localhost back into the registry override list when it is absent, and shows the
        // localhost warning only if <local> is also absent.
        if (over.indexOf("localhost") < 0) {
            rk.setValue("ProxyOverride",over + ";localhost");
            if (over.indexOf("<local>") < 0) {
                warning.setVisible(true);
            }
        }

        StringTokenizer nst = new StringTokenizer(over, ";");
        while(nst.hasMoreTokens()) {
          String s = nst.nextToken().toLowerCase().trim();
          if(!s.equals("")) {
            noProxiesFor.addElement(s);
          }
        }
        System.out.println("Proxy override - " + noProxiesFor.toString());
      } else {
        ProxyString = "0";
      }
      String autoConfigURL = rk.getStringValue("AutoConfigURL");
      if(autoConfigURL == null || autoConfigURL.equals("")) {
        AutoConfig = false;
      } else {
         try{
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
         } catch (Exception e) {
            e.printStackTrace();
         }
         String inputLine = BrowserProxyInfo.parsePACFile(autoConfigURL);
         // A PAC result of DIRECT means no proxy. A PROXY result is split on semicolons, and each
         // host:port candidate is tried in order until BrowserProxyInfo.isProxySettingsValid
         // accepts one. If none is accepted, the warning text is replaced and the host cleared,
         // but AutoConfig still becomes true, so getProxyHost returns an empty host.
         if(inputLine.equalsIgnoreCase("DIRECT")) {
           AutoConfig = false;
         } else if(inputLine.startsWith("PROXY")) {
           boolean isValid = false;
           StringTokenizer tok = new StringTokenizer(inputLine, ";");
           while(tok.hasMoreTokens() && !isValid) {
              String proxyString = tok.nextToken().replaceFirst("PROXY", "").trim();
              int index = proxyString.indexOf(":");
              if (index == -1) {
                continue;
              }
              autoProxyPort = proxyString.substring(index+1);
              autoProxyHost = proxyString.substring(0,index);
              isValid = BrowserProxyInfo.isProxySettingsValid(autoProxyHost, Integer.parseInt(autoProxyPort));
           }
           if(!isValid) {
              SServer.getInstance().getProxyWarning().setMessage(NetletUtil.getString("pwarn.4"));
              autoProxyHost = "";
           }
           AutoConfig = true;
         } else {
           // automatic configuration will be attempted
           AutoConfig = true;
         }
      }

    } catch (RegKeyException e) {  }
  }

  public void actionPerformed(ActionEvent evt) {
    if ("OK".equals(evt.getActionCommand())) {
      warning.setVisible(false);
    }
  }
   public boolean autoConfig() {
      return AutoConfig;
   }
  public boolean inLocalhostNoProxy(String host) {
    int i=0;
    boolean match=false;
    boolean done=false;
    for (Enumeration e = noProxiesFor.elements() ;
         e.hasMoreElements() ; done = false) {

      String leftover = host.toLowerCase();
      String s = (String)e.nextElement();
      StringTokenizer token = new StringTokenizer(s,"*");
      match=true;
      while (token.hasMoreTokens() && !done) {
        String stk = token.nextToken();
        stk = stk.toLowerCase().trim();
        i = leftover.indexOf(stk);
        if (i == -1) {
          match = false;
          done = true;
        }
        else {
          leftover = leftover.substring(i+stk.length());
        }
      }
      if (match) {
        return true;
      }
    }
    return false;
  }
  public String getLocalhostNoProxy() {
    return over;
  }

  public String getProxyHost() {
    if (autoConfig()) {
      return autoProxyHost;
    } else {
      return proxySSL;
    }
  }

  /**
   * Picks the automatic or the fixed port string according to AutoConfig, and returns 0 when that
   * string is null, empty or not numeric.
   */
  public int getProxyPort() {
    String pport_s = null;
    int pport = 0;
    if (autoConfig()) {
      pport_s = autoProxyPort;
    } else {
      pport_s = proxySSLPort;
    }
    try {
       pport = Integer.parseInt(pport_s);
    } catch (NumberFormatException e) {
       pport = 0;
    }
    return pport;
  }

}
