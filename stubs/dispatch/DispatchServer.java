// Stand-in for the dispatch site's request handler (CommonMethods.postUrl), which can't be reached here:
// an HTTP server on 127.0.0.1 answering the app's requests from its own state. It serves no pages.
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DispatchServer {
    public final Map<String, String[]> accounts = new HashMap<>(); // user id -> password, techid, techname
    public final Map<String, String> tokens = new HashMap<>();     // techid -> token
    public final Set<String> noThanks = new HashSet<>();
    public final List<String> feedback = new ArrayList<>();
    public final File uploads;
    private final HttpServer server;

    public DispatchServer(File uploads) throws IOException {
        this.uploads = uploads;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String addAccount(String uid, String pwd, String techname) {
        String techid = String.valueOf(1000 + accounts.size());
        accounts.put(uid, new String[]{pwd, techid, techname});
        return techid;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        byte[] reply = answer(q, exchange).getBytes(UTF_8);
        exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private synchronized String answer(Map<String, String> q, HttpExchange exchange) throws IOException {
        String tid = q.get("tid");
        String[] account = null;
        for (String[] a : accounts.values()) {
            account = a[1].equals(tid) ? a : account;
        }
        String id = q.getOrDefault("id", "");
        if (id.equals("9090")) {
            String[] a = accounts.get(q.get("uid"));
            return a != null && a[0].equals(q.get("pwd")) ? a[1] + "|" + a[2] : "no";
        } else if (account == null) {
            return "no";
        } else if (id.equals("9091") && !q.getOrDefault("rid", "").isEmpty()) {
            tokens.put(tid, q.get("rid"));
        } else if (id.equals("9093") && account[0].equals(q.get("op")) && !q.getOrDefault("np", "").isEmpty()) {
            account[0] = q.get("np");
        } else if (id.equals("9094")) {
            noThanks.add(tid);
        } else if (id.equals("9095") && !q.getOrDefault("fb", "").isEmpty()) {
            feedback.add(tid + ": " + q.get("fb"));
        } else if (id.equals("9099")) {
            return saveUpload(q.get("jid"), exchange);
        } else {
            return "no";
        }
        return "yes";
    }

    // Saves the one file of a multipart/form-data body as "<jid>_<file name>" and returns that name
    private String saveUpload(String jid, HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        int start = body.indexOf("\r\n\r\n");
        int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
        Matcher name = Pattern.compile("filename=\"([^\"/\\\\]+)\"").matcher(body.substring(0, Math.max(start, 0)));
        if (start < 0 || end < 0 || !name.find()) return "no";
        String saved = jid + "_" + name.group(1);
        Files.write(new File(uploads, saved).toPath(), body.substring(start + 4, end).getBytes(ISO_8859_1));
        return saved;
    }
}
