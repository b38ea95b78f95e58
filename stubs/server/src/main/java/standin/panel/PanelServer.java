// Stand-in for the maker's licensed cloud panel: always refuses the licence.
package standin.panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A small HTTP server on loopback answering the panel paths the plug-in calls. It holds no licence
 * list and makes no key: every licensed path answers HTTP 403 {@code {"ok":false,"code":"license_invalid",...}},
 * which the callers read as a refusal (no {@code "ok":true}; {@code error} is shown to players).
 * The unsigned {@code /plugin_version.php} answers the build id this stand-in was started with.
 * Usage: {@code java -cp <standin-server jar> standin.panel.PanelServer <port|0> <build-id>}.
 */
public final class PanelServer {

    static final Set<String> LICENSED = Set.of("/sync.php", "/heartbeat.php", "/power_ack.php", "/report.php",
            "/vac_challenge.php", "/vac_server_pack.php", "/vac_session.php", "/player_auth.php",
            "/guardianui_official.php", "/claim_portal_sync.php");
    static final String REFUSAL = "{\"ok\":false,\"code\":\"license_invalid\",\"error\":\"授权无效：云面板拒绝了该授权码\"}";

    private final int requestedPort;
    private final String buildId;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public PanelServer(int port, String buildId) {
        this.requestedPort = port;
        this.buildId = buildId;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: PanelServer <port|0> <build-id>");
            System.exit(2);
        }
        PanelServer p = new PanelServer(Integer.parseInt(args[0]), args[1]);
        p.start();
        System.out.println("Panel stand-in on http://127.0.0.1:" + p.port() + " (build " + args[1] + ", licence always refused)");
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** "METHOD /path" of every request received, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex; InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + path);
            if (path.equals("/plugin_version.php")) {
                reply(ex, 200, "{\"ok\":true,\"build_id\":\"" + buildId.replace("\\", "\\\\").replace("\"", "") + "\"}");
            } else if (LICENSED.contains(path)) {
                reply(ex, 403, REFUSAL);
            } else {
                reply(ex, 404, "{\"ok\":false,\"code\":\"not_found\"}");
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
