/*
 * Tests SyncHandler, a Jetty handler that passes each HTTP request to a Clojure function as a map,
 * writes the returned map back as the response, and appends one line per request to a log file.
 * Each test builds its Clojure function with eval and starts a loopback server through serve. It
 * then sends requests with the shared client and checks the responses, the echoed request maps and
 * the log lines. stopServer tears the server down after each test. The last test starts the server
 * through main on a background thread instead.
 */
package dalvono.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncHandlerTest {
    /**
     * HTTP/1.1 is forced so that the handler reports "HTTP/1.1" as :protocol, which the first test
     * asserts.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @TempDir
    Path dir;

    private Server server;

    @AfterEach
    void stopServer() throws Exception {
        // The field stays null in mainServesTheNamedHandler, whose server is started by main and
        // never stored here.
        if (server != null)
            server.stop();
    }

    private static Object eval(String code) {
        // Reads the source text into a form and evaluates it, so tests can define Clojure
        // functions inline and cast the result to IFn.
        return Clojure.var("clojure.core", "eval").invoke(Clojure.read(code));
    }

    /** Starts a Server on a loopback port with the handler as SyncHandler's request handler; returns its base URI. */
    private String serve(SyncHandler handler) throws Exception {
        // Storing the server in the field lets stopServer stop it after the test.
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // No port is set, so the connector binds a free port that getLocalPort reports once the
        // server has started.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(handler);
        server.start();
        return "http://127.0.0.1:" + connector.getLocalPort();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Clojure request maps are keyed by keywords, so "uri" is looked up as :uri.
     */
    private static Object field(Map request, String key) {
        return request.get(Keyword.intern(key));
    }

    @Test
    void servesRequestMapsAndLogsEachRequest() throws Exception {
        Path log = dir.resolve("requests.log");
        // slurp turns the body stream into a string so the printed map can be read back with
        // Clojure.read. The vector under X-Multi should come back as two separate response
        // headers.
        IFn echo = (IFn) eval("(fn [req] {:status 201 :headers {\"X-Multi\" [\"a\" \"b\"] \"Content-Type\" \"text/plain\"}"
                + " :body (pr-str (assoc req :body (slurp (:body req))))})");
        String base = serve(new SyncHandler(echo, log.toString()));

        HttpResponse<String> get = send(HttpRequest.newBuilder(URI.create(base + "/echo/path?a=1&b=2"))
                .header("X-Tag", "one").header("X-Tag", "two"));
        assertEquals(201, get.statusCode());
        assertEquals(List.of("a", "b"), get.headers().allValues("X-Multi"));
        Map request = (Map) Clojure.read(get.body());
        assertEquals(Keyword.intern("get"), field(request, "request-method"));
        assertEquals(Keyword.intern("http"), field(request, "scheme"));
        assertEquals("/echo/path", field(request, "uri"));
        assertEquals("a=1&b=2", field(request, "query-string"));
        assertEquals("HTTP/1.1", field(request, "protocol"));
        assertEquals("127.0.0.1", field(request, "server-name"));
        assertEquals("127.0.0.1", field(request, "remote-addr"));
        // Clojure reads integers as Long, so the port is compared as a long.
        assertEquals((long) URI.create(base).getPort(), field(request, "server-port"));
        // Header names arrive lowercased, and the two X-Tag values are joined with a comma.
        assertEquals("one,two", ((Map) field(request, "headers")).get("x-tag"));
        // A GET without a body still gives a stream, and it slurps to an empty string.
        assertEquals("", field(request, "body"));

        HttpResponse<String> post = send(HttpRequest.newBuilder(URI.create(base + "/form"))
                .POST(HttpRequest.BodyPublishers.ofString("name=value")));
        request = (Map) Clojure.read(post.body());
        assertEquals(Keyword.intern("post"), field(request, "request-method"));
        // With no query part, :query-string is nil and reads back as null.
        assertEquals(null, field(request, "query-string"));
        assertEquals("name=value", field(request, "body"));

        // Each log line holds the method, the path with its query and the status, in request
        // order.
        assertEquals(List.of("GET /echo/path?a=1&b=2 201", "POST /form 201"), Files.readAllLines(log));
    }

    @Test
    void writesEachKindOfBody() throws Exception {
        Path file = Files.writeString(dir.resolve("body.txt"), "from a file");
        AtomicBoolean streamClosed = new AtomicBoolean();
        // The outer fn takes the AtomicBoolean and returns the handler. The /stream body is a
        // proxy whose close override sets the flag, so the test can see whether the handler closed
        // it.
        IFn bodies = (IFn) ((IFn) eval("(fn [^java.util.concurrent.atomic.AtomicBoolean closed]"
                + " (fn [req] {:status 200 :body (case (:uri req)"
                + " \"/seq\" (list \"a\" \"b\" 3)"
                + " \"/file\" (java.io.File. (:query-string req))"
                + " \"/stream\" (proxy [java.io.ByteArrayInputStream] [(.getBytes \"from a stream\")] (close [] (.set closed true)))"
                + " \"/nil\" nil)}))")).invoke(streamClosed);
        String base = serve(new SyncHandler(bodies, dir.resolve("requests.log").toString()));

        assertEquals("ab3", send(HttpRequest.newBuilder(URI.create(base + "/seq"))).body());
        // The file's path travels as the query string, which the /file branch turns into a
        // java.io.File.
        assertEquals("from a file", send(HttpRequest.newBuilder(URI.create(base + "/file?" + file))).body());
        assertEquals("from a stream", send(HttpRequest.newBuilder(URI.create(base + "/stream"))).body());
        // The stream must already be closed once the response has been fully received.
        assertTrue(streamClosed.get());
        HttpResponse<String> none = send(HttpRequest.newBuilder(URI.create(base + "/nil")));
        // A nil body still yields the returned status, with an empty body.
        assertEquals(200, none.statusCode());
        assertEquals("", none.body());
    }

    @Test
    void namespaceFunctionsOverrideJettyMethods() throws Exception {
        SyncHandler handler = new SyncHandler((IFn) eval("(fn [req] {:status 200})"), dir.resolve("requests.log").toString());
        // Binding a root on these vars makes the generated class's methods call them. After
        // unbinding, the inherited Jetty method runs again.
        Var toString = RT.var("dalvono.handler.sync-handler", "-toString");
        Var dump = RT.var("dalvono.handler.sync-handler", "-dump");
        Var dumpVoid = RT.var("dalvono.handler.sync-handler", "-dump-void");
        try {
            toString.bindRoot(eval("(fn [this] \"bound toString\")"));
            assertEquals("bound toString", handler.toString());
            dump.bindRoot(eval("(fn [this] \"plain dump\")"));
            dumpVoid.bindRoot(eval("(fn [this] \"typed dump\")"));
            // When both vars are bound, dump uses -dump-void. Only after that var is unbound does
            // -dump answer.
            assertEquals("typed dump", handler.dump());
            dumpVoid.unbindRoot();
            assertEquals("plain dump", handler.dump());
        } finally {
            toString.unbindRoot();
            dump.unbindRoot();
            dumpVoid.unbindRoot();
        }

        serve(handler);
        assertTrue(handler.isStarted());
        assertEquals(server, handler.getServer());
        // Without an override, toString comes from Jetty and contains the class name and "@". The
        // string is passed as the failure message.
        assertTrue(handler.toString().contains("SyncHandler@"), handler.toString());
        assertTrue(server.dump().contains("SyncHandler@"), server.dump());
    }

    @Test
    void mainServesTheNamedHandler() throws Exception {
        // hello is interned in a new namespace so that main can resolve it from the qualified name
        // given as its first argument.
        eval("(intern (create-ns (quote dalvono.handler.main-test)) (quote hello)"
                + " (fn [req] {:status 200 :body (str \"hello \" (:query-string req))}))");
        int port;
        // The socket is opened on port 0 and closed at once, which yields a currently free port
        // for main to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path log = dir.resolve("main.log");
        // The arguments to main are the handler's qualified name, the port and the log path.
        Thread main = new Thread(() -> SyncHandler.main(new String[] {"dalvono.handler.main-test/hello", Integer.toString(port), log.toString()}));
        // A daemon thread cannot keep the JVM alive, whatever main does after it starts serving.
        main.setDaemon(true);
        main.start();

        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/greet?you")).build();
        HttpResponse<String> response = null;
        // Connection refusals are retried every 100 ms until the server is listening. At tries ==
        // 100, that is the 101st failure after about 10 s, the exception is rethrown.
        for (int tries = 0; response == null; tries++) {
            try {
                response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (java.net.ConnectException notYet) {
                if (tries == 100)
                    throw notYet;
                Thread.sleep(100);
            }
        }
        assertEquals("hello you", response.body());
        assertEquals(List.of("GET /greet?you 200"), Files.readAllLines(log));
    }
}
