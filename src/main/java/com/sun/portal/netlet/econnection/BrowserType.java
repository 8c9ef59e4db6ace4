package com.sun.portal.netlet.econnection;

import java.lang.reflect.Method;

// Tells which browser VM runs the applet, from the VM's system properties,
// and asks Netscape's VM for the privileges that the applet needs.

public class BrowserType {

  // Netscape privilege targets: connect, listen, read properties,
  // read preferences, write preferences
  private static final String[] targets = { "UniversalConnect",
    "UniversalListen", "UniversalPropertyRead", "UniversalPreferencesRead",
    "UniversalPreferencesWrite" };

  private String vendor = System.getProperty("java.vendor", "");
  private String version = System.getProperty("java.version", "");

  public String getBrowserName() {
    // Netscape is tested first, so a Netscape 1.1 VM is not named Internet Explorer.
    if (getNetscapeBrowser()) {
      return "Netscape Navigator";
    } else if (getJavaVMVersion() == 1) {
      return "Microsoft Internet Explorer";
    }
    return "Java Plug-in " + version;
  }

  public boolean getNetscapeBrowser() {
    return vendor.startsWith("Netscape");
  }

  public int getJavaVMVersion() {
    // "1.1.4" gives 1 and "1.8.0" gives 2; "1.10" also starts with "1.1" and gives 1.
    return version.startsWith("1.1") ? 1 : 2;
  }

  public SecurityCall enablePermission(int target) throws Exception {
    // Outside Netscape's VM this throws ClassNotFoundException, which BrowserProxyInfo catches.
    Class pm = Class.forName("netscape.security.PrivilegeManager");
    return new SecurityCall(pm.getMethod("enablePrivilege",
                                         new Class[] { String.class }),
                            new Object[] { targets[target] });
  }

  // A static call that the caller invokes: method.invoke(null, args)
  public static class SecurityCall {
    private Method method;
    private Object[] args;

    SecurityCall(Method method, Object[] args) {
      this.method = method;
      this.args = args;
    }

    public Method getMethod() {
      return method;
    }

    public Object[] getArgs() {
      return args;
    }
  }
}
