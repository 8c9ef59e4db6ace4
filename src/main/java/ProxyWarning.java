import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionListener;

// Warns that the browser's proxy could not be learnt, so the rules may not
// reach the gateway. Netlet's other message dialogs are built on it: each
// OK button reports to the listener given, with the action command "OK".

public class ProxyWarning extends Dialog {

  public Button okButton = new Button("OK");
  private Label message = new Label();

  /**
   * browserName appears only in the title, as "Netlet: " + browserName.
   */
  public ProxyWarning(Frame f, ActionListener l, String browserName) {
    super(f, "Netlet: " + browserName);
    add(message, BorderLayout.CENTER);
    add(okButton, BorderLayout.SOUTH);
    okButton.addActionListener(l);
    // Subclasses replace this text by calling setMessage after super.
    setMessage(NetletUtil.getString("pwarn.1"));
  }

  public void setMessage(String text) {
    message.setText(text);
    // Packs again so the dialog resizes to fit the new text.
    pack();
  }
}
