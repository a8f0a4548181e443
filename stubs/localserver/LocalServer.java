/*
 * Stand-in for the servers the App talks to, which can't be had here, on http://localhost:18089/:
 * - /files/<name>: the video host, serving the files of stubs/server/files with their Content-Length (404 for
 *   anything else);
 * - /vhx/...: the VHX API calls the App makes (customer lookup by e-mail, login e-mail, collections, products,
 *   their items, a video's files, a customer's products), over the sample catalogue stubs/server/vhx_catalogue.json;
 * - /vidapp/...: the vidapp server (the rentals of an e-mail, the record of a VHX login).
 * It knows no customer, owned product or rental until a test's own call (addCustomer, addOwnedProduct, addRental)
 * adds one.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class LocalServer {

    public static final String BASE = "http://localhost:18089/";
    private static final File ROOT = new File("stubs/server");
    private static HttpServer server;

    private static final Map<String, String> customers = new HashMap<String, String>();        // e-mail -> id
    private static final Map<String, List<String>> ownedProducts = new HashMap<String, List<String>>(); // id -> products
    private static final Map<String, List<String>> rentals = new HashMap<String, List<String>>();       // e-mail -> SKUs
    public static final List<String> loginEmailsSent = new ArrayList<String>();
    public static final List<String> vhxLoginsSaved = new ArrayList<String>();

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
            server.createContext("/", LocalServer::handle);
            server.start();
        }
    }

    public static synchronized void reset() {
        customers.clear();
        ownedProducts.clear();
        rentals.clear();
        loginEmailsSent.clear();
        vhxLoginsSaved.clear();
    }

    public static synchronized String addCustomer(String email) {
        customers.put(email, String.valueOf(1000 + customers.size()));
        return customers.get(email);
    }

    public static synchronized void addOwnedProduct(String customerId, String productId) {
        ownedProducts.computeIfAbsent(customerId, k -> new ArrayList<String>()).add(productId);
    }

    public static synchronized void addRental(String email, String sku) {
        rentals.computeIfAbsent(email, k -> new ArrayList<String>()).add(sku);
    }

    /**
     * The HTTP method is never checked here, so a GET and a POST to the same path get the same
     * answer.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        if (exchange.getRequestURI().getRawQuery() != null) {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        try {
            if (path.startsWith("/files/")) {
                File file = new File(ROOT, "files/" + new File(path).getName());
                if (!file.isFile()) {
                    send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            } else if (path.startsWith("/vhx/")) {
                sendJSON(exchange, vhx(path.substring("/vhx/".length()).split("/"), query, body));
            } else if (path.equals("/vidapp/rentals")) {
                sendJSON(exchange, new JSONObject().put("rentals", new JSONArray(rentalsOf(query.get("email")))));
            } else if (path.equals("/vidapp/vhx_logins")) {
                synchronized (LocalServer.class) {
                    vhxLoginsSaved.add(new JSONObject(body).getString("email"));
                }
                sendJSON(exchange, new JSONObject().put("saved", true));
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static synchronized List<String> rentalsOf(String email) {
        return rentals.containsKey(email) ? rentals.get(email) : new ArrayList<String>();
    }

    private static synchronized JSONObject vhx(String[] path, Map<String, String> query, String body) throws Exception {
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File(ROOT, "vhx_catalogue.json").toPath()),
                StandardCharsets.UTF_8).replace("{base}", BASE));
        JSONArray list = new JSONArray();
        String name = path[0];
        if (path[0].equals("login.json")) {
            loginEmailsSent.add(new JSONObject(body).getString("email"));
            return new JSONObject().put("sent", true);
        } else if (path[0].equals("customers") && path.length == 1) {
            if (customers.containsKey(query.get("email"))) {
                list.put(new JSONObject().put("id", customers.get(query.get("email"))).put("email", query.get("email")));
            }
        } else if (path[0].equals("customers")) {
            name = "products";
            for (String productId : ownedProducts.containsKey(path[1]) ? ownedProducts.get(path[1]) : new ArrayList<String>()) {
                list.put(new JSONObject().put("id", productId));
            }
        } else if (path[0].equals("videos")) {
            name = "files";
            // Any video id gets this one fixed SD file, vhx-<id>.mp4; if that file is missing, the
            // 404 only comes when the App fetches it.
            list.put(new JSONObject().put("quality", "sd").put("_links", new JSONObject().put("source",
                    new JSONObject().put("href", BASE + "files/vhx-" + path[1] + ".mp4"))));
        } else if (path.length == 1) {
            list = catalogue.getJSONArray(name);
        } else {
            name = "items";
            JSONArray views = catalogue.getJSONArray(path[0]);
            for (int i = 0; i < views.length(); i++) {
                if (views.getJSONObject(i).getString("id").equals(path[1])) {
                    list = views.getJSONObject(i).getJSONArray("items");
                }
            }
        }
        return new JSONObject().put("_embedded", new JSONObject().put(name, list));
    }

    private static void sendJSON(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }
}
