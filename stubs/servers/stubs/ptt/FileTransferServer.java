package stubs.ptt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the PTT server's file transfer service (the app's TransferManagerImpl, port setting ft_port_b): HTTPS
 * with a throw-away certificate. PUT /put/NAME stores the body (checked against its Content-SHA1 header when one is
 * given) and answers the path under which it is kept; GET /get/PATH sends the file back with its File-Name and
 * Content-Type. Chat photos and files go this way; the offer itself is a TAMessage through the PTT server.
 */
public class FileTransferServer {
    private final HttpsServer http;
    private final File dir;
    private final AtomicInteger ids = new AtomicInteger();

    public FileTransferServer(String address, int port) throws Exception {
        dir = Files.createTempDirectory("filetransfer").toFile();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(PttServer.tlsContext()));
        http.createContext("/put/", this::put);
        http.createContext("/get/", this::get);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public FileTransferServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private void put(HttpExchange x) throws IOException {
        String name = URLDecoder.decode(x.getRequestURI().getRawPath().substring("/put/".length()), "UTF-8");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = x.getRequestBody().read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        byte[] body = buf.toByteArray();
        String sha = x.getRequestHeaders().getFirst("Content-SHA1");
        if (!"PUT".equals(x.getRequestMethod()) || name.isEmpty() || name.contains("/")
                || (sha != null && !sha.isEmpty() && !sha.equalsIgnoreCase(sha1(body)))) {
            answer(x, 400, "text/plain", "bad upload".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String path = ids.incrementAndGet() + "/" + name;
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        String type = x.getRequestHeaders().getFirst("Content-Type");
        Files.write(new File(f.getParentFile(), ".type").toPath(),
                (type == null ? "application/octet-stream" : type).getBytes(StandardCharsets.UTF_8));
        answer(x, 200, "text/plain", path.getBytes(StandardCharsets.UTF_8), null);
    }

    private void get(HttpExchange x) throws IOException {
        String path = URLDecoder.decode(x.getRequestURI().getRawPath().substring("/get/".length()), "UTF-8");
        File f = new File(dir, path);
        if (path.contains("..") || !f.isFile()) {
            answer(x, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String type = new String(Files.readAllBytes(new File(f.getParentFile(), ".type").toPath()), StandardCharsets.UTF_8);
        answer(x, 200, type, Files.readAllBytes(f.toPath()), f.getName());
    }

    private static void answer(HttpExchange x, int code, String type, byte[] body, String fileName) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        if (fileName != null) {
            x.getResponseHeaders().set("File-Name", fileName);
        }
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha1(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte d : MessageDigest.getInstance("SHA-1").digest(b)) {
                s.append(String.format("%02x", d));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: FileTransferServer address port");
            System.exit(2);
        }
        FileTransferServer server = new FileTransferServer(args[0], Integer.parseInt(args[1])).start();
        System.out.println("file transfer on " + args[0] + ":" + server.getPort());
        Thread.currentThread().join();
    }
}
