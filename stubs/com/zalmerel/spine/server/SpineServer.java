package com.zalmerel.spine.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Spine server: a small HTTP server on loopback that keeps accounts, device
 * bindings, consent and orders in memory. Its products are given by whoever starts it, each as
 * "identifier currency price". Every answer is JSON {"c": code, "m": message, "d": data}.
 */
public class SpineServer {
    public final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
    private final JSONArray products = new JSONArray();
    private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> bindings = new HashMap<String, String>();
    private final Set<String> consented = new HashSet<String>();
    private final HttpServer http;

    public SpineServer(int port, String... products) throws IOException, JSONException {
        for (String product : products) {
            String[] fields = product.trim().split("\\s+");
            this.products.put(new JSONObject().put("identifier", fields[0]).put("currency", fields[1]).put("price", fields[2]));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
        String path = exchange.getRequestURI().getPath();
        String device = params.get("device");
        if ("1".equals(params.get("privilege"))) {
            consented.add(device);
        }
        JSONObject result;
        try {
            if (path.equals("/i/products/")) {
                result = result(200, "OK", new JSONObject().put("products", products));
            } else if (path.equals("/i/orders/new/")) {
                orders.add(params);
                result = result(200, "Order placed", new JSONObject().put("order", new JSONObject(params)));
            } else if (!consented.contains(device)) {
                result = result(400, "Please accept the terms first", null);
            } else if (path.equals("/i/users/bind/")) {
                result = bind(params);
            } else if (path.equals("/i/users/destroy/")) {
                bindings.remove(device);
                result = result(200, "This device is unbound", null);
            } else if (path.equals("/i/facebook/new/")) {
                result = facebook(device);
            } else {
                result = result(404, "Not found", null);
            }
        } catch (JSONException e) {
            result = new JSONObject();
        }
        if (path.equals("/i/facebook/new/")) {
            // As Facebook's sign-in would, send the browser on to the result address.
            exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/i/facebook/result/?json=" + URLEncoder.encode(result.toString(), "UTF-8"));
            exchange.sendResponseHeaders(302, -1);
        } else {
            byte[] bytes = result.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    /** Signs up when confirm is sent, else signs in, and binds the device to the account. */
    private JSONObject bind(Map<String, String> params) throws JSONException {
        String email = params.get("email");
        JSONObject account = accounts.get(email);
        boolean signup = params.containsKey("confirm");
        if (signup && account != null) {
            return result(409, "This email is already registered", null);
        }
        if (!signup && account == null) {
            return result(402, "This email is not registered yet", null);
        }
        if (!signup && !passwords.get(email).equals(params.get("password"))) {
            return result(403, "Wrong password", null);
        }
        String bound = bindings.get(params.get("device"));
        if (bound != null && (account == null || !bound.equals(account.getString("uid")))) {
            return result(4030, "This device is bound to another account. Unbind it?", null);
        }
        if (signup) {
            account = newAccount().put("email", email);
            accounts.put(email, account);
            passwords.put(email, params.get("password"));
        }
        bindings.put(params.get("device"), account.getString("uid"));
        return result(200, signup ? "Signed up" : "Signed in", new JSONObject().put("account", account));
    }

    /** Plays Facebook's sign-in: the device's Facebook account, made on its first sign-in. */
    private JSONObject facebook(String device) throws JSONException {
        JSONObject account = accounts.get("facebook:" + device);
        if (account == null) {
            account = newAccount().put("fid", "fb" + (accounts.size() + 1));
            accounts.put("facebook:" + device, account);
        }
        bindings.put(device, account.getString("uid"));
        return result(200, "Signed in with Facebook", new JSONObject().put("account", account));
    }

    private JSONObject newAccount() throws JSONException {
        return new JSONObject().put("uid", String.valueOf(100001 + accounts.size()))
                .put("ts", String.valueOf(System.currentTimeMillis() / 1000));
    }

    private static JSONObject result(int c, String m, JSONObject d) throws JSONException {
        return new JSONObject().put("c", c).put("m", m).put("d", d == null ? new JSONObject() : d);
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }
}
