package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's own servers (cop, stats, SLS log, FAD ad/report, O7 backend): one plain
 * HTTP server on loopback. A request for /a/b is answered 200 with the bytes of the data file
 * stubs/standin/data/a/b; with no such file a POST/PUT gets 200 with an empty body, anything else 404.
 * Every request is kept. The received requests live in a list held in the system properties, so
 * that every class loader of the JVM (Robolectric makes one per sandbox) sees the same server.
 */
public final class StandInServer {

    public static final int PORT = 18080;

    private static final String KEY = "standin.StandInServer.requests";
    private static final File DATA = new File("stubs/standin/data");

    public static final class Request {
        public final String method, path, query;
        public final byte[] body;

        Request(Object[] raw) {
            method = (String) raw[0];
            path = (String) raw[1];
            query = (String) raw[2];
            body = (byte[]) raw[3];
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> store() {
        return (List<Object[]>) System.getProperties().get(KEY);
    }

    public static synchronized void start() {
        synchronized (KEY) { // a string literal: one object for all class loaders
            if (store() != null) {
                return;
            }
            final List<Object[]> requests = Collections.synchronizedList(new ArrayList<Object[]>());
            HttpServer server = bind();
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] body = readAll(exchange.getRequestBody());
                    String method = exchange.getRequestMethod();
                    String path = exchange.getRequestURI().getPath();
                    requests.add(new Object[]{method, path, exchange.getRequestURI().getRawQuery(), body});
                    File file = new File(DATA, path);
                    byte[] answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                    int code = file.isFile() || "POST".equals(method) || "PUT".equals(method) ? 200 : 404;
                    exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(answer);
                    out.close();
                }
            });
            // one thread a request, so that a slow client holds up no other
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            System.getProperties().put(KEY, requests);
        }
    }

    // The port may still be held by another test run on this machine: wait for it for a while.
    private static HttpServer bind() {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                if (i >= 600) {
                    throw new IllegalStateException("port " + PORT + " stays busy", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IllegalStateException(ie);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static List<Request> requests() {
        List<Request> list = new ArrayList<>();
        List<Object[]> store = store();
        if (store != null) {
            synchronized (store) {
                for (Object[] raw : store) {
                    list.add(new Request(raw));
                }
            }
        }
        return list;
    }

    public static void clear() {
        List<Object[]> store = store();
        if (store != null) {
            store.clear();
        }
    }
}
