import java.awt.Frame;
import java.awt.event.ActionListener;

// Tells that a rule's tunnel could not be opened, and why.

public class NetletErrorDialog extends ProxyWarning {

  public NetletErrorDialog(Frame f, ActionListener l, String error,
                           String detail) {
    super(f, l, "Error");
    // A null error gives an empty message. The detail follows ": " only when it is present.
    setMessage(error == null ? "" :
               (detail == null ? error : error + ": " + detail));
  }
}
