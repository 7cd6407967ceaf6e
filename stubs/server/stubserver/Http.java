// Stand-in backend helper: request parsing (query, form, multipart, cookies) and replies on the JDK's HTTP server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Http {
    private Http() {
    }

    /** One uploaded file of a multipart request. */
    public static final class Part {
        public final String fileName;
        public final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    /** A parsed request: parameters from the query and the body (form or multipart), files and cookies. */
    public static final class Req {
        public final HttpExchange ex;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, Part> files = new HashMap<String, Part>();
        public final Map<String, String> cookies = new HashMap<String, String>();

        public Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.path = ex.getRequestURI().getPath();
            parseForm(ex.getRequestURI().getRawQuery());
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0)
                        cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                int b = type.indexOf("boundary=");
                String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
                parseMultipart(body, boundary);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String get(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        private void parseForm(String raw) {
            if (raw == null || raw.isEmpty())
                return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                    break;
                start += 2; // CRLF after the boundary
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0)
                    break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int next = indexOf(body, delim, headEnd + 4);
                if (next < 0)
                    break;
                int dataEnd = next - 2; // CRLF before the next boundary
                byte[] data = new byte[Math.max(0, dataEnd - headEnd - 4)];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                String name = headerAttr(head, "name");
                String fileName = headerAttr(head, "filename");
                if (name != null) {
                    if (fileName != null)
                        files.put(name, new Part(fileName, data));
                    else
                        params.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }
    }

    private static String headerAttr(String head, String attr) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition"))
                continue;
            for (String seg : line.split(";")) {
                seg = seg.trim();
                if (seg.startsWith(attr + "=")) {
                    return seg.substring(attr.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    public static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    public static void sendText(HttpExchange ex, int status, String contentType, String text) throws IOException {
        send(ex, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }
}
