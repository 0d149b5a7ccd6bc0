package tiny.player.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's push-registration server, which can't be reached here. It listens on
 * 127.0.0.1 and answers POST /gcm/register: a form with all required fields registers its token
 * and gets {"status":"ok"}; a missing field gets {"status":"error","data":{"id":N,"message":...}}.
 */
public class RegistrationServer {
    public static final String[] REQUIRED = {"token", "os", "package_name"};

    private final HttpServer mServer;
    private final Map<String, Map<String, String>> mRegistrations = new ConcurrentHashMap<>();

    public RegistrationServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/gcm/register", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, register(readForm(exchange.getRequestBody())));
            }
        });
        mServer.start();
    }

    /** The address the app's register-URL setting points at. */
    public String getRegisterUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/gcm/register";
    }

    /** The registered devices by token, each with the form that registered it. */
    public Map<String, Map<String, String>> getRegistrations() {
        return mRegistrations;
    }

    public void stop() {
        mServer.stop(0);
    }

    private String register(Map<String, String> form) {
        for (int i = 0; i < REQUIRED.length; i++) {
            String value = form.get(REQUIRED[i]);
            if (value == null || value.isEmpty()) {
                return "{\"status\":\"error\",\"data\":{\"id\":" + (i + 2)
                        + ",\"message\":\"Missing field: " + REQUIRED[i] + "\"}}";
            }
        }
        mRegistrations.put(form.get("token"), form);
        return "{\"status\":\"ok\",\"data\":{\"devices\":" + mRegistrations.size() + "}}";
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
