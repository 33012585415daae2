/*
 * Serves the SDK's form posts over HTTP. handle decodes the URL-encoded body into a map, and
 * answer chooses the reply by the request path. Any exception becomes a fail JSON message, still
 * sent with status 200. Users are keyed by pid plus userID, or androidID when userID is absent,
 * and the first user gets account A1000. The points and account maps persist across requests, and
 * handle is synchronized.
 */
package com.elbelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the offerwall's ad server, which is not rebuilt: an HTTP server on 127.0.0.1 (an
 * ephemeral port) holding a few ads and each user's points and account in memory. It answers the
 * SDK's form posts (see InnovalueApi) with JSON: list (the ads and the user's account), total,
 * buy (spends the price; refuses past the balance), execute, join and mission (each credits the
 * points of its ad).
 */
public class OfferwallServer {
    // id, title, points, the action that earns them
    static final String[][] ADS = {
            {"1", "Castle Builder: run the game", "100", "execute"},
            {"2", "Star Club: sign up", "300", "join"},
            {"3", "Dragon Rider: reach level 5", "500", "mission"}};
    private final HttpServer http;
    private final Map<String, Integer> points = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    public final String url;

    public OfferwallServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String reply;
        try {
            reply = answer(ex.getRequestURI().getPath().substring(1), form).toString();
        } catch (Exception e) {
            reply = "{\"result\":\"fail\",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> form) throws Exception {
        for (String id : new String[] {"pid", "androidID", "adID", "mac"}) {
            if (form.get(id) == null) throw new Exception("missing " + id);
        }
        String user = form.get("pid") + "/" + form.getOrDefault("userID", form.get("androidID"));
        String account = accounts.computeIfAbsent(user, u -> "A" + (1000 + accounts.size()));
        int balance = points.getOrDefault(user, 0);
        JSONObject ok = new JSONObject().put("result", "ok");
        switch (path) {
            case "list":
                JSONArray ads = new JSONArray();
                for (String[] ad : ADS) {
                    ads.put(new JSONObject().put("id", ad[0]).put("title", ad[1]).put("point", ad[2]).put("url", url + "/ad/" + ad[0]));
                }
                return ok.put("account", account).put("ads", ads);
            case "total":
                return ok.put("tid", account).put("point", String.valueOf(balance));
            case "buy":
                int price = Integer.parseInt(form.get("price"));
                if (price > balance) throw new Exception("Not enough points: " + balance + " < " + price);
                points.put(user, balance - price);
                return ok.put("point", String.valueOf(balance - price)).put("ptc", String.valueOf(price));
            default:
                for (String[] ad : ADS) {
                    if (ad[3].equals(path)) {
                        points.put(user, balance + Integer.parseInt(ad[2]));
                        return ok.put("point", String.valueOf(balance + Integer.parseInt(ad[2])));
                    }
                }
                throw new Exception("unknown request " + path);
        }
    }

    /** Runs the main looper, where the SDK's replies arrive, until done holds (at most 10 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
