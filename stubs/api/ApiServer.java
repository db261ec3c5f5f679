/*
 * Serves on loopback from api-data.json. POSTs to the path read from hidden-strings.properties are
 * parsed as form fields and answered by their command. Any other path returns a file under api/ or
 * a fixed text, and every request is logged for received(). A JSONException while answering a
 * command gives an empty object.
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the app's API server, which cannot be had: it serves on loopback, at the URL that
 * hidden-strings.properties gives for the API hosts, the POSTed commands the app sends
 * (initialize, submit_referral, err_ip, ads_condition) from api-data.json beside it, and answers
 * the GETs the app makes (country check, HTTP ping, connection check, and the images beside it).
 */
public class ApiServer implements AutoCloseable {
    /** The data file's content; a test may change it before the app asks. */
    public final JSONObject data;
    /** Each request received: its form fields, or "path" for a GET. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public ApiServer() throws IOException, JSONException {
        data = new JSONObject(read("api/api-data.json"));
        Properties hosts = new Properties();
        hosts.load(ApiServer.class.getClassLoader().getResourceAsStream("hidden-strings.properties"));
        URI url = URI.create(hosts.values().iterator().next().toString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), this::api);
        server.createContext("/", this::get);
        server.start();
    }

    private static String read(String resource) throws IOException {
        try (InputStream in = ApiServer.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void get(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> request = new HashMap<>();
        request.put("path", path);
        requests.add(request);
        try (InputStream file = ApiServer.class.getClassLoader().getResourceAsStream("api" + path)) {
            answer(exchange, file != null ? file.readAllBytes()
                    : (path.equals("/country") ? data.optString("country") : "ok").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        requests.add(form);
        try {
            String command = form.getOrDefault("command", "");
            JSONObject reply;
            if (command.equals("initialize")) {
                reply = new JSONObject(data.getJSONObject("initialize").toString());
                JSONObject texts = data.getJSONObject("languages").optJSONObject(form.getOrDefault("lang", "en"));
                reply.put("lang_content", texts == null ? new JSONObject() : texts);
            } else if (command.equals("submit_referral")) {
                JSONArray codes = data.getJSONArray("referral_codes");
                boolean known = false;
                for (int i = 0; i < codes.length(); i++) {
                    known |= codes.getString(i).equals(form.get("referral"));
                }
                reply = new JSONObject().put("result", known ? "success" : "error")
                        .put("body", known ? "Referral code accepted" : "Referral code not found");
            } else {
                reply = new JSONObject().put("result", "success");
            }
            answer(exchange, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            answer(exchange, "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void answer(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The requests received with the given command. */
    public List<Map<String, String>> received(String command) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (requests) {
            for (Map<String, String> request : requests) {
                if (command.equals(request.get("command")) || command.equals(request.get("path"))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
