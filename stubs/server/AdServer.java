// Stand-in for the SDK's server: a small JDK HttpServer on 127.0.0.1:8084 (API) and :8088 (uploads) answering from a data file.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import json.JsonUtil;
import util.AesCipher;

public class AdServer {

    // the data file's two maps; a test may change them while the server runs
    public final Map<String, Object> apps;
    public final Map<String, Object> positions;

    // decrypted upload bodies and raw reward data strings, in arrival order
    public final List<Map<String, Object>> uploads = Collections.synchronizedList(new ArrayList<>());
    public final List<String> rewards = Collections.synchronizedList(new ArrayList<>());

    private final List<HttpServer> servers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private AdServer(Map<String, Object> data) {
        this.apps = new ConcurrentHashMap<>((Map<String, Object>) data.get("apps"));
        this.positions = new ConcurrentHashMap<>((Map<String, Object>) data.get("positions"));
    }

    @SuppressWarnings("unchecked")
    public static AdServer start(String dataFile) {
        try {
            String text = Files.readString(Path.of(dataFile), StandardCharsets.UTF_8);
            AdServer server = new AdServer(JsonUtil.fromJson(text, Map.class));
            for (int port : new int[]{8084, 8088}) {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                http.createContext("/", server::handle);
                http.start();
                server.servers.add(http);
            }
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        for (HttpServer http : servers) {
            http.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/sets/v2/irc":
            case "/sets/v15/init": {
                Map<String, Object> app = (Map<String, Object>) apps.get(query.get("appId"));
                if (app == null) {
                    answer(exchange, 0, "appId不存在", null);
                } else {
                    Object part = app.get(path.equals("/sets/v2/irc") ? "irc" : "init");
                    answer(exchange, 1, "成功", AesCipher.encrypt(JsonUtil.toJson(part)));
                }
                break;
            }
            case "/sets/v15/position": {
                Map<String, Object> entry = (Map<String, Object>) positions.get(query.get("positionId"));
                if (entry == null) {
                    answer(exchange, 0, "广告位不存在", null);
                } else if (entry.containsKey("code")) {
                    answer(exchange, entry.get("code"), entry.get("msg"), null);
                } else {
                    answer(exchange, 1, "成功", AesCipher.encrypt(JsonUtil.toJson(entry)));
                }
                break;
            }
            case "/dataActions/upload/v3": {
                String json = AesCipher.decrypt(bodyData(exchange));
                uploads.add((Map<String, Object>) JsonUtil.fromJson(json, Map.class));
                answer(exchange, 1, "成功", null);
                break;
            }
            case "/cb/v8/spRed": {
                rewards.add(bodyData(exchange));
                answer(exchange, 1, "成功", null);
                break;
            }
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
        }
    }

    private static String bodyData(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return (String) JsonUtil.fromJson(body, Map.class).get("data");
    }

    private static void answer(HttpExchange exchange, Object code, Object msg, String data) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        if (data != null) {
            map.put("data", data);
        }
        byte[] bytes = JsonUtil.toJson(map).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) {
            return map;
        }
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }
}
