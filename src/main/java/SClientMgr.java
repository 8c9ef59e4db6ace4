// This manages multiple instances of the client proxy

public class SClientMgr implements Runnable {

  /**
   * Capacity of every parallel config array and of the allproxies slot table; SServer reads it
   * through getMaxProxies to cap the number of rules it stores.
   */
  final int MaxProxies = 30;

  /**
   * Running client proxies; a null entry, or one whose stopped flag is set, counts as a free slot
   * for addproxy.
   */
  private SClient[] allproxies;
  /**
   * Number of stored configurations; indexes 0 to numConfig-1 of the parallel arrays hold one rule
   * each, and run walks exactly that range.
   */
  private int numConfig = 0;
  private String [] sessId;
  /**
   * Parallel arrays indexed by config slot: the same index across all of them describes one rule.
   */
  private int    [] srcPort;
  private int    [] destPort;
  private String [] destHost;
  private int    [] proxyPort;
  private String [] proxyHost;
  private boolean[] proxyMode;
  private String [] serverPort;
  private String [] serverHost;
  private String [] threadname;  
  private int    [] keyLength;
  private String [] cipherName;

  private String proxyAuthUsername;
  private String proxyAuthPassword;

  /**
   * Worker that replays the stored configs; null means not started, which lets start and stop
   * guard against repeated calls.
   */
  private Thread t = null;

  public SClientMgr() {
    sessId  = new String[MaxProxies];
    srcPort = new int[MaxProxies];
    destPort = new int[MaxProxies];
    destHost = new String[MaxProxies];
    proxyPort = new int[MaxProxies]; 
    proxyHost = new String[MaxProxies];
    proxyMode = new boolean[MaxProxies];
    serverPort = new String[MaxProxies];
    serverHost = new String[MaxProxies];
    threadname = new String[MaxProxies];
    allproxies = new SClient[MaxProxies];
    keyLength = new int[MaxProxies];
    cipherName = new String[MaxProxies];
  }

  /**
   * Starts the worker only once; a second call while t is set does nothing, so configs added after
   * run has finished are not replayed.
   */
  public void start() {
    if (t == null) {
      t = new Thread(this);
      t.start();
    }
  }

  /**
   * Launches one client proxy per stored config with trans set to false; addproxy skips names that
   * are already running.
   */
  public void run() {
    for (int i=0; i<numConfig; i++) {
      addproxy(srcPort[i], destPort[i], destHost[i], proxyPort[i],
             proxyHost[i], proxyMode[i], serverPort[i], serverHost[i],
             threadname[i], false, cipherName[i], keyLength[i]);
    }
  }

  public void stop() {
    if (t != null) {
      t.stop();
      t = null;
    }
  }

  public int getMaxProxies() {
    return MaxProxies;
  }

  /**
   * Appends a rule at index numConfig and then advances the count. Each string argument is copied
   * with new String, so a null one throws NullPointerException.
   */
  public void addconfig(int srcp, int dstp, String dsth, int pstp,
                        String psth, boolean pmode, String srvp, String srvh,
                        String tname,String ciphername, int keylength) {
    srcPort[numConfig] = srcp;
    destPort[numConfig] = dstp;
    destHost[numConfig] = new String(dsth);
    proxyPort[numConfig] = pstp;
    proxyHost[numConfig] = new String(psth);
    proxyMode[numConfig] = pmode;
    serverPort[numConfig] = new String(srvp);
    serverHost[numConfig] = new String(srvh);
    threadname[numConfig] = new String(tname);
    cipherName[numConfig] = new String(ciphername);
    keyLength[numConfig]  = keylength;

    numConfig++;
  }

  /**
   * Scans every slot once, remembering the first free slot and whether a live proxy already uses
   * the name tname. A new SClient is created and started only when the name is unused and a slot
   * is free. If slot 0 holds a live proxy named atprox_8080_443_gw and the rest are null, a call
   * with that name does nothing, while any other name lands in slot 1.
   */
  public void addproxy(int srcp, int dstp, String dsth, int pstp,
                        String psth, boolean pmode, String srvp, String srvh,
                        String tname, boolean trans, String ciphername,
                        int keylength) {
    SClient sc;
    boolean foundthread = false;
    int firstthread = -1; 

    for (int i = 0; i < MaxProxies; i++) {
      if (allproxies[i] == null || allproxies[i].stopped) {
        if (firstthread == -1) {
          firstthread = i; // first free thread
        }
      }
      else if (allproxies[i].getName().equals(tname)) {
        foundthread = true;
      }
    } 
    // A duplicate name is dropped without a message; only the full-table case is logged.
    if (foundthread || firstthread == -1) {
      if (firstthread == -1) {
        System.out.println("Netlet: SCM Maximum number of proxies already started");
      }
    }
    else {
      sc = new SClient(srcp,dstp,dsth, pstp,psth,pmode,srvp,srvh,tname,
          this, trans, ciphername, keylength);
      allproxies[firstthread] = sc;
      allproxies[firstthread].start();
    }
  }
  
  /**
   * Stops and clears the proxies in slots 0 to numConfig-1, which frees those slots for later
   * addproxy calls.
   */
  public void stopProcessing() {
    for (int i=0; i< numConfig; i++) {
      if (allproxies[i] != null) {
        allproxies[i].stop(); 
        allproxies[i]=null;
      }
    }
  }

  public void setProxyAuthUsername(String name) {
    proxyAuthUsername = name;
  }

  public void setProxyAuthPassword(String password) {
    proxyAuthPassword = password;
  }

  public String getProxyAuthUsername() {
    return proxyAuthUsername;
  }

  public String getProxyAuthPassword() {
    return proxyAuthPassword;
  }

  /**
   * True only when both the username and the password have been set to non-null values.
   */
  public boolean getProxyAuth() {
    if (proxyAuthUsername != null && proxyAuthPassword != null) {
      return true;
    } else {
      return false;
    }
  }
}
