// Stand-in for the app's API server, which can't be had here: an HTTP server on localhost whose
// POST /login signs in the accounts of a file (a line each: user id, phone, email, SIP password).
// Run: java -cp target/classes apiserver.ApiServer PORT stubs/accounts.txt
package apiserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        Map<String, String[]> accounts = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] account = line.trim().split("\\s+");
            accounts.put(account[0], account);
        }
        Map<String, String> boundDevices = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/login", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) form.put(pair[0], URLDecoder.decode(pair[1], UTF_8));
            }
            String userId = form.get("user_id");
            String deviceId = form.get("device_id");
            String[] account = accounts.get(userId);
            String answer;
            if (userId == null || deviceId == null) {
                answer = null;
            } else if (account == null || !account[1].equals(form.get("phone"))) {
                answer = "{\"success\":false,\"code\":\"L1001\"}";
            } else if (!boundDevices.computeIfAbsent(userId, id -> deviceId).equals(deviceId)) {
                answer = "{\"success\":false,\"code\":\"L1002\"}";
            } else {
                answer = String.format("{\"success\":true,\"token\":\"%s\",\"accessToken\":\"%s\",\"refreshToken\":\"%s\","
                        + "\"password\":\"%s\",\"email\":\"%s\"}", UUID.randomUUID(), UUID.randomUUID(),
                        UUID.randomUUID(), account[3], account[2]);
            }
            byte[] body = (answer == null ? "{}" : answer).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
