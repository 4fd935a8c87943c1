// Plain stand-in for the app's backend: a tiny JSON reader and writer (org.json exists only on Android).
// Objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double, null is Java null.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        try {
            Object v = p.value();
            p.ws();
            if (p.i == text.length()) return v;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            // falls through to the error below
        }
        throw new IllegalArgumentException("bad JSON near character " + p.i);
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char next() {
        ws();
        return s.charAt(i++);
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            if (next() == '}') return m;
            i--;
            do {
                if (next() != '"') throw new IndexOutOfBoundsException();
                String k = string();
                if (next() != ':') throw new IndexOutOfBoundsException();
                m.put(k, value());
            } while (more('}'));
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            if (next() == ']') return l;
            i--;
            do l.add(value()); while (more(']'));
            return l;
        }
        if (c == '"') return string();
        i--;
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w.equals("true"));
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
    }

    private boolean more(char end) {
        char c = next();
        if (c == ',' || c == end) return c == ',';
        throw new IndexOutOfBoundsException();
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c == '\\') {
                c = s.charAt(i++);
                int k = "bfnrt".indexOf(c);
                if (k >= 0) c = "\b\f\n\r\t".charAt(k);
                else if (c == 'u') c = (char) Integer.parseInt(s.substring(i, i += 4), 16);
            }
            b.append(c);
        }
        return b.toString();
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (Object o : (List<?>) v) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                write(b, o);
            }
            b.append(']');
        } else if (v instanceof String) {
            quote(b, (String) v);
        } else if (v instanceof Double && !Double.isFinite((Double) v)) {
            b.append("null");
        } else {
            b.append(v);
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
