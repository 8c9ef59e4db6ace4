import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionListener;

// Asks the user for the proxy's port.

public class ProxyPortDialog extends ProxyWarning {

  /**
   * Refers to the same Button as okButton, since field initializers run after the super
   * constructor.
   */
  public Button ok = okButton;
  private TextField port = new TextField(6);

  public ProxyPortDialog(Frame f, ActionListener l) {
    super(f, l, "Proxy port");
    add(port, BorderLayout.NORTH);
    setMessage(NetletUtil.getString("pport.1"));
  }

  public String getPortText() {
    return port.getText();
  }

  // Wakes whatever waits on this dialog for the port
  public synchronized void notifyAction() {
    notifyAll();
  }
}
