// Stand-in for the embedded Tailscale daemon behind com.talnorix.tailnet.Tailnet (the Go library's
// native code and a Tailscale network can't be had here): a Robolectric shadow of the binding.
// Its address is this device's address on the private LAN (stubs/lan, 10.88.0.N), taken from the
// interfaces the app hands it; its peers come from the system property talnorix.tail.peers, a JSON
// list of {name, ip, online}; forward(address) relays a loopback port to that address over TCP.
package com.talnorix.stubs;

import com.talnorix.tailnet.Tailnet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Tailnet.class, isInAndroidSdk = false)
public class ShadowTailnet {
  private static final List<ServerSocket> forwards = new ArrayList<>();
  private static volatile boolean running;
  private static volatile String hostname = "", interfaces = "", crashFile = "";

  /** The Go runtime isn't loaded: nothing to initialize. */
  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected static void start(String stateDir, String name, String authKey) throws Exception {
    if (authKey == null || authKey.isEmpty()) throw new Exception("auth key required");
    hostname = name;
    running = true;
  }

  @Implementation
  protected static void stop() {
    running = false;
    synchronized (forwards) {
      for (ServerSocket forward : forwards) try { forward.close(); } catch (Exception ignored) {}
      forwards.clear();
    }
  }

  @Implementation
  protected static String status() {
    try {
      return new JSONObject().put("state", running ? "running" : "stopped").put("ip", running ? ip() : "")
          .put("hostname", hostname).toString();
    } catch (Exception e) {
      return "{\"state\":\"error\"}";
    }
  }

  /** The first private LAN address among the interfaces: name|index|mtu|up|loopback|multicast|addr/prefix,... */
  private static String ip() {
    for (String line : interfaces.split("\n")) {
      String[] fields = line.split("\\|");
      if (fields.length == 7) for (String address : fields[6].split(",")) if (address.startsWith("10.88.0.")) return address.replaceFirst("/.*", "");
    }
    return "";
  }

  @Implementation
  protected static String peers() {
    return System.getProperty("talnorix.tail.peers", "[]");
  }

  @Implementation
  protected static long forward(String address) throws Exception {
    int colon = address.lastIndexOf(':');
    InetSocketAddress target = new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    if (!target.getHostString().startsWith("10.88.0.")) throw new Exception("not a tailnet address: " + address);
    // Each forward gets its own loopback port, chosen by the system, and is closed only by stop();
    // connections to the target are plain TCP on the LAN.
    ServerSocket local = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
    synchronized (forwards) { forwards.add(local); }
    new Thread(() -> {
      while (!local.isClosed()) {
        try {
          Socket client = local.accept();
          Socket remote = new Socket();
          remote.connect(target, 3000);
          pipe(client, remote);
          pipe(remote, client);
        } catch (Exception ignored) {}
      }
    }, "Tailnet forward " + address).start();
    return local.getLocalPort();
  }

  private static void pipe(Socket from, Socket to) {
    new Thread(() -> {
      try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
        in.transferTo(out);
      } catch (Exception ignored) {
      } finally {
        try { from.close(); to.close(); } catch (Exception ignored) {}
      }
    }).start();
  }

  @Implementation
  protected static void expose(long localPort, long publicPort) {}

  @Implementation
  protected static void setCrashFile(String path) { crashFile = path; }

  @Implementation
  protected static void setInterfaces(String list) { interfaces = list; }
}
