/*
 * Drives SServer through init, start, stop and destroy against a Gateway started once on a free
 * port, with AppletStub and AppletContext built from java.lang.reflect.Proxy, and checks the
 * results over real local sockets. Each test fills params with page parameters and adds rules
 * whose servers are echo servers or dead ports. Tests can also set the VM vendor and version,
 * registry.file, user.home or an HTTPS proxy through system properties. shut restores a clone of
 * the properties taken when the instance was built. proxy and echo run daemon servers, say
 * exchanges one line and connect retries until a rule listens.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.ActionEvent;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;

// The applet's work, run as its host runs it, against the gateway stand-in.

public class SServerTest {

  interface Job { void run() throws Exception; }

  static int gwPort;
  Map<String, String> params = new HashMap<>();
  List<Object> shown = new Vector<>();
  /**
   * JUnit builds a new instance for each test, so this clone lets shut undo the property changes
   * of that test.
   */
  Properties saved = (Properties) System.getProperties().clone();
  SServer applet;

  @BeforeClass
  public static void gateway() throws Exception {
    gwPort = freePort();
    // The strings path is relative to the working directory. main runs on a daemon thread, so the
    // loop polls until the gateway's port accepts connections.
    daemon(() -> Gateway.main(new String[] { "" + gwPort, "stubs/netlet.properties" }));
    while (!BrowserProxyInfo.isProxySettingsValid("localhost", gwPort)) Thread.sleep(50);
  }

  @Before
  public void page() {
    params.put("configURL", "http://localhost:" + gwPort + "/netlet/config");
    params.put("sessionId", "s1");
    // sessionId and cookiename make the cookie portal=s1 that the gateway records with each call.
    params.put("cookiename", "portal");
  }

  @After
  public void shut() {
    // Runs even after a failed assertion, so no rule listener stays bound into the next test.
    if (applet != null) { applet.stop(); applet.destroy(); applet = null; }
    System.setProperties((Properties) saved.clone());
  }

  @Test
  public void startForwardsEachRuleThroughTheGateway() throws Exception {
    int a = rule(0, echo("A:")), b = rule(1, echo("B:"));
    // Rule 1 loses its cipher_1 parameter, yet the asserts below still expect it to carry B:z.
    params.remove("cipher_1");
    launch();
    // shown holds the first argument of each AppletContext call; here that is the info-frame URL.
    assertTrue(shown.get(0).toString().endsWith("?func=makeInfoFrame&stat=nc1"));
    assertTrue(Gateway.calls.contains("setLoaded portal=s1"));
    // Two connections on one rule check that each accepted socket gets its own tunnel; the echo
    // prefix tells which server answered.
    Socket one = connect(a), two = connect(a), other = connect(b);
    assertEquals("A:x", say(one, "x"));
    assertEquals("A:y", say(two, "y"));
    assertEquals("B:z", say(other, "z"));
    assertEquals("A:more", say(one, "more"));
  }

  @Test
  public void stopFreesThePortsAndStartRunsAgain() throws Exception {
    int a = rule(0, echo("A:"));
    launch();
    Socket s = connect(a);
    assertEquals("A:x", say(s, "x"));
    applet.stop();
    // After stop, the open connection reads end of stream and the rule port refuses new
    // connections.
    assertEquals(-1, s.getInputStream().read());
    try {
      new Socket("localhost", a).close();
      fail("rule 0 still listens");
    } catch (ConnectException e) {
    }
    applet.start();
    assertEquals("A:y", say(connect(a), "y"));
    // shut runs destroy, after which the last call the gateway records is unload for this session.
    shut();
    assertEquals("unload portal=s1", Gateway.calls.lastElement());
  }

  @Test
  public void downServerShowsTheErrorWhileOtherRulesGoOn() throws Exception {
    // freePort gives a port with no listener, so rule 0 fails at the gateway while rule 1 keeps
    // working.
    int down = rule(0, freePort()), up = rule(1, echo("B:"));
    launch();
    assertEquals(-1, connect(down).getInputStream().read());
    assertTrue(SServer.ned.isVisible());
    assertEquals("B:z", say(connect(up), "z"));
    SServer.ned.okButton.dispatchEvent(new ActionEvent(SServer.ned.okButton,
        ActionEvent.ACTION_PERFORMED, "OK"));
    assertFalse(SServer.ned.isVisible());
  }

  @Test
  public void downGatewayOrRefusingProxyShowsTheError() throws Exception {
    int a = rule(0, echo("A:"));
    params.put("configURL", "http://localhost:" + freePort() + "/netlet/config");
    launch();
    assertEquals(-1, connect(a).getInputStream().read());
    assertTrue(SServer.ned.isVisible());
    // Resets the applet, the dialog and the parameters before the second case, a proxy that
    // answers 407.
    shut();
    SServer.ned.setVisible(false);
    page();
    StringBuffer seen = new StringBuffer();
    useProxy(proxy(seen, true));
    launch();
    assertEquals(-1, connect(a).getInputStream().read());
    assertTrue(SServer.ned.isVisible());
  }

  @Test
  public void pluginProxyCarriesTheTunnelEncipheredWithCredentials() throws Exception {
    int a = rule(0, echo("A:"));
    StringBuffer seen = new StringBuffer();
    useProxy(proxy(seen, false));
    launch();
    // SClient asks the manager for credentials on each new connection, so credentials set after
    // launch still apply.
    applet.getSClientMgr().setProxyAuthUsername("user");
    applet.getSClientMgr().setProxyAuthPassword("pass");
    assertEquals("A:secret words", say(connect(a), "secret words"));
    // seen holds the CONNECT headers and every byte sent after them. dXNlcjpwYXNz is user:pass in
    // Base64. The NETLET line travels in clear text, but the echoed words never appear, so the
    // payload went through enciphered.
    assertTrue(seen.indexOf("CONNECT localhost:" + gwPort + " HTTP/1.0") == 0);
    assertTrue(seen.indexOf("Proxy-Authorization: Basic dXNlcjpwYXNz") > 0);
    assertTrue(seen.indexOf("NETLET localhost") > 0);
    assertEquals(-1, seen.indexOf("secret"));
  }

  @Test
  public void microsoftVmTakesTheRegistryProxyOrWarnsOnItsPac() throws Exception {
    File reg = File.createTempFile("registry", ".properties");
    // The expected result is the https entry, localhost:3128, with localhost appended to
    // ProxyOverride after a semicolon.
    write(reg, "ProxyEnable=1\nProxyServer=http=h:1;https=localhost:3128\nProxyOverride=*.intra\n");
    System.setProperty("registry.file", reg.getPath());
    vm("Microsoft Corp.", "1.1.4");
    launch();
    assertEquals("localhost", SServer.regApp.getProxyHost());
    assertEquals(3128, SServer.regApp.getProxyPort());
    assertTrue(read(reg).contains("ProxyOverride=*.intra;localhost"));
    shut();
    // The second case has no manual proxy and a PAC whose only proxy is dead. vm and registry.file
    // are set again because shut restored the properties.
    write(reg, "ProxyEnable=0\nAutoConfigURL=" + pac("return \"PROXY localhost:" + freePort() + "\";"));
    vm("Microsoft Corp.", "1.1.4");
    System.setProperty("registry.file", reg.getPath());
    launch();
    assertTrue(applet.getProxyWarning().isVisible());
    assertEquals("", SServer.regApp.getProxyHost());
    shut();
    int port = proxy(new StringBuffer(), false);
    // The first PAC entry has no port and is skipped; the second, in capitals, is live and must be
    // kept exactly as written.
    write(reg, "ProxyEnable=0\nAutoConfigURL=" + pac("return \"PROXY localhost; PROXY LOCALHOST:" + port + "\";"));
    vm("Microsoft Corp.", "1.1.4");
    System.setProperty("registry.file", reg.getPath());
    launch();
    assertEquals("LOCALHOST:" + port, SServer.regApp.getProxyHost() + ":" + SServer.regApp.getProxyPort());
  }

  @Test
  public void microsoftVmGoesDirectWithoutAnHttpsProxyPort() throws Exception {
    File reg = File.createTempFile("registry", ".properties");
    // None of these values gives a usable https proxy port: port 0, only http and ftp entries, and
    // a host without a port. In each case the rule must still reach its server.
    for (String server : new String[] { "localhost:0", "http=h:1;ftp=f:2", "localhost" }) {
      int a = rule(0, echo("A:"));
      write(reg, "ProxyEnable=1\nProxyOverride=localhost\nProxyServer=" + server + "\n");
      vm("Microsoft Corp.", "1.1.4");
      System.setProperty("registry.file", reg.getPath());
      launch();
      assertEquals(server, "A:x", say(connect(a), "x"));
      shut();
    }
  }

  @Test
  public void netscapeVmReadsItsPreferencesOrWarnsOnItsPac() throws Exception {
    File home = Files.createTempDirectory("home").toFile(), prefs = new File(home, ".netscape/preferences.js");
    prefs.getParentFile().mkdir();
    // Type 1 with an ssl host and port; the existing no_proxies_on value intra must become "intra,
    // localhost".
    write(prefs, "user_pref(\"network.proxy.type\", 1);\nuser_pref(\"network.proxy.ssl\", \"localhost\");\n"
          + "user_pref(\"network.proxy.ssl_port\", 3128);\nuser_pref(\"network.proxy.no_proxies_on\", \"intra\");\n");
    vm("Netscape Communications Corporation", "1.1.5");
    System.setProperty("user.home", home.getPath());
    launch();
    assertEquals("localhost", SServer.bInfo.getProxySSL());
    assertEquals(3128, SServer.bInfo.getProxySSLPort());
    assertTrue(read(prefs).contains("user_pref(\"network.proxy.no_proxies_on\", \"intra, localhost\");"));
    shut();
    write(prefs, "user_pref(\"network.proxy.type\", 2);\nuser_pref(\"network.proxy.autoconfig_url\", \""
          + pac("return \"PROXY localhost:" + freePort() + "\";") + "\");\n");
    vm("Netscape Communications Corporation", "1.1.5");
    System.setProperty("user.home", home.getPath());
    launch();
    assertTrue(applet.getProxyWarning().isVisible());
  }

  @Test
  public void parsePACFileTakesTheDefaultReturn() throws Exception {
    assertEquals("PROXY a:1; PROXY b:2", BrowserProxyInfo.parsePACFile(pac(
        "if (isPlainHostName(host)) return \"DIRECT\";\n  return \"PROXY a:1; PROXY b:2\";")));
    assertEquals("DIRECT", BrowserProxyInfo.parsePACFile(pac("return \"DIRECT\";")));
    // A URL that can't be read gives the empty string.
    assertEquals("", BrowserProxyInfo.parsePACFile("file:/nonexistent.pac"));
  }

  @Test
  public void pageScriptCallsReachTheGateway() throws Exception {
    launch();
    // The gateway answers a POST by echoing its body and func.
    InputStream answer = applet.sendByPost("save", "a=1");
    assertEquals("received a=1 for save", new BufferedReader(new InputStreamReader(answer)).readLine());
    assertEquals("localhost:" + gwPort, applet.getGWHost() + ":" + applet.getGWPort());
    // The session key decodes to 32 bytes, more than the 16 that a 128-bit rule takes.
    assertEquals(32, Base64.getDecoder().decode(SServer.getEncodedKey()).length);
  }

  /**
   * The stub answers getParameter from params and returns the context for every other call. init
   * then start runs, as the host page would run them.
   */
  SServer launch() {
    ClassLoader l = getClass().getClassLoader();
    Object context = Proxy.newProxyInstance(l, new Class[] { AppletContext.class },
        (p, m, a) -> shown.add(a[0]));
    applet = new SServer();
    applet.setStub((AppletStub) Proxy.newProxyInstance(l, new Class[] { AppletStub.class },
        (p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : context));
    applet.init();
    applet.start();
    return applet;
  }

  /**
   * Rule i listens on a fresh free port and forwards to localhost:serverPort with RC4 and 128-bit
   * keys. numParms becomes i + 1, so rules must be added in index order.
   */
  int rule(int i, int serverPort) throws IOException {
    int port = freePort();
    params.put("numParms", "" + (i + 1));
    params.put("listenPort_" + i, "" + port);
    params.put("serverHost_" + i, "localhost");
    params.put("serverPort_" + i, "" + serverPort);
    params.put("cipher_" + i, "RC4");
    params.put("key_" + i, "128");
    return port;
  }

  static void vm(String vendor, String version) {
    System.setProperty("java.vendor", vendor);
    System.setProperty("java.version", version);
  }

  /**
   * Sets the https proxy properties that the default ProxySelector reads. http.nonProxyHosts is
   * emptied because its default would exempt localhost.
   */
  static void useProxy(int port) {
    System.setProperty("https.proxyHost", "localhost");
    System.setProperty("https.proxyPort", "" + port);
    System.setProperty("http.nonProxyHosts", "");
  }

  // A CONNECT proxy that records what it is sent, or refuses
  static int proxy(StringBuffer seen, boolean refuse) throws IOException {
    ServerSocket ss = new ServerSocket(0);
    daemon(() -> {
      while (true) {
        Socket c = ss.accept();
        InputStream in = c.getInputStream();
        // Records the request line and headers up to the blank line; readLine takes no bytes past
        // it, so the tunnel's data stays in the stream.
        for (String h = SClient.readLine(in); h.length() > 0; h = SClient.readLine(in)) seen.append(h + "\n");
        c.getOutputStream().write((refuse ? "HTTP/1.0 407 No\r\n\r\n" : "HTTP/1.0 200 OK\r\n\r\n").getBytes());
        if (refuse) { c.close(); continue; }
        Socket gw = new Socket("localhost", gwPort);
        // Records each byte sent toward the gateway, decoded one char per byte with ISO-8859-1.
        SClient.relay(in, new FilterOutputStream(gw.getOutputStream()) {
            public void write(byte[] b, int o, int n) throws IOException {
              seen.append(new String(b, o, n, "ISO-8859-1"));
              out.write(b, o, n);
            }
          }, c, gw);
        SClient.relay(gw.getInputStream(), c.getOutputStream(), gw, c);
      }
    });
    return ss.getLocalPort();
  }

  // A server that answers each line with tag + line
  static int echo(String tag) throws IOException {
    ServerSocket ss = new ServerSocket(0);
    daemon(() -> {
      while (true) {
        Socket s = ss.accept();
        daemon(() -> {
          BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
          // Each line comes back as tag + line, so tag A: and line x give A:x.
          for (String l = r.readLine(); l != null; l = r.readLine()) s.getOutputStream().write((tag + l + "\n").getBytes());
        });
      }
    });
    return ss.getLocalPort();
  }

  static String say(Socket s, String line) throws IOException {
    s.getOutputStream().write((line + "\n").getBytes());
    return SClient.readLine(s.getInputStream());
  }

  /**
   * Makes up to 52 attempts 100 ms apart, because the rule listens only once its start has run.
   * Reads on the returned socket time out after 5000 ms.
   */
  static Socket connect(int port) throws Exception {
    for (int i = 0; ; i++) {
      try {
        Socket s = new Socket("localhost", port);
        s.setSoTimeout(5000);
        return s;
      } catch (ConnectException e) {
        if (i > 50) throw e;
        Thread.sleep(100);
      }
    }
  }

  static String pac(String body) throws IOException {
    File f = File.createTempFile("proxy", ".pac");
    write(f, "function FindProxyForURL(url, host) {\n  " + body + "\n}\n");
    return f.toURI().toString();
  }

  static void write(File f, String s) throws IOException {
    Files.write(f.toPath(), s.getBytes());
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /**
   * Port 0 lets the system pick a free port; closing the socket leaves that port unbound for a
   * server or as a dead target.
   */
  static int freePort() throws IOException {
    ServerSocket s = new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  /**
   * Daemon threads don't keep the JVM alive, and any exception ends the job silently.
   */
  static void daemon(Job job) {
    Thread t = new Thread(() -> {
      try { job.run(); } catch (Exception e) { }
    });
    t.setDaemon(true);
    t.start();
  }
}
