// Plain stand-in for the app's backend: the JSON record store. It answers an endpoint from a seeded file or by
// generic rules on the verb of the path's last segment, over the collection of the endpoint's parent path.
package server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class RecordStore {
    static final Set<String> ENVELOPE = Set.of("app_type", "sign", "sys_type", "timestamp", "version");
    private static final Set<String> PAGING = Set.of("page", "pageNum", "pageNo", "current", "pageSize", "size");
    // Verb families, matched on the camel-case words of the last segment; the first word that matches decides.
    private static final String[][] VERBS = {
            {"delete", "delete", "remove", "cancel", "del", "clear"},
            {"add", "create", "add", "save", "insert", "send", "submit", "publish", "bind", "follow", "like", "mark",
                    "subscribe", "apply", "buy", "report", "forward", "upload", "rent", "renew", "repay", "appoint",
                    "sign", "start", "do"},
            {"update", "update", "set", "modify", "edit", "change", "improve", "complete", "switch", "stop"},
            {"query", "query", "get", "list", "page", "detail", "search", "select", "find", "fetch", "load", "show",
                    "view"},
            {"count", "count"},
            {"is", "is", "has", "exists"}};
    private static final String[] SINGLE = {"detail", "info", "one", "by", "current", "status", "setting", "config"};
    private static final String[] MANY = {"list", "page", "all"};
    private static final String[] CHECK = {"is", "has"};

    private final Map<String, List<Map<String, Object>>> collections = new HashMap<>();
    private final Map<String, Object> seeds = new HashMap<>();
    private final Map<String, File> statics = new HashMap<>();

    /** Replaces the whole state with the folder's files; null empties it. */
    @SuppressWarnings("unchecked")
    synchronized void load(File dir) throws IOException {
        collections.clear();
        seeds.clear();
        statics.clear();
        if (dir == null) return;
        if (!dir.isDirectory()) throw new FileNotFoundException(dir.getPath());
        Path root = dir.toPath();
        List<Path> all;
        try (Stream<Path> walk = Files.walk(root)) {
            all = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path f : all) {
            String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
            int cut = rel.indexOf('/');
            String host = cut > 0 && rel.substring(0, cut).contains(".") ? rel.substring(0, cut) : "";
            String path = "/" + rel.substring(host.isEmpty() ? 0 : cut + 1);
            statics.put(host + " " + path, f.toFile());
            if (!path.endsWith(".json")) continue;
            Object v;
            try {
                v = Json.parse(Files.readString(f));
            } catch (IllegalArgumentException e) {
                throw new IOException(f + ": " + e.getMessage());
            }
            String key = path.substring(0, path.length() - 5);
            if (key.endsWith("/records")) {
                List<Map<String, Object>> col = collection(key.substring(0, key.length() - 8));
                for (Object r : (List<Object>) v) {
                    Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) r);
                    m.putIfAbsent("id", nextId(col));
                    col.add(m);
                }
            } else {
                seeds.put(host + " " + key, v);
            }
        }
    }

    synchronized File staticFile(String host, String path) {
        File f = statics.get(host + " " + path);
        return f != null ? f : statics.get(" " + path);
    }

    synchronized boolean seeded(String host, String key) {
        return seeds.containsKey(host + " " + key) || seeds.containsKey(" " + key);
    }

    static String ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("code", 200);
        m.put("msg", "ok");
        m.put("data", data);
        return Json.write(m);
    }

    /** The response body for endpoint key (the path without ".do") with the request's params. */
    @SuppressWarnings("unchecked")
    synchronized String answer(String host, String key, Map<String, Object> params) {
        String seedKey = seeds.containsKey(host + " " + key) ? host + " " + key : " " + key;
        if (seeds.containsKey(seedKey)) {
            Object v = seeds.get(seedKey);
            if (!(v instanceof Map) || !((Map<?, ?>) v).containsKey("__envelope")) return ok(v);
            Map<String, Object> body = new LinkedHashMap<>((Map<String, Object>) v);
            body.remove("__envelope");
            Object times = body.remove("__times");
            if (times instanceof Number) {
                long left = ((Number) times).longValue() - 1;
                if (left <= 0) seeds.remove(seedKey);
                else ((Map<String, Object>) v).put("__times", left);
            }
            return Json.write(body);
        }
        int slash = key.lastIndexOf('/');
        String verb = key.substring(slash + 1);
        List<Map<String, Object>> col = collection(key.substring(0, Math.max(slash, 0)));
        List<String> words = new ArrayList<>();
        for (String w : verb.split("(?<=[a-z0-9])(?=[A-Z])|[_\\-]")) words.add(w.toLowerCase());
        Map<String, Object> f = new LinkedHashMap<>();
        params.forEach((k, v) -> {
            String t = text(v);
            if (!PAGING.contains(k) && !(v instanceof Map) && !(v instanceof List) && !t.isEmpty() && !t.equals("null"))
                f.put(k, v);
        });
        String kind = kind(words);
        switch (kind) {
            case "delete": {
                Set<String> ids = new LinkedHashSet<>();
                Object many = params.get("ids");
                if (many instanceof List) ((List<Object>) many).forEach(o -> ids.add(text(o)));
                else if (many != null) ids.addAll(List.of(text(many).split("\\s*,\\s*")));
                if (f.containsKey("id")) ids.add(text(f.get("id")));
                if (!ids.isEmpty()) col.removeIf(r -> ids.contains(text(r.get("id"))));
                else if (!f.isEmpty()) col.removeIf(r -> matches(r, f, true));
                return ok(null);
            }
            case "add":
            case "update": {
                Map<String, Object> target = null;
                if (f.containsKey("id")) {
                    for (Map<String, Object> r : col) if (text(r.get("id")).equals(text(f.get("id")))) target = r;
                } else if (kind.equals("update")) {
                    Map<String, Object> idKeys = new LinkedHashMap<>(f);
                    idKeys.keySet().removeIf(k -> !k.toLowerCase().endsWith("id"));
                    target = col.stream().filter(r -> matches(r, idKeys, false)).findFirst().orElse(null);
                }
                if (target == null) {
                    target = new LinkedHashMap<>();
                    target.put("id", f.containsKey("id") ? f.get("id") : nextId(col));
                    col.add(target);
                }
                Object id = target.get("id");
                target.putAll(params);
                target.put("id", id);
                return ok(target);
            }
            case "query": {
                // "queryMusicIsMark": only records holding every given field, answered as one record or null
                boolean check = any(words, CHECK);
                List<Map<String, Object>> hits = col.stream().filter(r -> matches(r, f, check)).collect(Collectors.toList());
                Object page = first(params, "page", "pageNum", "pageNo", "current");
                if (page == null) {
                    boolean single = check || f.containsKey("id") || any(words, SINGLE) && !any(words, MANY);
                    return ok(!single ? hits : hits.isEmpty() ? null : hits.get(0));
                }
                long total = hits.size(), current = Math.max(1, number(page, 1));
                long size = Math.max(1, number(first(params, "pageSize", "size"), 10));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("records", hits.subList((int) Math.min(total, (current - 1) * size),
                        (int) Math.min(total, (current - 1) * size + size)));
                data.put("total", total);
                data.put("pages", (total + size - 1) / size);
                data.put("current", current);
                data.put("size", size);
                return ok(data);
            }
            case "count":
                return ok(col.stream().filter(r -> matches(r, f, false)).count());
            case "is":
                return ok(col.stream().anyMatch(r -> matches(r, f, true)));
            default:
                return ok(null);
        }
    }

    private static String kind(List<String> words) {
        for (String w : words) {
            for (String[] family : VERBS) {
                for (int i = 1; i < family.length; i++) {
                    if (stem(w, family[i])) return family[0];
                    if (family[0].equals("add") && (w.equals("un") || w.startsWith("un") && stem(w.substring(2), family[i])))
                        return "delete";
                }
            }
        }
        return "";
    }

    /** Short stems must be the whole word ("do" is not "doctor"); longer ones may start it ("binding"). */
    private static boolean stem(String word, String stem) {
        return word.equals(stem) || stem.length() >= 4 && word.startsWith(stem);
    }

    private static boolean any(List<String> words, String[] stems) {
        for (String w : words) for (String s : stems) if (stem(w, s)) return true;
        return false;
    }

    /** Fields the record lacks count as a match unless strict. */
    private static boolean matches(Map<String, Object> r, Map<String, Object> f, boolean strict) {
        for (Map.Entry<String, Object> e : f.entrySet()) {
            if (r.containsKey(e.getKey()) ? !text(r.get(e.getKey())).equals(text(e.getValue())) : strict) return false;
        }
        return true;
    }

    private List<Map<String, Object>> collection(String parent) {
        return collections.computeIfAbsent(parent, k -> new ArrayList<>());
    }

    private static long nextId(List<Map<String, Object>> col) {
        long max = 0;
        for (Map<String, Object> r : col) max = Math.max(max, number(r.get("id"), 0));
        return max + 1;
    }

    private static Object first(Map<String, Object> m, String... keys) {
        for (String k : keys) if (m.get(k) != null) return m.get(k);
        return null;
    }

    private static long number(Object v, long fallback) {
        try {
            return (long) Double.parseDouble(text(v));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The app sends every value as a string, so values compare by their text ("1" equals 1 and 1.0). */
    static String text(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite())
            return String.valueOf(((Double) v).longValue());
        return v == null ? "" : String.valueOf(v);
    }
}
