import java.awt.Frame;
import java.awt.event.ActionListener;

// Tells that localhost was added to the browser's proxy exceptions.

public class LocalhostWarning extends ProxyWarning {

  public LocalhostWarning(Frame f, ActionListener l) {
    // The title becomes "Netlet: localhost"; the message replaces the proxy warning's text.
    super(f, l, "localhost");
    setMessage(NetletUtil.getString("lwarn.1"));
  }
}
