/*
 * Stand-in for the two servers that the app talks to and that can't be had here: the relay
 * (NodeForegroundService.RELAY_URL) and the network API that MainActivity reads. One small HTTP
 * server on a loopback port answers for both, written from the app's calls:
 *   POST /api/nodes/register   keeps a node under its publicId with its public_key
 *   POST /api/nodes/heartbeat  checks the Ed25519 signature against the registered key and counts
 *                              the heartbeats that pass; each counted one adds a block to the chain
 *   GET  /status               the chain's height, tip and state_root
 *   GET  /api/nodes            one peer per registered node
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class RelayStandIn {
    private static class Node {
        String publicKeyHex;
        long validHeartbeats;
        long firstHeartbeatMs;
        long lastHeartbeatMs;
        long reportedHeight;
    }

    private final HttpServer server;
    private final Map<String, Node> nodes = new TreeMap<>();
    private long height = 0;
    private String tip = sha256("genesis");

    private RelayStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the given loopback port, 0 for any free one. */
    public static RelayStandIn start(int port) throws IOException {
        return new RelayStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            synchronized (this) {
                if (method.equals("GET") && path.equals("/status")) {
                    answer.put("height", height).put("tip", tip).put("state_root", stateRoot());
                    code = 200;
                } else if (method.equals("GET") && path.equals("/api/nodes")) {
                    answer.put("peers", peers());
                    code = 200;
                } else if (method.equals("POST") && path.equals("/api/nodes/register")) {
                    code = register(readBody(exchange));
                } else if (method.equals("POST") && path.equals("/api/nodes/heartbeat")) {
                    code = heartbeat(readBody(exchange));
                } else {
                    code = 404;
                }
            }
        } catch (Exception e) {
            code = 400;
            try {
                answer.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {}
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private int register(JSONObject body) {
        String id = body.optString("publicId", "");
        String key = body.optString("public_key", "");
        if (id.isEmpty() || key.length() != 64) return 400;
        Node node = nodes.computeIfAbsent(id, k -> new Node());
        node.publicKeyHex = key;
        return 200;
    }

    private int heartbeat(JSONObject hb) {
        Node node = nodes.get(hb.optString("node_id", ""));
        if (node == null) return 404;
        // The text that runHeartbeatCycle signs, rebuilt from the payload's own fields.
        String message = String.format(Locale.US,
                "SYNTHOS_HEARTBEAT_V1\nnode_id=%s\nheight=%d\ntip=%s\nstate_root=%s\ntimestamp=%s\nnonce=%s",
                hb.optString("node_id"), hb.optLong("height"), hb.optString("tip"), hb.optString("state_root"),
                hb.optString("timestamp"), hb.optString("nonce"));
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(Hex.decode(node.publicKeyHex), 0));
        verifier.update(msg, 0, msg.length);
        if (!verifier.verifySignature(Hex.decode(hb.optString("signature", "")))) return 401;

        long now = System.currentTimeMillis();
        if (node.validHeartbeats == 0) node.firstHeartbeatMs = now;
        node.lastHeartbeatMs = now;
        node.validHeartbeats++;
        node.reportedHeight = hb.optLong("height");
        height++;
        tip = sha256(tip + "\n" + hb.optString("signature"));
        return 200;
    }

    private String stateRoot() {
        StringBuilder state = new StringBuilder();
        for (Map.Entry<String, Node> e : nodes.entrySet()) {
            state.append(e.getKey()).append('=').append(e.getValue().validHeartbeats).append('\n');
        }
        return sha256(state.toString());
    }

    private JSONArray peers() throws Exception {
        JSONArray peers = new JSONArray();
        for (Map.Entry<String, Node> e : nodes.entrySet()) {
            Node n = e.getValue();
            peers.put(new JSONObject()
                    .put("name", e.getKey())
                    .put("valid_heartbeats", n.validHeartbeats)
                    .put("verified_uptime_ms", n.lastHeartbeatMs - n.firstHeartbeatMs)
                    .put("height", n.reportedHeight));
        }
        return peers;
    }

    private static String sha256(String text) {
        try {
            return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
