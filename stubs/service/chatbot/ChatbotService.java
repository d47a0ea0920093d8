// Stand-in for the chatbot service (AIService.svc), which can't be had: a plain HTTP server on this
// machine that answers IsOnline and builds each Ask reply from the question and the email it received.
// start() also points this JVM's HTTP requests at it (http.proxyHost / http.proxyPort), so the app's
// own URL stays as written.
package chatbot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ChatbotService {

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/AIService.svc/IsOnline", exchange -> reply(exchange, "Online"));
        server.createContext("/AIService.svc/Ask", exchange -> {
            try {
                JSONObject ask = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, "You asked me \"" + ask.getString("question") + "\", " + ask.getString("email") + ".");
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = JSONObject.quote(text).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
