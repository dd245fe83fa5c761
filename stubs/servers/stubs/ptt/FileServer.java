package stubs.ptt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the PTT server's file endpoints (not available), on the port of the app's setting
 * ft_port_b, over HTTPS with a throw-away certificate: "PUT /put/NAME" stores the body (refused
 * when a Content-SHA1 header is given and does not match it) and answers the path to fetch it by;
 * "GET /get/PATH" answers the stored file with its Content-Type, Content-Length and File-Name.
 * Files are kept in memory. Started by PttServer with the argument files=PORT.
 */
public class FileServer {

    static class StoredFile {
        final String name;
        final String mime;
        final byte[] data;

        StoredFile(String name, String mime, byte[] data) {
            this.name = name;
            this.mime = mime;
            this.data = data;
        }
    }

    final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger(1);
    private final HttpsServer server;

    public FileServer(String address, int port, SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/put/", this::put);
        server.createContext("/get/", this::get);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public FileServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void put(HttpExchange ex) throws IOException {
        if (!"PUT".equals(ex.getRequestMethod())) {
            answer(ex, 405, null, null);
            return;
        }
        String raw = ex.getRequestURI().getRawPath().substring("/put/".length());
        String name = URLDecoder.decode(raw, "UTF-8");
        byte[] data = readAll(ex.getRequestBody());
        String sha = ex.getRequestHeaders().getFirst("Content-SHA1");
        if (sha != null && !sha.isEmpty() && !sha.equalsIgnoreCase(sha1(data))) {
            answer(ex, 400, null, "SHA-1 mismatch".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String mime = ex.getRequestHeaders().getFirst("Content-Type");
        String path = "file-" + next.getAndIncrement();
        files.put(path, new StoredFile(name, mime != null ? mime : "application/octet-stream", data));
        answer(ex, 200, null, path.getBytes(StandardCharsets.UTF_8));
    }

    private void get(HttpExchange ex) throws IOException {
        StoredFile f = files.get(ex.getRequestURI().getPath().substring("/get/".length()));
        if (f == null) {
            answer(ex, 404, null, null);
            return;
        }
        ex.getResponseHeaders().set("File-Name", f.name);
        answer(ex, 200, f.mime, f.data);
    }

    private static void answer(HttpExchange ex, int code, String mime, byte[] body) throws IOException {
        if (mime != null) {
            ex.getResponseHeaders().set("Content-Type", mime);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
