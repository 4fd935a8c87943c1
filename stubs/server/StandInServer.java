// Plain stand-in for the app's backend: one handler serving all of the app's hosts over HTTP (80) and HTTPS (443)
// on a loopback address (127.0.0.1, or -Dstandin.address) from a RecordStore, with a certificate made at start and a hosts file for the client JVM.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Setup and request handling run in a fixed order. Construction writes the hosts file, has keytool
 * make a fresh key pair, copies its certificate into the trust store and loads the records. Only
 * then does it start both servers, and once started, later start calls reuse the same instance.
 * Each request is either an /__admin/ command or is logged and then answered: a GET for a stored
 * or uploaded file gets the file's bytes, and a multipart upload is saved and gets its URL.
 * Anything else gets the store's answer, built from the query and body fields, and a path ending
 * in a dotted name that has no record gets 404.
 */
public final class StandInServer implements HttpHandler {
    static final String[] HOSTS = {"api.example", "portal.example", "app.example", "music.example", "h5.example", "cdn.example",
            "mqtt.example"};
    public static final String PASSWORD = "stand-in";
    /** Loopback address to serve on; several test JVMs on one machine each take their own. */
    static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    private static StandInServer running;

    public final File trustStore;
    public final File hostsFile;
    private final File files;
    private final RecordStore store = new RecordStore();
    private final List<Map<String, Object>> log = new ArrayList<>();
    private final AtomicLong uploads = new AtomicLong();

    /** Starts the server once (later calls return the running one) with the records of dataDir (may be null). */
    public static synchronized StandInServer start(File workDir, File dataDir) throws Exception {
        if (running == null) running = new StandInServer(workDir.getAbsoluteFile(), dataDir);
        return running;
    }

    /** Args: [data dir [work dir]]. Prints the flags a client JVM needs, then serves until killed. */
    public static void main(String[] args) throws Exception {
        StandInServer s = start(new File(args.length > 1 ? args[1] : "target/stand-in"), args.length > 0 ? new File(args[0]) : null);
        System.out.println(s.jvmFlags());
    }

    public String jvmFlags() {
        return "-Djdk.net.hosts.file=" + hostsFile + " -Djavax.net.ssl.trustStore=" + trustStore
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12";
    }

    private StandInServer(File workDir, File dataDir) throws Exception {
        files = new File(workDir, "files");
        files.mkdirs();
        hostsFile = new File(workDir, "hosts");
        trustStore = new File(workDir, "trust.p12");
        StringBuilder hosts = new StringBuilder(ADDRESS + " localhost\n");
        StringBuilder san = new StringBuilder("SAN=ip:" + ADDRESS);
        for (String h : HOSTS) {
            hosts.append(ADDRESS + " ").append(h).append('\n');
            san.append(",dns:").append(h);
        }
        Files.writeString(hostsFile.toPath(), hosts);
        File keys = new File(workDir, "server.p12");
        keys.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=api.example",
                "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                "-keypass", PASSWORD).redirectErrorStream(true).redirectOutput(new File(workDir, "keytool.log")).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed, see " + new File(workDir, "keytool.log"));
        char[] pw = PASSWORD.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, pw);
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("stand-in", ks.getCertificate("stand-in"));
        try (OutputStream out = new FileOutputStream(trustStore)) {
            ts.store(out, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        store.load(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, Integer.getInteger("standin.http.port", 80)), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, Integer.getInteger("standin.https.port", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", this);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        // Initialises SunJSSE's TLS code now, before Robolectric puts Conscrypt first (see network-recipe.md).
        ssl.createSSLEngine();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
            String authority = x.getRequestHeaders().getFirst("Host");
            String host = authority == null ? "" : authority.replaceFirst(":\\d+$", "").toLowerCase();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(body, UTF_8);
            if (path.startsWith("/__admin/")) {
                reply(x, 200, admin(path.substring(9), text.trim()));
                return;
            }
            boolean multipart = type.startsWith("multipart/");
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("method", method);
            entry.put("host", host);
            entry.put("path", path);
            entry.put("query", query);
            entry.put("body", multipart ? "[multipart " + body.length + " bytes]" : text);
            synchronized (log) {
                log.add(entry);
            }
            String shown = String.valueOf(entry.get("body")).replaceAll("\\s+", " ");
            System.out.println("[stand-in] " + method + " " + host + path + (query == null ? "" : "?" + query) + " "
                    + (shown.length() > 200 ? shown.substring(0, 200) + "..." : shown));
            String name = path.substring(path.lastIndexOf('/') + 1);
            File file = path.equals("/__files/" + name) && name.matches("\\w[\\w.-]*") ? new File(files, name) : store.staticFile(host, path);
            if (method.equals("GET") && file != null && file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                String mime = name.endsWith(".json") ? "application/json" : URLConnection.guessContentTypeFromName(name);
                x.getResponseHeaders().set("Content-Type", mime == null ? "application/octet-stream" : mime);
                x.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                x.getResponseBody().write(bytes);
                return;
            }
            String key = path.endsWith(".do") ? path.substring(0, path.length() - 3) : path;
            String url = multipart ? saveUploads(x, authority, type, body) : null;
            if (url != null && !store.seeded(host, key)) reply(x, 200, RecordStore.ok(url));
            else if (key.substring(key.lastIndexOf('/')).contains(".") && !store.seeded(host, key)) reply(x, 404, "{\"success\":false,\"code\":404,\"msg\":\"not found\"}");
            else reply(x, 200, store.answer(host, key, params(query, multipart ? "" : text)));
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, "{\"success\":false,\"code\":500,\"msg\":" + Json.write(String.valueOf(e)) + "}");
        } finally {
            x.close();
        }
    }

    private String admin(String command, String arg) throws IOException {
        switch (command) {
            case "load":
                store.load(new File(arg));
                break;
            case "reset":
                store.load(null);
                break;
            case "log":
                synchronized (log) {
                    return Json.write(log);
                }
            case "clearlog":
                synchronized (log) {
                    log.clear();
                }
                break;
            default:
                throw new IOException("unknown admin command " + command);
        }
        return RecordStore.ok(null);
    }

    /** The query string's fields, then the body's: a JSON body's "param" object (or the body without its envelope keys) or a form;
     *  a bare "param" scalar counts as "id", a bare array as "ids". */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> params(String query, String text) {
        Map<String, Object> p = new LinkedHashMap<>();
        String t = text.trim();
        for (String form : new String[]{query, t.startsWith("{") ? null : t}) {
            if (form == null || !form.contains("=")) continue;
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
                } catch (IllegalArgumentException e) {
                    p.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        }
        if (t.startsWith("{")) {
            try {
                Map<String, Object> m = (Map<String, Object>) Json.parse(t);
                Object inner = m.get("param");
                if (inner instanceof Map) {
                    p.putAll((Map<String, Object>) inner);
                } else {
                    m.keySet().removeAll(RecordStore.ENVELOPE);
                    m.remove("param");
                    p.putAll(m);
                    // a bare value (RequestParams(x, true)): a scalar is the record's id, an array its ids
                    if (inner instanceof List) p.put("ids", inner);
                    else if (inner != null) p.put("id", inner);
                }
            } catch (IllegalArgumentException ignored) {
                // not JSON after all: no params from the body
            }
        }
        return p;
    }

    /** Stores each file part under files/ and gives the URL of the first on this server. */
    private String saveUploads(HttpExchange x, String authority, String type, byte[] body) throws IOException {
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, ISO_8859_1);
        String url = null;
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        for (int at = all.indexOf(boundary), next; at >= 0 && (next = all.indexOf(boundary, at + boundary.length())) > 0; at = next) {
            String part = all.substring(at + boundary.length(), next);
            int head = part.indexOf("\r\n\r\n");
            Matcher m = fileName.matcher(part.substring(0, Math.max(head, 0)));
            if (head < 0 || !m.find()) continue;
            String name = uploads.incrementAndGet() + "-" + m.group(1).replaceAll("[^\\w.-]", "_");
            Files.write(new File(files, name).toPath(), part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1));
            if (url == null) url = (x instanceof HttpsExchange ? "https://" : "http://") + authority + "/__files/" + name;
        }
        return url;
    }

    private static void reply(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }
}
