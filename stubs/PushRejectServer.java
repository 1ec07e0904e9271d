/*
 * STAND-IN, not the KiwChat server: a small replacement of its push-reject endpoint for runs and
 * tests on this machine, on the JDK's own HTTP server. POST /api/call/push-reject with the JSON
 * body {"callId": "...", "key": "..."} that CallActionReceiver sends: 400 when either is missing,
 * else 200. Each request prints one line with the code, callId and key.
 * Start: java stubs/PushRejectServer.java 8089   (the app: -Dkiw.base_url=http://127.0.0.1:8089)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushRejectServer {
  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/api/call/push-reject", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String callId = field(body, "callId");
      String key = field(body, "key");
      int code = 200;
      if (!"POST".equals(ex.getRequestMethod())) code = 405;
      else if (callId == null || key == null) code = 400;
      System.out.println(code + " tolak callId=" + callId + " key=" + key);
      ex.sendResponseHeaders(code, -1);
      ex.close();
    });
    server.start();
    System.out.println("push-reject stand-in siap di port " + server.getAddress().getPort());
  }

  /** Nilai string sebuah field JSON tingkat atas, atau null bila tidak ada. */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    if (!m.find()) return null;
    StringBuilder out = new StringBuilder();
    String s = m.group(1);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\') { out.append(c); continue; }
      c = s.charAt(++i);
      if (c == 'u') { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
      else out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
    }
    return out.toString();
  }
}
