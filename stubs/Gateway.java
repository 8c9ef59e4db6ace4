import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

// Stand-in for the portal's gateway: Gateway <port> <strings file>.
// On one port it answers configURL (http://localhost:<port>/netlet/config)
// by func, and takes the tunnels of SClient, told apart by the first line.

public class Gateway implements Runnable {

  static Properties strings = new Properties();
  static String key;
  static Vector calls = new Vector();
  private Socket s;

  Gateway(Socket s) {
    this.s = s;
  }

  public static void main(String[] args) throws Exception {
    strings.load(new FileInputStream(args[1]));
    byte[] k = new byte[32];
    new SecureRandom().nextBytes(k);
    key = Base64.getEncoder().encodeToString(k);
    strings.setProperty("_sessionKey", key);
    ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50,
                                       InetAddress.getByName(null));
    System.out.println("Gateway listening on port " + args[0]);
    while (true) {
      new Thread(new Gateway(ss.accept())).start();
    }
  }

  public void run() {
    try {
      InputStream in = s.getInputStream();
      String first = SClient.readLine(in);
      if (first.startsWith("NETLET ")) {
        tunnel(first.split(" "), in, s.getOutputStream());
      } else if (first.matches("(GET|POST) /netlet/config(\\?.*)? HTTP/.*")) {
        http(first, in, s.getOutputStream());
      } else {
        System.out.println("Gateway refused: " + first);
        s.close();
      }
    } catch (Exception e) {
      System.out.println("Gateway: " + e);
      SClient.close(s);
    }
  }

  // NETLET <server host> <server port> <session> <cipher> <key length>
  void tunnel(String[] h, InputStream in, OutputStream out) throws Exception {
    Socket server;
    Cipher dec, enc;
    try {
      dec = SClient.cipher(h[4], Integer.parseInt(h[5]), key, Cipher.DECRYPT_MODE);
      enc = SClient.cipher(h[4], Integer.parseInt(h[5]), key, Cipher.ENCRYPT_MODE);
      server = new Socket(h[1], Integer.parseInt(h[2]));
    } catch (Exception e) {
      System.out.println("Gateway refused tunnel " + String.join(" ", h) + ": " + e);
      out.write(("ERR " + e + "\r\n").getBytes());
      s.close();
      return;
    }
    System.out.println("Gateway tunnel to " + h[1] + ":" + h[2] + " for session " + h[3]);
    out.write("OK\r\n".getBytes());
    SClient.relay(new CipherInputStream(in, dec), server.getOutputStream(), s, server);
    SClient.relay(server.getInputStream(), new CipherOutputStream(out, enc), server, s);
  }

  void http(String first, InputStream in, OutputStream out) throws Exception {
    int length = 0;
    String cookie = "";
    for (String h = SClient.readLine(in); h.length() > 0; h = SClient.readLine(in)) {
      if (h.toLowerCase().startsWith("content-length:")) {
        length = Integer.parseInt(h.substring(15).trim());
      } else if (h.toLowerCase().startsWith("cookie:")) {
        cookie = h.substring(7).trim();
      }
    }
    byte[] body = new byte[length];
    new DataInputStream(in).readFully(body);
    String path = first.split(" ")[1];
    String func = param(path, "func");
    System.out.println("Gateway " + first + " cookie: " + cookie);
    calls.addElement(func + " " + cookie);
    String answer = "OK " + func;
    if (first.startsWith("POST")) {
      answer = "received " + new String(body) + " for " + func;
    } else if ("getStrings".equals(func)) {
      StringWriter w = new StringWriter();
      strings.store(w, null);
      answer = w.toString();
    } else if ("makeInfoFrame".equals(func)) {
      String stat = param(path, "stat");
      answer = "<html><body>Netlet " + stat + ": " + strings.getProperty(stat) + "</body></html>";
    }
    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + answer.length() +
               "\r\n\r\n" + answer).getBytes());
    s.close();
  }

  static String param(String path, String name) {
    String[] p = path.substring(path.indexOf('?') + 1).split("&");
    for (int i = 0; i < p.length; i++) {
      if (p[i].startsWith(name + "=")) {
        return p[i].substring(name.length() + 1);
      }
    }
    return null;
  }
}
