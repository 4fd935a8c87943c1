package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test access to the backend stand-in (stubs/server), which server.StandInListener starts outside the sandbox:
 * seeding it from a data folder the test writes, and reading what the app sent.
 */
public final class StandIn {

    private StandIn() {
    }

    /** Replaces the stand-in's state with a data folder holding these files (relative path -> JSON text). */
    public static void seed(Map<String, String> files) throws Exception {
        File dir = Files.createTempDirectory("standin-data").toFile();
        for (Map.Entry<String, String> e : files.entrySet()) {
            File f = new File(dir, e.getKey());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue().getBytes(StandardCharsets.UTF_8));
        }
        load(dir);
    }

    /** The same with the files given as pairs: path, JSON text, path, JSON text, ... */
    public static void seed(String... pathsAndJson) throws Exception {
        Map<String, String> files = new HashMap<>();
        for (int i = 0; i < pathsAndJson.length; i += 2) files.put(pathsAndJson[i], pathsAndJson[i + 1]);
        seed(files);
    }

    /** Replaces the stand-in's state with the records and answers of a data folder (see README). */
    public static void load(File dir) throws Exception {
        admin("POST", "load", dir.getAbsolutePath());
        admin("POST", "clearlog", "");
    }

    /** The requests the stand-in got since the last seed, oldest first. */
    public static List<JSONObject> requests() {
        try {
            JSONArray array = new JSONArray(admin("GET", "log", null));
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
            return list;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last request to a path ending with this suffix (e.g. "mobilePasswordLogin.do", or an endpoint's URL), or null. */
    public static JSONObject lastRequest(String pathSuffix) {
        List<JSONObject> found = requestsTo(pathSuffix);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** How many requests went to a path ending with this suffix since the last seed. */
    public static int count(String pathSuffix) {
        return requestsTo(pathSuffix).size();
    }

    private static List<JSONObject> requestsTo(String pathSuffix) {
        String suffix = pathSuffix.replaceFirst("^https?://[^/]+", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : requests()) if (r.optString("path").endsWith(suffix)) found.add(r);
        return found;
    }

    /** The body of the last request to a path ending with this suffix (or to this URL), waiting for one to come. */
    public static JSONObject body(String pathSuffix) {
        await(() -> lastRequest(pathSuffix) != null);
        try {
            return new JSONObject(lastRequest(pathSuffix).getString("body"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The "param" object of that body, waiting for the request to come. */
    public static JSONObject sent(String pathSuffix) {
        return body(pathSuffix).optJSONObject("param");
    }

    /** Runs the main looper (where the app's HTTP handlers answer) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    private static String admin(String method, String name, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/__admin/" + name).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() != 200) throw new IllegalStateException("stand-in: " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
