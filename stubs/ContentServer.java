// Stand-in for the app's content server, for runs and tests on this machine only.
// JDK only: java stubs/ContentServer.java [port] (0 picks a free port); it prints its address.
// POST /api with {"parameter":{"openid":..,"provinceid":..,"cityid":..},"interfaceName":"ShortcutPlayMenu"}
// answers the programmes in stubs/programmes.tsv for that city; GET /files/NAME serves stubs/files.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentServer {
    static final Path DIR = Paths.get(System.getProperty("stubs.dir", "stubs"));
    static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api", ContentServer::api);
        server.createContext("/files/", ContentServer::file);
        server.start();
        System.out.println("ContentServer " + base + "/api");
        System.out.flush();
    }

    static void api(HttpExchange ex) throws IOException {
        String reply;
        try {
            Map<?, ?> req = (Map<?, ?>) new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            if (!"ShortcutPlayMenu".equals(req.get("interfaceName"))) {
                reply = "{\"status\":\"error\",\"message\":\"unknown interfaceName\"}";
            } else {
                Object city = ((Map<?, ?>) req.get("parameter")).get("cityid");
                reply = menu(city == null ? "" : city.toString());
            }
        } catch (RuntimeException e) {
            reply = "{\"status\":\"error\",\"message\":\"bad request\"}";
        }
        send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    /** The rows for that city and the rows for every city, in the file's order. */
    static String menu(String cityId) throws IOException {
        StringBuilder sb = new StringBuilder("{\"status\":\"success\",\"bgimage\":\"" + base + "/files/bg.png\",\"subjects\":[");
        int n = 0;
        for (String line : Files.readAllLines(DIR.resolve("programmes.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = (line + "\t\t\t\t\t\t\t").split("\t", -1);
            if (!f[0].isEmpty() && !f[0].equals(cityId)) continue;
            sb.append(n++ > 0 ? "," : "").append('{')
              .append(field("cid", f[1])).append(',').append(field("subject", f[2])).append(',')
              .append(field("title", f[3])).append(',').append(field("time", f[4])).append(',')
              .append(field("url", f[5].isEmpty() ? "" : base + "/files/" + f[5])).append(',')
              .append(field("icon", f[6].isEmpty() ? "" : base + "/files/" + f[6])).append('}');
        }
        return sb.append("]}").toString();
    }

    static String field(String k, String v) {
        return "\"" + k + "\":\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path p = DIR.resolve("files").resolve(name).normalize();
        if (name.contains("/") || !Files.isRegularFile(p)) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
        } else {
            send(ex, 200, Files.readAllBytes(p), name.endsWith(".mp3") ? "audio/mpeg" : "image/png");
        }
    }

    static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("} expected");
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("] expected");
                return l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return Double.valueOf(word);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else if (c == 'n') c = '\n';
                    else if (c == 't') c = '\t';
                    else if (c == 'r') c = '\r';
                    else if (c == 'b') c = '\b';
                    else if (c == 'f') c = '\f';
                }
                sb.append(c);
            }
            return sb.toString();
        }

        void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException(c + " expected");
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
