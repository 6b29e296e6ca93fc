package jp.syronor.billing.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's billing server, which is not rebuilt: a small HTTP server on
 * 127.0.0.1 with a free port, speaking SyronorBillingBaseActivity's protocol.
 * GET: the server's time (Date header) and {"items": [bought non-consumable items]}.
 * POST ITEM_ID=a,b: {"items": [paid non-consumable items], "point": points of the paid consumables}.
 * Every item is unpaid unless a test's own call to markPaid marks it.
 */
public class BillingServer {
    private final HttpServer server;
    /** paid item id -> points it gives (0 for a non-consumable) */
    private final Map<String, Integer> paid = new ConcurrentHashMap<>();
    /** each request taken, as "METHOD form-values" */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public BillingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/billing";
    }

    public void markPaid(String item, int point) {
        paid.put(item, point);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        boolean post = method.equals("POST");
        String form = post
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + URLDecoder.decode(form, StandardCharsets.UTF_8));
        JSONArray items = new JSONArray();
        int point = 0;
        for (String item : post ? formValue(form, "ITEM_ID").split(",") : paid.keySet().toArray(new String[0])) {
            Integer p = paid.get(item);
            if (p != null && p == 0) {
                items.put(item);
            } else if (p != null && post) {
                point += p;
            }
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("items", items).put("point", point);
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String formValue(String form, String name) {
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
