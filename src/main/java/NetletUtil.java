import java.io.InputStream;
import java.util.Properties;

// The applet's strings, loaded from the gateway when the applet starts.

public class NetletUtil {

  /**
   * Static, so each construction loads into the same table. A missing key, or a failed load, makes
   * getString return null.
   */
  private static Properties strings = new Properties();

  public NetletUtil(SServer applet) {
    try {
      InputStream is = applet.netletConfig("getStrings", true);
      strings.load(is);
      is.close();
    } catch (Exception e) {
      System.out.println("Netlet unable to load its strings: " + e);
    }
  }

  public static String getString(String key) {
    return strings.getProperty(key);
  }
}
