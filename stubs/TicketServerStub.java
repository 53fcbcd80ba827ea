// Stand-in for the ticket receiver that TicketLogic.sendTicket posts to (the fixed hosts
// api.development.tickets.example, poc.tickets.example and receiver.tickets.example), for local
// runs and tests only. It is not the real service.
//
//   POST /csv/ticket   JSON {"apiKey": "...", "version": 3, "data": {...}}
//        -> the "data" object is saved as <dataDir>/tickets/<id>.json and the answer is 201 with
//           the new id as a quoted JSON string, e.g. "17". Ids count up from the highest stored one.
//        -> 400 when the body is not such an envelope.
//
// TicketLogic uses https://<host>/csv/ticket, i.e. the default HTTPS port 443, and its host names
// are fixed. To reach this stub, run it on port 443 (needs root or CAP_NET_BIND_SERVICE) and start
// the SDK's JVM with -Djdk.net.hosts.file=stubs/hosts, which maps those names (and localhost) to
// 127.0.0.1. The certificate in stubs/stub-keystore.p12 covers those names; clients trust it
// through stubs/stub-truststore.p12 (password changeit). Listens on 127.0.0.1 only.
//
// Start (from the project folder): java stubs/TicketServerStub.java <port> <dataDir>

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TicketServerStub {
    static final String KEYSTORE = "stubs/stub-keystore.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File ticketDir;
    private int lastId;

    private TicketServerStub(HttpsServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.ticketDir = new File(dataDir, "tickets");
        String[] names = ticketDir.list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("[0-9]{1,9}\\.json")) {
                    lastId = Math.max(lastId, Integer.parseInt(name.substring(0, name.length() - 5)));
                }
            }
        }
    }

    /**
     * Starts the server on 127.0.0.1:port (0 = any free port), storing tickets under dataDir/tickets.
     */
    public static TicketServerStub start(int port, File dataDir) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        TicketServerStub stub = new TicketServerStub(server, executor, dataDir);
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
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!ex.getRequestURI().getPath().equals("/csv/ticket")) {
                status = 404;
                reply = "\"not found\"";
            } else if (!ex.getRequestMethod().equals("POST")) {
                status = 405;
                reply = "\"method not allowed\"";
            } else {
                String text = new String(body, StandardCharsets.UTF_8);
                String data = ticketData(text);
                if (data == null) {
                    status = 400;
                    reply = "\"expected {apiKey, version: 3, data: {...}}\"";
                } else {
                    status = 201;
                    reply = "\"" + store(data) + "\"";
                }
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
            reply = "\"" + e.getClass().getSimpleName() + "\"";
        }
        System.out.println("TicketServerStub: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status + " " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized int store(String data) throws IOException {
        int id = lastId + 1;
        Files.createDirectories(ticketDir.toPath());
        Files.write(new File(ticketDir, id + ".json").toPath(), data.getBytes(StandardCharsets.UTF_8));
        lastId = id;
        return id;
    }

    /**
     * Returns the text of the "data" object when the body is a JSON object with a non-empty string
     * "apiKey", "version" 3 and an object "data"; otherwise null.
     */
    static String ticketData(String text) {
        Json p = new Json(text);
        Map<String, int[]> spans = new HashMap<>();
        Object top;
        try {
            p.skipWs();
            if (p.peek() != '{') {
                return null;
            }
            top = p.object(spans);
            p.skipWs();
            if (p.pos != text.length()) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        Map<?, ?> map = (Map<?, ?>) top;
        Object apiKey = map.get("apiKey");
        Object version = map.get("version");
        Object data = map.get("data");
        if (!(apiKey instanceof String) || ((String) apiKey).isEmpty()
                || !(version instanceof Double) || (Double) version != 3.0
                || !(data instanceof Map)) {
            return null;
        }
        int[] span = spans.get("data");
        return text.substring(span[0], span[1]);
    }

    /**
     * A small JSON reader: objects become maps, arrays lists, numbers doubles. Errors throw
     * IllegalArgumentException.
     */
    static class Json {
        final String s;
        int pos;

        Json(String s) {
            this.s = s;
        }

        char peek() {
            if (pos >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return s.charAt(pos);
        }

        void skipWs() {
            while (pos < s.length() && " \t\r\n".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
        }

        void expect(char c) {
            skipWs();
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
            pos++;
        }

        Object value() {
            skipWs();
            char c = peek();
            if (c == '{') {
                return object(null);
            } else if (c == '[') {
                java.util.List<Object> list = new java.util.ArrayList<>();
                pos++;
                skipWs();
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skipWs();
                    if (peek() == ',') {
                        pos++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.parseDouble(s.substring(start, pos));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }

        /**
         * When spans is given, the start and end offsets of each member value are recorded in it.
         */
        Map<String, Object> object(Map<String, int[]> spans) {
            Map<String, Object> map = new HashMap<>();
            expect('{');
            skipWs();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipWs();
                String key = string();
                expect(':');
                skipWs();
                int start = pos;
                map.put(key, value());
                if (spans != null) {
                    spans.put(key, new int[]{start, pos});
                }
                skipWs();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        String string() {
            if (peek() != '"') {
                throw new IllegalArgumentException("expected string at " + pos);
            }
            pos++;
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = peek();
                pos++;
                if (c == '"') {
                    return b.toString();
                } else if (c == '\\') {
                    char e = peek();
                    pos++;
                    switch (e) {
                        case 'u':
                            if (pos + 4 > s.length()) {
                                throw new IllegalArgumentException("bad escape");
                            }
                            try {
                                b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            } catch (NumberFormatException ex) {
                                throw new IllegalArgumentException("bad escape");
                            }
                            pos += 4;
                            break;
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case '"': case '\\': case '/': b.append(e); break;
                        default: throw new IllegalArgumentException("bad escape");
                    }
                } else {
                    b.append(c);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/TicketServerStub.java <port> <dataDir>");
            System.exit(2);
        }
        TicketServerStub stub = start(Integer.parseInt(args[0]), new File(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("TicketServerStub: listening on https://127.0.0.1:" + stub.port() + ", data in " + args[1]);
    }
}
