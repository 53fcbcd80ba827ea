// Stand-in for the SDK's API server (the HTTPS host named by InternalSettings.apiURL), for local
// runs and tests only. It is not the real service.
//
// What it does, following the calls in ReportsSender, PelnevelServiceHelper and PelnevelService:
//   POST {apiURL}/{apiKey}/{installationNumber}/{batchId}/batch   application/zip
//        -> the zip is checked and saved as <dataDir>/<apiKey>/<installationNumber>/batches/<batchId>.zip, 201
//   POST {apiURL}/{apiKey}/{installationNumber}/exception.json     gzip JSON
//        -> saved decompressed under <dataDir>/<apiKey>/<installationNumber>/exceptions/, 201
//   GET  {apiURL}/installation_number?key=&id=, GET {apiURL}/time?key=&id=, POST {apiURL}/register
//        -> the licence/registration role: a stand-in grants no licence, so these always answer 403.
// Any path prefix in apiURL is accepted (the pieces are read from the end of the path).
//
// HTTPS with the self-signed localhost certificate in stubs/stub-keystore.p12 (password changeit),
// read relative to the working directory; clients trust it through stubs/stub-truststore.p12
// (-Djavax.net.ssl.trustStore=stubs/stub-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit).
// Listens on 127.0.0.1 only.
//
// Start (from the project folder): java stubs/ApiServerStub.java <port> <dataDir>

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServerStub {
    static final String KEYSTORE = "stubs/stub-keystore.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final AtomicLong counter = new AtomicLong();

    private ApiServerStub(HttpsServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    /**
     * Starts the server on 127.0.0.1:port (0 = any free port), storing what it receives under dataDir.
     */
    public static ApiServerStub start(int port, File dataDir) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        ApiServerStub stub = new ApiServerStub(server, executor, dataDir);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String reply;
        try {
            String method = ex.getRequestMethod();
            String[] seg = segments(ex.getRequestURI().getRawPath());
            int n = seg.length;
            String last = n > 0 ? seg[n - 1] : "";
            byte[] body = ex.getRequestBody().readAllBytes();

            if (last.equals("installation_number") || last.equals("time") || last.equals("register")) {
                status = 403;
                reply = "{\"error\":\"licence refused by the stand-in server\"}";
            } else if (!method.equals("POST")) {
                status = 405;
                reply = "{\"error\":\"method not allowed\"}";
            } else if (last.equals("batch") && n >= 4 && safe(seg[n - 4], seg[n - 3], seg[n - 2])) {
                if (!isZip(body)) {
                    status = 400;
                    reply = "{\"error\":\"not a zip archive\"}";
                } else {
                    File dir = new File(dataDir, seg[n - 4] + "/" + seg[n - 3] + "/batches");
                    write(new File(dir, seg[n - 2] + ".zip"), body);
                    status = 201;
                    reply = "{\"status\":\"stored\"}";
                }
            } else if (last.equals("exception.json") && n >= 3 && safe(seg[n - 3], seg[n - 2])) {
                File dir = new File(dataDir, seg[n - 3] + "/" + seg[n - 2] + "/exceptions");
                status = storeGzip(body, new File(dir, uniqueName("exception", ".json")));
                reply = status == 201 ? "{\"status\":\"stored\"}" : "{\"error\":\"bad gzip body\"}";
            } else {
                status = 404;
                reply = "{\"error\":\"not found\"}";
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
            reply = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        System.out.println("ApiServerStub: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * Decompresses a gzip body (the SDK always sends these with Content-Encoding: gzip); 400 if it is not gzip.
     */
    private int storeGzip(byte[] body, File target) throws IOException {
        byte[] plain;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            plain = in.readAllBytes();
        } catch (IOException e) {
            return 400;
        }
        write(target, plain);
        return 201;
    }

    /**
     * True when the body is a readable zip archive with at least one entry.
     */
    private static boolean isZip(byte[] body) {
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body))) {
            while (in.getNextEntry() != null) {
                in.readAllBytes();
                entries++;
            }
        } catch (IOException e) {
            return false;
        }
        return entries > 0;
    }

    private String uniqueName(String prefix, String suffix) {
        return prefix + "-" + System.currentTimeMillis() + "-" + counter.incrementAndGet() + suffix;
    }

    private static void write(File file, byte[] data) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), data);
    }

    private static String[] segments(String rawPath) {
        String p = rawPath.startsWith("/") ? rawPath.substring(1) : rawPath;
        if (p.isEmpty()) {
            return new String[0];
        }
        String[] seg = p.split("/", -1);
        for (int i = 0; i < seg.length; i++) {
            seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
        }
        return seg;
    }

    /**
     * Path pieces become folder and file names, so only plain names are accepted.
     */
    private static boolean safe(String... pieces) {
        for (String s : pieces) {
            if (s.isEmpty() || s.equals(".") || s.equals("..") || !s.matches("[A-Za-z0-9._-]+")) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/ApiServerStub.java <port> <dataDir>");
            System.exit(2);
        }
        ApiServerStub stub = start(Integer.parseInt(args[0]), new File(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("ApiServerStub: listening on https://127.0.0.1:" + stub.port() + ", data in " + args[1]);
    }
}
