/*
 * Stand-in for the activation service, which cannot be had here. Run: java stubs/ActivationServer.java PORT
 * (0 takes a free port; the first line printed gives the base URL). It listens on loopback only.
 *   POST /wp-json/svvpn-tv/v1/start  -> {"code","secret"}: a fresh random code and secret
 *   POST /wp-json/svvpn-tv/v1/poll   {"code","secret"} -> {"status":"pending"}, or once approved
 *                                    {"status":"approved","config_b64"}; an unknown pair gets 403
 *   POST /vpn-tv-activate/           form field code=ABCD EFGH: the phone's approve step (no sign-in)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivationServer {
    private static final String BASE = "/wp-json/svvpn-tv/v1/";
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> secrets = new ConcurrentHashMap<>();
    private static final Map<String, String> configs = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHost = new AtomicInteger(2);

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(BASE + "start", exchange -> {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 8; i++) code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
            String secret = HexFormat.of().formatHex(randomBytes());
            secrets.put(code.toString(), secret);
            answer(exchange, 200, "{\"code\":\"" + code + "\",\"secret\":\"" + secret + "\"}");
        });
        server.createContext(BASE + "poll", exchange -> {
            String body = read(exchange);
            String code = field(body, "code");
            String secret = code == null ? null : secrets.get(code);
            if (secret == null || !secret.equals(field(body, "secret"))) {
                answer(exchange, 403, "{\"status\":\"unknown\"}");
            } else if (configs.containsKey(code)) {
                answer(exchange, 200, "{\"status\":\"approved\",\"config_b64\":\"" + configs.get(code) + "\"}");
            } else {
                answer(exchange, 200, "{\"status\":\"pending\"}");
            }
        });
        server.createContext("/vpn-tv-activate/", exchange -> {
            String form = URLDecoder.decode(read(exchange), StandardCharsets.UTF_8);
            String code = form.replaceFirst("^code=", "").replaceAll("\\s", "").toUpperCase();
            if (!secrets.containsKey(code)) {
                answer(exchange, 404, "Unknown code\n");
                return;
            }
            configs.computeIfAbsent(code, c -> config(exchange.getLocalAddress().getHostString()));
            answer(exchange, 200, "Approved\n");
        });
        server.start();
        System.out.println("Activation service on http://127.0.0.1:" + server.getAddress().getPort() + BASE);
    }

    /** A WireGuard config for one device: fresh keys and the next tunnel address. */
    private static String config(String endpointHost) {
        String text = "[Interface]\nPrivateKey = " + Base64.getEncoder().encodeToString(randomBytes())
                + "\nAddress = 10.66.0." + nextHost.getAndIncrement() + "/32\nDNS = 10.66.0.1\n\n[Peer]\nPublicKey = "
                + Base64.getEncoder().encodeToString(randomBytes())
                + "\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = " + endpointHost + ":51820\n";
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
