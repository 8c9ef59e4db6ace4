/*
 * Each SClient owns a ServerSocket on the loopback address at srcPort, with a thread that accepts
 * on it; every accepted socket gets its own thread running connect. connect reaches
 * destHost:destPort either directly or through an HTTP CONNECT to the proxy. It then sends a
 * NETLET line naming the rule's server, session, cipher and key length. On an OK answer it starts
 * two relay threads: one enciphers client-to-gateway bytes and one deciphers the way back. stop
 * closes the listener, waits for the accept thread and closes the client sockets still tracked.
 * The static cipher, readLine, relay and close helpers are also called from outside this class.
 */
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

// The client proxy of one rule: listens on localhost:srcPort and carries
// each connection, enciphered, to the gateway, which opens the rule's server.

public class SClient implements Runnable {

  /**
   * Set by stop, by a failed start and when accept throws; it ends run's loop.
   */
  public boolean stopped = false;
  private int srcPort;
  private int destPort;
  private String destHost;
  private int proxyPort;
  private String proxyHost;
  private boolean proxyMode;
  private String serverPort;
  private String serverHost;
  private String name;
  private SClientMgr mgr;
  private boolean trans;
  private String cipherName;
  private int keyLength;
  private ServerSocket listener;
  private Thread t;
  /**
   * Holds the accepted sockets, pruned of closed ones at each accept, so stop can close the
   * connections still open.
   */
  private Vector clients = new Vector();

  public SClient(int srcp, int dstp, String dsth, int pstp, String psth,
                 boolean pmode, String srvp, String srvh, String tname,
                 SClientMgr mgr, boolean trans, String ciphername,
                 int keylength) {
    srcPort = srcp;
    destPort = dstp;
    destHost = dsth;
    proxyPort = pstp;
    proxyHost = psth;
    proxyMode = pmode;
    serverPort = srvp;
    serverHost = srvh;
    name = tname;
    this.mgr = mgr;
    this.trans = trans;
    cipherName = ciphername;
    keyLength = keylength;
  }

  public String getName() {
    return name;
  }

  public void start() {
    try {
      // Backlog 50, bound to InetAddress.getByName(null), the loopback address, so only local
      // programs can reach the rule.
      listener = new ServerSocket(srcPort, 50, InetAddress.getByName(null));
      t = new Thread(this, name);
      t.start();
    } catch (IOException e) {
      System.out.println("Netlet unable to listen on port " + srcPort +
                         ": " + e);
      // A bind failure, such as a port in use, leaves the rule stopped with no accept thread.
      stopped = true;
    }
  }

  public void stop() {
    stopped = true;
    // Closing the listener makes the blocked accept throw, which ends run.
    close(listener);
    try {
      if (t != null) {
        t.join(); // the port is free once the thread has left accept
      }
    } catch (InterruptedException e) {
      // stop at once
    }
    // Closing each client makes its relay's read fail, and that relay then closes the paired
    // gateway socket.
    for (int i = 0; i < clients.size(); i++) {
      close((Socket) clients.elementAt(i));
    }
  }

  public void run() {
    while (!stopped) {
      try {
        final Socket client = listener.accept();
        // Walks backwards so that removeElementAt shifts no element that is still to be checked.
        for (int i = clients.size() - 1; i >= 0; i--) {
          if (((Socket) clients.elementAt(i)).isClosed()) {
            clients.removeElementAt(i);
          }
        }
        clients.addElement(client);
        // One thread per connection, so a slow proxy or gateway handshake in connect never holds
        // up accept.
        new Thread(new Runnable() {
            public void run() {
              connect(client);
            }
          }, name).start();
      } catch (IOException e) {
        stopped = true;
      }
    }
  }

  // Opens the tunnel of one connection and relays it both ways
  private void connect(Socket client) {
    Socket gw = null;
    try {
      if (proxyMode) {
        gw = new Socket(proxyHost, proxyPort);
        // The CONNECT targets destHost:destPort, the gateway; only the NETLET line names the
        // rule's server.
        String req = "CONNECT " + destHost + ":" + destPort + " HTTP/1.0\r\n";
        if (mgr.getProxyAuth()) {
          // The credentials are user:password in Base64 of the platform charset's bytes, so user
          // and pass give dXNlcjpwYXNz.
          req += "Proxy-Authorization: Basic " + Base64.getEncoder()
            .encodeToString((mgr.getProxyAuthUsername() + ":" +
                             mgr.getProxyAuthPassword()).getBytes()) + "\r\n";
        }
        gw.getOutputStream().write((req + "\r\n").getBytes());
        String status = readLine(gw.getInputStream());
        // Headers are read off up to the blank line so the stream sits at the tunnel's first byte.
        // An early end of stream reads as an empty line and also ends the loop.
        while (readLine(gw.getInputStream()).length() > 0) {
          // skip the proxy's headers
        }
        // Any status other than 200 fails the connection; "HTTP/1.0 407 No" is one example.
        if (!status.matches("HTTP/\\S+ 200( .*)?")) {
          throw new IOException("proxy " + proxyHost + ":" + proxyPort +
                                " refused: " + status);
        }
      } else {
        gw = new Socket(destHost, destPort);
      }
      // This line goes out in clear text; only bytes after the gateway's OK are enciphered.
      gw.getOutputStream().write(("NETLET " + serverHost + " " + serverPort +
        " " + SServer.sessionId + " " + cipherName + " " + keyLength +
        "\r\n").getBytes());
      String answer = readLine(gw.getInputStream());
      if (!answer.equals("OK")) {
        throw new IOException("gateway refused: " + answer);
      }
      String key = SServer.getEncodedKey();
      // Both directions use separate Cipher objects from the same key and name, so each keeps its
      // own stream state.
      relay(client.getInputStream(), new CipherOutputStream(gw.getOutputStream(),
            cipher(cipherName, keyLength, key, Cipher.ENCRYPT_MODE)), client, gw);
      relay(new CipherInputStream(gw.getInputStream(),
            cipher(cipherName, keyLength, key, Cipher.DECRYPT_MODE)),
            client.getOutputStream(), gw, client);
    } catch (Exception e) {
      System.out.println("Netlet unable to open the tunnel to " + serverHost +
                         ":" + serverPort + ": " + e);
      // Any failure, whether from the sockets, the proxy, the gateway's answer or the cipher,
      // shows in the shared dialog. Both sockets are closed, so the local client reads end of
      // stream.
      SServer.ned.setMessage(serverHost + ":" + serverPort + ": " +
                             e.getMessage());
      SServer.ned.setVisible(true);
      close(client);
      close(gw);
    }
  }

  // The cipher of one direction, under the first keyLength bits of the key
  static Cipher cipher(String name, int keyLength, String encodedKey,
                       int mode) throws Exception {
    Cipher c = Cipher.getInstance(name);
    // Only the first keyLength/8 bytes of the decoded key are used: 128 takes 16 of 32 bytes. A
    // keyLength beyond the decoded length makes SecretKeySpec throw.
    c.init(mode, new SecretKeySpec(Base64.getDecoder().decode(encodedKey), 0,
                                   keyLength / 8, name));
    return c;
  }

  // One line, read byte by byte so that nothing after it is taken
  static String readLine(InputStream in) throws IOException {
    StringBuffer line = new StringBuffer();
    // Stops at \n or end of stream and drops every \r. Each byte becomes one char. End of stream
    // with nothing read gives "", the same as a blank line.
    for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  // Copies in to out in a thread of its own; closes both sockets at the end
  static void relay(final InputStream in, final OutputStream out,
                    final Socket a, final Socket b) {
    new Thread(new Runnable() {
        public void run() {
          byte[] buf = new byte[4096];
          try {
            for (int n = in.read(buf); n != -1; n = in.read(buf)) {
              out.write(buf, 0, n);
              // Flushing after each write makes CipherOutputStream pass on what it has processed
              // at once instead of holding it.
              out.flush();
            }
          } catch (IOException e) {
            // the other side closed
          }
          // Either direction ending closes both sockets, which breaks the other relay's read and
          // ends it too.
          close(a);
          close(b);
        }
      }).start();
  }

  static void close(Closeable c) {
    try {
      if (c != null) {
        c.close();
      }
    } catch (IOException e) {
      // already closed
    }
  }
}
