/*
 * Performs GET, form POST, multipart POST and downloads over HttpURLConnection. Each public call
 * goes through open(), which sets the method, the timeouts and the stored cookies. It then writes
 * any body and ends in responseStream(), where getResponseCode() sends the request, the answer's
 * cookies are stored and error statuses throw. readStr() then decodes the body with the charset
 * from Content-Type. The one piece of shared state is the static cookie manager, so a session
 * cookie set by one call is sent by every later call to the same host and path.
 */
package com.dranenix.acmn.utils.optional.java;

import org.apache.http.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP over HttpURLConnection: GET, form POST, multipart POST and file download. The cookies the
 * servers set (the login session) are kept for the life of the process and sent back on later
 * requests. Any answer with a status of 400 or more throws HttpException, except a 404 to a GET,
 * which throws FileNotFoundException; parameters are given as name, value pairs and a null value leaves its
 * pair out.
 */
public class HttpUtil {
    /**
     * Timeouts in milliseconds: 15 s to connect, 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final String CRLF = "\r\n";
    /**
     * A null store gives the default in-memory store, and ACCEPT_ALL keeps every cookie; being
     * static, it is shared by all threads and calls.
     */
    private static final CookieManager sCookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    private HttpUtil() {
    }

    public static String getStr(String url, String... nameValue) throws HttpException, IOException {
        String query = encodeForm(nameValue);
        if (query.length() > 0)
            url = url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection conn = open(url, "GET");
        return readStr(conn);
    }

    public static String postStr(String url, String... nameValue) throws HttpException, IOException {
        HttpURLConnection conn = open(url, "POST");
        byte[] body = encodeForm(nameValue).getBytes("UTF-8");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The body is encoded before sending, so its exact length is known and set as
        // Content-Length instead of chunking.
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        // Nothing is sent back or checked until readStr asks for the response code.
        return readStr(conn);
    }

    /** Multipart POST of the files under their form names. */
    public static String postFile(String url, Map<String, File> files) throws HttpException, IOException {
        // No text fields, only the file parts.
        return postMultipart(url, files, new String[0]);
    }

    /** Multipart POST of one file under fileName, with the text fields in nameValue. */
    public static String postFile(String url, String fileName, File file, String... nameValue)
            throws HttpException, IOException {
        return postMultipart(url, Collections.singletonMap(fileName, file), nameValue);
    }

    /**
     * Downloads url into the file at localPath (its folders are made) and returns that file. A
     * failed download leaves no file behind.
     */
    public static File getFile(String localPath, String url) throws HttpException, IOException {
        HttpURLConnection conn = open(url, "GET");
        // Status is checked before any file is created, so a 404 or error answer creates nothing
        // on disk.
        InputStream in = responseStream(conn, url);
        File file = new File(localPath);
        // getAbsoluteFile gives even a bare name like "x.apk" a parent folder to create.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        // The download goes to "<path>.part" first, e.g. "apk/x.apk.part", so the target is
        // replaced only after a complete copy.
        File tmp = new File(file.getPath() + ".part");
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A broken transfer removes the partial file before the error goes up.
            tmp.delete();
            throw e;
        } finally {
            in.close();
        }
        // The old file is removed first because File.renameTo may refuse to overwrite an existing
        // target on some platforms.
        if (file.exists())
            file.delete();
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot write " + file);
        }
        return file;
    }

    private static String postMultipart(String url, Map<String, File> files, String[] nameValue)
            throws HttpException, IOException {
        // A random UUID with its dashes removed, after "----", makes a boundary that is very
        // unlikely to occur inside a field or file.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = open(url, "POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // File sizes are not added up in advance, so the body is sent in chunks; 0 selects the
        // default chunk size.
        conn.setChunkedStreamingMode(0);
        OutputStream out = conn.getOutputStream();
        try {
            // Fields are read in pairs; a trailing name with no value, as in {"a","1","b"}, is
            // ignored, and a null value skips its pair.
            for (int i = 0; i + 1 < nameValue.length; i += 2) {
                if (nameValue[i + 1] == null)
                    continue;
                out.write(("--" + boundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + nameValue[i] + "\"" + CRLF
                        + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF).getBytes("UTF-8"));
                out.write(nameValue[i + 1].getBytes("UTF-8"));
                out.write(CRLF.getBytes("UTF-8"));
            }
            for (Map.Entry<String, File> e : files.entrySet()) {
                File f = e.getValue();
                if (f == null)
                    continue;
                // The MIME type is guessed from the file's extension; an unknown one is sent as
                // application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(f.getName());
                out.write(("--" + boundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                        + f.getName() + "\"" + CRLF
                        + "Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF + CRLF)
                        .getBytes("UTF-8"));
                InputStream in = new FileInputStream(f);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.write(CRLF.getBytes("UTF-8"));
            }
            // The closing boundary ends in "--", which marks the end of the multipart body.
            out.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return readStr(conn);
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        // Only the cookies stored for this scheme, host, port and path come back, as request
        // headers such as "Cookie".
        Map<String, List<String>> cookies = sCookies.get(toUri(url), Collections.<String, List<String>>emptyMap());
        for (Map.Entry<String, List<String>> e : cookies.entrySet()) {
            // Each header's values are joined with "; " into one request property.
            if (!e.getValue().isEmpty())
                conn.setRequestProperty(e.getKey(), join(e.getValue()));
        }
        return conn;
    }

    /** The body stream of a successful answer; stores the cookies it sets. */
    private static InputStream responseStream(HttpURLConnection conn, String url) throws HttpException, IOException {
        // This call sends the request if it has not gone yet and waits for the status line.
        int code = conn.getResponseCode();
        // Cookies are stored before the status check, so cookies set by a failing answer are kept
        // as well.
        sCookies.put(toUri(url), conn.getHeaderFields());
        // Only a GET turns 404 into FileNotFoundException; a 404 to a POST falls through to
        // HttpException.
        if (code == HttpURLConnection.HTTP_NOT_FOUND && "GET".equals(conn.getRequestMethod())) {
            conn.disconnect();
            throw new FileNotFoundException(url);
        }
        // getResponseCode gives -1 when the answer is not valid HTTP, which is treated as an error
        // too.
        if (code >= 400 || code < 0) {
            conn.disconnect();
            throw new HttpException("HTTP " + code + " for " + url);
        }
        return conn.getInputStream();
    }

    private static String readStr(HttpURLConnection conn) throws HttpException, IOException {
        String url = conn.getURL().toString();
        InputStream in = responseStream(conn, url);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            copy(in, bytes);
        } finally {
            in.close();
        }
        // With no charset in the header the text is read as UTF-8.
        return new String(bytes.toByteArray(), charset(conn.getContentType()));
    }

    /**
     * The parameter name is matched without regard to case and quotes are stripped, e.g.
     * "text/html; Charset=\"utf-8\"" gives "utf-8".
     */
    private static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset="))
                    return part.substring(8).replace("\"", "");
            }
        }
        return "UTF-8";
    }

    private static String encodeForm(String[] nameValue) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < nameValue.length; i += 2) {
            if (nameValue[i + 1] == null)
                continue;
            if (sb.length() > 0)
                sb.append('&');
            // URLEncoder encodes spaces as "+", e.g. {"q","a b"} gives "q=a+b".
            sb.append(URLEncoder.encode(nameValue[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(nameValue[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    private static URI toUri(String url) throws IOException {
        URL u = new URL(url);
        try {
            // The URI keeps only scheme, host, port and path, dropping the query, so cookie
            // lookups match by path; a URL with no port passes -1, which means no port.
            return new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), null, null);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(v);
        }
        return sb.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB blocks until the stream reports no more data.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }
}
