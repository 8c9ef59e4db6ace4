/*
 * Applet entry point that reads the rule parameters, detects the browser's HTTPS proxy, and hands
 * each rule to a shared SClientMgr, which starts one client proxy per rule. init claims the single
 * static instance and builds the dialogs. start creates the manager, runs loadParameters to fill
 * it through addconfig, then starts it and notifies the config servlet. netletConfig, sendByPost
 * and makeInfoframe each build their URL from configURL plus a func query parameter and, when set,
 * the document.domain value. stop and destroy tear the manager down and release the instance; the
 * statics sc, started and instance are shared by every SServer object.
 */
import com.sun.portal.netlet.econnection.BrowserType;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

// This applet manages listening on a port for connections for the client
// proxy parts. It then starts a client proxy

// The applet parameters are:
// numParms  <number of rules in applet>
// listenPort_<x> <local listen port of rule x>
// serverHost_<x> <server host of rule x>
// serverPort_<x> <server port of rule x>

public class SServer extends Applet implements ActionListener {

  /**
   * Read from the sessionId applet parameter; start rereads it when the applet is already running.
   */
  public static String sessionId;
  public static BrowserType browser;
  public static BrowserProxyInfo bInfo;
  public static PluginProxyInfo pInfo;
  public static Win32Reg regApp;
  /**
   * loadParameters overwrites these with the raw doPortWarning and showPortWarnCheckbox
   * parameters, so they become null when the page omits them.
   */
  public static String doPortWarning = "true";
  public static String showPortWarnCheckbox = "true";
  
  /**
   * Static so that a second applet object reuses the same manager; stopProcessing sets it back to
   * null.
   */
  private static SClientMgr sc = null;
  private static SServer instance = null;
  /**
   * Once true, start only rereads the session id, and stop acts only while it is true.
   */
  private static boolean started = false;
  private int numParms;
  private String proxySSL;
  private String proxyOn;
  /**
   * Scratch fields rewritten for each rule in loadParameters before being passed to addconfig;
   * destHost and destPort instead hold the gateway parsed from configURL.
   */
  private int srcPort;
  private int destPort;
  private String destHost;
  private int proxyPort;
  private String proxyHost;
  private String serverPort;
  private String serverHost;
  private String threadname;
  private Thread t = null;
  private boolean proxyMode = false;
  private String configURL = null;
  private String jsDocumentDomain = null;
  private Frame f = new Frame();
  private ProxyWarning pw;
  private ProxyPortDialog ppd;
  public static NetletErrorDialog ned=null;
  public static NetletUtil util = null;
  
  /**
   * Set from NetletUtil.getString for the _sessionKey entry at the end of loadParameters and
   * returned by getEncodedKey.
   */
  private static String sKey = null;
  private static int cipherCounter = 0;

  /**
   * Cleared when the privilege calls or BrowserProxyInfo fail; start and destroy then return at
   * once.
   */
  private boolean netscapePrivilegesGranted = true;
  public static boolean doReauth = false;

/**
 * Only the first applet object claims the instance under the class lock; later ones log and return
 * without building dialogs. On the getNetscapeBrowser branch with VM version 1, it requests
 * privileges 0, 1 and 3 in that order through reflection. Any failure shows info frame nc5 and
 * ends init before util and the dialogs are created.
 */
public void init() {
    synchronized(getClass()) {
      if( instance != null ) {
        System.out.println( "Netlet is already running." );
        return;
      }
      browser = new BrowserType();
      System.out.println("Netlet running on " + browser.getBrowserName());
      instance = this;
    }
    // Read before the privilege request, so that makeInfoframe can still build its URL if that
    // request fails.
    if (configURL == null) {
      configURL = getParameter("configURL");
    }
    if (jsDocumentDomain == null){
	jsDocumentDomain = getParameter("document.domain");
    }
    if ((browser.getNetscapeBrowser() && browser.getJavaVMVersion() == 1)) {
      try {
        // Activate the proxy information Java Classes
        BrowserType.SecurityCall securityCall = browser.enablePermission(0);
        securityCall.getMethod().invoke(null, securityCall.getArgs());
        securityCall = browser.enablePermission(1);
        securityCall.getMethod().invoke(null, securityCall.getArgs());
        securityCall = browser.enablePermission(3);
        securityCall.getMethod().invoke(null, securityCall.getArgs());
      } catch (Exception ex) {
      	netscapePrivilegesGranted = false;
	makeInfoframe("nc5");
      	return;
      }
    }

    util = new NetletUtil(this);
    pw = new ProxyWarning(f, this, browser.getBrowserName());
    ned = new NetletErrorDialog(f, this,null, null);
    ppd = new ProxyPortDialog(f, this);
  }

  
  /**
   * The started flag and the manager are static, so calling start again does not add the configs
   * twice.
   */
  public void start() {
    if (!netscapePrivilegesGranted) return;
    if (started) {
	// Already running: only refresh the session Id
	readSessionId();
	return; 
    }

    if (sc == null) {
      sc = new SClientMgr();
    }
    
    // loadParameters may set sc to null when privileges are refused, which sends control to the
    // nc5 branch below. It may also return early after showing the proxy warning, in which case
    // the manager still starts with no configs.
    loadParameters();

    if (sc != null) {
      sc.start();
      started = true;
      configURL = getParameter("configURL");
      jsDocumentDomain = getParameter("document.domain");
      // Tells the config servlet the applet has loaded, discards the response, and then shows info
      // frame nc1.
      netletConfig("setLoaded", false);
      makeInfoframe("nc1");
    }
    else {
      makeInfoframe("nc5");      
    }
  }

  /**
   * Resolves the gateway from configURL, then takes the HTTPS proxy host and port from one of
   * three sources chosen by VM version and browser. It then reads each rule's listen port, server,
   * cipher and key length and stores the rule with sc.addconfig. sc must be non-null when the rule
   * loop is reached, since it calls sc.getMaxProxies and sc.addconfig.
   */
  public void loadParameters() {
    int pport = 0;

    getGWNameAndPort();

    if ((browser.getNetscapeBrowser() && (browser.getJavaVMVersion() == 1))) {

      bInfo = new BrowserProxyInfo(this);
      netscapePrivilegesGranted = bInfo.getPrivilegesGranted();
      if (!netscapePrivilegesGranted) {
	sc = null;
	return;
      }
      
      // Proxy type 3 is handled as no proxy; any other type excludes localhost from the browser
      // proxy and uses its SSL proxy settings.
      if (bInfo.getProxyType() == 3) {
	proxyMode = false;
	proxySSL = null;
	pport = 0;
	System.out.println("Netlet not using proxy (Netscape)");
      } else {
        bInfo.setLocalhostNoProxy();
        proxySSL = bInfo.getProxySSL();
        pport = bInfo.getProxySSLPort();
        proxyMode = true;
        System.out.println("Netlet using proxy (Netscape): host:" +
                           proxySSL + "  port:"+ pport);

        // For proxy type 2 with an empty host or a zero port, the proxy warning is shown and no
        // rules are loaded.
        if ((bInfo.getProxyType() == 2) && 
            (proxySSL.equals("") || 
             (pport == 0))){
          pw.setVisible(true);
          return;
        }
      }
    } else if (browser.getJavaVMVersion() == 2) {
      pInfo = new PluginProxyInfo(instance, sc);
      if(pInfo.getProxyMode()) {
	proxyMode = true;
	proxySSL = pInfo.getProxySSL();
	pport = pInfo.getProxySSLPort();
	System.out.println("Netlet using proxy : host: " + proxySSL + " port: "+ pport);
      } else {
	proxySSL = null;
	pport = 0;
	proxyMode = false;
	System.out.println("Netlet not using proxy");
      }
      
    } else {
      // MSIE
      regApp = new Win32Reg();
      regApp.startWin32Reg(false);
      proxySSL = regApp.getProxyHost();
      if((proxySSL != null) && !proxySSL.equals("")) {
        proxyMode = true;
        pport = regApp.getProxyPort();
        // A registry host whose port is zero or does not parse is treated as no proxy.
        if (pport == 0) {
          proxySSL = null;
          proxyMode = false;
        }
        System.out.println("Netlet using proxy (IE): host:" +
                           proxySSL + "  port:"+ pport);
      } else {
        proxyMode = false;
        proxySSL = null;
        pport = 0;
        System.out.println("Netlet not using proxy (IE)");
        // With no usable proxy host but automatic configuration on, the warning dialog is shown
        // and no rules are loaded.
        if(regApp.autoConfig()) {
          pw.setVisible(true);
          return;
        }
      }
    }

    // If numParms is missing or not a number, the field keeps its previous value (zero on first
    // use), and with zero the rule loop adds nothing.
    try {
      numParms = Integer.parseInt(getParameter("numParms"));      
    }
    catch (NumberFormatException n) {
      System.out.println("Netlet unable to parse number of rules");
    }

    // Rules beyond the manager's capacity are dropped; with 40 rules and a capacity of 30, only
    // rules 0 to 29 are read.
    int maxProxies = sc.getMaxProxies();
    if (maxProxies < numParms) {
      System.out.println(
             "Too many Netlet rules. Using the first " + maxProxies);
      numParms = maxProxies;
    }

    doPortWarning           = getParameter("doPortWarning");
    showPortWarnCheckbox    = getParameter("showPortWarnCheckbox");

    String reauthRequired = getParameter("doReauth");
    // Any non-blank value other than the exact string false turns reauthentication on, so FALSE or
    // no also give true.
    if(reauthRequired != null && reauthRequired.trim().length() != 0 && !reauthRequired.equals("false"))
        doReauth = true;

    else
        doReauth = false;
    readSessionId();

    // These defaults carry over between rules: a rule with no cipher_ value, or with a key_ value
    // that does not parse, reuses the previous rule's values rather than RC4 and 128.
    int sessionKeyLength = 128;
    String cipherName = "RC4";

    for (int i = 0; i < numParms; i++) {
      try {
        srcPort = Integer.parseInt(getParameter("listenPort_" + i));
      }
      catch (NumberFormatException n) {
        System.out.println("Netlet unable to parse source port: " + i);
        // A rule whose listen port does not parse is skipped, and nothing is added for it.
        continue;
      }

      if (proxyMode) {
        proxyHost = proxySSL;
      }
      else {
        proxyHost = "";
      }
      proxyPort = pport;

      serverHost = getParameter("serverHost_" + i);
      serverPort = getParameter("serverPort_" + i);
      
      System.out.println("Netlet rule " + i + ": local:" + srcPort + "  destination:" +
                         serverHost  + ":" + serverPort);
      // The name combines the listen port with the gateway port and host, and SClientMgr.addproxy
      // refuses a second proxy with the same name. Two rules sharing a listen port therefore start
      // only one proxy; listen port 8080 with gateway gw on port 443 gives atprox_8080_443_gw.
      threadname = "atprox_" + srcPort + "_" + destPort + "_" + destHost;
            
      String cipher = getParameter("cipher_" + i);
      if (cipher != null) {
        cipherName = cipher;
      }
      try {
        sessionKeyLength = Integer.parseInt(getParameter("key_" + i));
      }
      catch (NumberFormatException n) {
        System.out.println("Netlet unable to parse key information: " + i);
      }

      sc.addconfig(srcPort,destPort,destHost,proxyPort,
                   proxyHost,proxyMode, serverPort, serverHost,
                   threadname, cipherName, sessionKeyLength);

    }

    sKey = NetletUtil.getString("_sessionKey");
  }
  
  public void readSessionId() {
    sessionId = getParameter("sessionId");      
  }  
  
  public void setSessionId(String id) {
    sessionId = new String(id);
  }  
  
  /**
   * Stops every client proxy and then the manager thread, and clears sc and started so the next
   * start builds a fresh manager and rereads all parameters.
   */
  public void stopProcessing() {
    sc.stopProcessing();
    if (sc != null) {
      sc.stop();
      sc = null;
    }
    started = false;
  }

  public void stop() {
    if (started) {
      System.out.println("Netlet Stopping");
      stopProcessing();
    }
  }

  /**
   * Sends the unload notice and releases the instance so a later init can claim it again; this is
   * skipped when privileges were refused.
   */
  public void destroy() {
    if (!netscapePrivilegesGranted) {
      return;
    }
    netletConfig("unload", false);
    instance = null;
  }

  
  /**
   * Issues a GET to configURL with func and the optional document.domain, and returns the open
   * response stream only when wantstream is true. Otherwise it closes the stream unread, so the
   * request serves only as a notification. Any failure is logged and yields null.
   */
  public InputStream netletConfig(String func, boolean wantstream) {
    try {
      URL url = null;

      if (jsDocumentDomain != null) {
	url = new URL(configURL + "?func=" + func +
		      "&document.domain=" + jsDocumentDomain);

      } else {
	url = new URL(configURL + "?func=" + func);
      }
      
      System.out.println("Netlet config: " + url.toString());
      URLConnection uconn = url.openConnection();
      // On VM version 2, the cookiename and sessionId parameters are sent as a Cookie header with
      // the value URL-encoded.
      if (browser.getJavaVMVersion() == 2) {
	uconn.setRequestProperty ( "Cookie", getParameter("cookiename") + "=" + URLEncoder.encode(getParameter("sessionId")));
      }
      uconn.setDoInput(true);
      uconn.setUseCaches(false);
      uconn.setAllowUserInteraction(false); 
      InputStream is = uconn.getInputStream(); 
      if (wantstream) {
        return is;
      }
      else {
        is.close();
      }
    }
    catch (Exception e) {
      System.out.println("Netlet config exception: " + e);
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Dispatches OK by its source dialog; for the proxy port dialog, text that does not parse sets
   * proxyPort to 0 before the dialog is notified and hidden.
   */
  public void actionPerformed(ActionEvent evt) {
    if ("OK".equals(evt.getActionCommand())) {
      Object obj = evt.getSource();
       if (obj == pw.okButton) {
         pw.setVisible(false);
      } else if (obj == ned.okButton){
	  ned.setVisible(false);
       	} 
       else if (obj == ppd.ok) {
        try {
          proxyPort = Integer.parseInt(ppd.getPortText());
        }
        catch (NumberFormatException n) {
          proxyPort = 0;
        }
        System.out.println("Netlet resetting Proxy Port to " + proxyPort);
        ppd.notifyAction();
        ppd.setVisible(false);
      }
    }
  }

  public String getConfigURL() {
    if( configURL == null ) {
      configURL = getParameter( "configURL" );
    }
    return configURL;
  }

  public static SServer getInstance() {
    return instance;
  }

  /**
   * Sends postBody as the request body to the config URL with the given func, and returns the
   * response stream, or null on any error; the base URL comes from the registered instance.
   */
  public InputStream sendByPost(String urlSt, String postBody) {
      SServer win = getInstance( );
      try {
        URL url = null;
        URLConnection uconn = null;
	if (jsDocumentDomain != null) {
	  url = new URL(win.getConfigURL() + "?func=" + urlSt + "&document.domain=" + jsDocumentDomain);
	} else { 
	  url = new URL(win.getConfigURL() + "?func=" + urlSt);
	}

        uconn = url.openConnection();
        uconn.setDoOutput( true );
        uconn.setDoInput( true );
        uconn.setUseCaches( false );
        uconn.setAllowUserInteraction(false);
        DataOutputStream out = new DataOutputStream (uconn.getOutputStream ());
        out.writeBytes(postBody);
        out.close();
        out.flush();
        System.out.println(url.toString());
        return uconn.getInputStream();
      } catch(Exception ex) {
        System.out.println("SServer: Unable to connect to server -> " + ex);
          return null;
      }
  }

  public static String getEncodedKey() {
    return sKey;
  }

  /**
   * Asks the browser to show the server's info page for status code stat in the frame named info;
   * failures are only logged.
   */
  public void makeInfoframe(String stat) {
    try {
      URL url = null;

      if (jsDocumentDomain != null) {
	url = new URL(configURL + "?func=makeInfoFrame&stat=" +
			stat + "&document.domain=" + jsDocumentDomain);
      } else {
	url = new URL(configURL + "?func=makeInfoFrame&stat=" + stat);
      }
      
      getAppletContext().showDocument(url,"info"); 
    } catch(Exception ex) {
        System.out.println("Netlet unable connect back to server : status update failed.");
    }
  }

  /**
   * Takes the text between :// and the next slash as the host part, and an explicit :port there
   * wins over the scheme default of 80 for http or 443 for https. For example, https with host
   * part gw:8443 gives host gw and port 8443, and https with host part gw gives port 443. Any
   * other scheme without a port leaves destPort at its previous value.
   */
  private void getGWNameAndPort() {
    if (configURL == null || configURL.equals("")) {
    } else {
      // Get the host name and port of the server
      String tmp=null;
      // Get the 'http' or 'https' part
      String gwProtocol = configURL.substring(0, configURL.indexOf(':'));
      System.out.println("gateway protocol : " + gwProtocol);  
      // Search for root of URL
      
      // Skip the 3 characters of ://
      tmp = configURL.substring(
                  gwProtocol.length()+3, configURL.length());
      // Strip everything after root e.g. /
      tmp = tmp.substring(0, tmp.indexOf('/'));
      int gwPortIndex = tmp.indexOf(':');
      
      if (gwPortIndex == -1) {
        // no port was specified
        destHost = tmp; 
        if (gwProtocol.equals("http")) {
          destPort = 80;
        }
        else if (gwProtocol.equals("https")) {
          destPort = 443;
        }
      }
      else {
        destHost = tmp.substring(0, gwPortIndex);
        // A bad explicit port leaves destPort unchanged, which is 0 if it was never set.
        try {
          destPort = Integer.parseInt(tmp.substring(gwPortIndex+1, tmp.length()));
        }
        catch (NumberFormatException n) {
          System.out.println("Netlet unable to parse destination port");
        }
      }
    }
    System.out.println("gateway host : " + destHost);
    System.out.println("gateway port : " + destPort);
  }

  public String getGWHost() {
    // Return the gateway host
    return destHost;
  }

  public int getGWPort() {
    // Return the gateway port
    return destPort;
  }

  public SClientMgr getSClientMgr() {
    return sc;
  }

  public ProxyWarning getProxyWarning() {
    return pw;
  }
}
