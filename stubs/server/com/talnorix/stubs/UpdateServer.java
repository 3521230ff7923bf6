// Stand-in for the local update server that Updater and CrashReports talk to, serving the files of
// a folder DIR: DIR/update.properties (versionCode, versionName, apk: the APK's file name in DIR),
// the APK itself, DIR/slot-config.json when there is one; crash reports are stored into DIR.
// UDP 8767 answers "TALNORIX_UPDATE_V1" with {"app":"talnorix-update","port":8770}; HTTP on 8770.
// Usage: java stubs/server/com/talnorix/stubs/UpdateServer.java DIR
package com.talnorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer implements AutoCloseable {
  static final int HTTP = 8770, DISCOVERY = 8767;
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
  private final Path dir;
  private final HttpServer http;
  private final DatagramSocket discovery;

  public static void main(String[] args) throws Exception {
    new UpdateServer(Path.of(args.length > 0 ? args[0] : "."));
    System.out.println("Güncelleme sunucusu: UDP " + DISCOVERY + ", HTTP " + HTTP);
  }

  public UpdateServer(Path dir) throws IOException {
    this.dir = dir;
    http = HttpServer.create(new InetSocketAddress(HTTP), 16);
    http.createContext("/", this::serve);
    http.start();
    discovery = new DatagramSocket(null);
    discovery.setReuseAddress(true);
    discovery.bind(new InetSocketAddress(DISCOVERY));
    new Thread(this::answer, "update discovery").start();
  }

  private void answer() {
    byte[] buffer = new byte[512];
    byte[] reply = ("{\"app\":\"talnorix-update\",\"port\":" + HTTP + "}").getBytes(StandardCharsets.UTF_8);
    while (!discovery.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        discovery.receive(packet);
        if ("TALNORIX_UPDATE_V1".equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)))
          discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
      } catch (IOException ignored) {
      }
    }
  }

  private void serve(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
      Properties settings = new Properties();
      // update.properties is read again on every request, so edits to it apply from the next
      // request without a restart.
      try (InputStream in = Files.newInputStream(dir.resolve("update.properties"))) { settings.load(in); }
      String apk = settings.getProperty("apk", "Talnorix.apk");
      if ("POST".equals(exchange.getRequestMethod()) && path.equals("/crash")) {
        Path report = Files.createTempFile(dir, "crash-", ".txt");
        Files.write(report, exchange.getRequestBody().readAllBytes());
        // Each report goes to a new crash-*.txt file in DIR; the query is only printed.
        System.out.println("Çökme raporu " + report.getFileName() + " (" + params(query) + ")");
        send(exchange, 200, "text/plain", new byte[0]);
      } else if (path.equals("/update.json")) {
        System.out.println("Denetim: " + params(query));
        byte[] file = Files.readAllBytes(dir.resolve(apk));
        String json = "{\"versionCode\":" + Long.parseLong(settings.getProperty("versionCode", "0").trim())
            + ",\"versionName\":\"" + settings.getProperty("versionName", "").replace("\"", "") + "\",\"apk\":\"" + apk.replace("\"", "")
            + "\",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)) + "\",\"size\":" + file.length + "}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/slot-config.json") && Files.isRegularFile(dir.resolve("slot-config.json"))) {
        send(exchange, 200, "application/json", Files.readAllBytes(dir.resolve("slot-config.json")));
      } else if (path.equals("/" + apk)) {
        sendApk(exchange, dir.resolve(apk));
      } else {
        send(exchange, 404, "text/plain", new byte[0]);
      }
    } catch (Exception e) {
      System.out.println("Hata: " + e);
    }
  }

  /** The APK, from the Range header's offset with 206 when one is asked for. */
  private static void sendApk(HttpExchange exchange, Path apk) throws IOException {
    long size = Files.size(apk), from = 0;
    Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
    // Only the open-ended form bytes=N- is honoured; any other Range, such as bytes=N-M or a
    // suffix, gets the whole file with 200, where a full HTTP server would send just that part.
    if (range.matches()) from = Long.parseLong(range.group(1));
    // A start at or past the end gets 416 with no body.
    if (from >= size && size > 0) { send(exchange, 416, "text/plain", new byte[0]); return; }
    if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
    exchange.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
    try (RandomAccessFile file = new RandomAccessFile(apk.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
      file.seek(from);
      byte[] buffer = new byte[65536];
      for (int n; (n = file.read(buffer)) > 0;) out.write(buffer, 0, n);
    }
  }

  private static String params(String query) {
    return query == null ? "" : URLDecoder.decode(query.replace("&", " "), StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) exchange.getResponseBody().write(body);
  }

  @Override
  public void close() {
    http.stop(0);
    discovery.close();
  }
}
