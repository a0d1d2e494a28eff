/*
 * Seeds its in-memory state from a JSON file, taking a firmware string and accounts with their
 * children, and sets nextId one past the highest seeded childId so that created children never
 * reuse an id. Every request on the loopback server goes to the synchronized handle, which routes
 * on the method and path joined by a space, reads form fields only from URL-encoded bodies, and
 * closes the exchange in a finally block. The json helper always answers HTTP 200 and carries the
 * outcome in the body's code field, so "401" or "404" there is not an HTTP status. Only the
 * portrait fallback sends a real 404, for unknown paths and for avatars not stored. newestCode and
 * state let a test read back what the server holds.
 */
package com.solderio.egg.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's server: a small HTTP server on 127.0.0.1 that answers every call the app
 * makes, keeping accounts, children, avatars and readings in memory, loaded from a seed file.
 */
public class EggServer {
    private static final String[] FIELDS = {"childId", "childName", "isDefault", "year", "month", "day",
            "height", "weight", "bloodType", "sex"};
    private static final Pattern NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Gson gson = new Gson();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    /** Children by childId; each map holds the child fields plus the owner under "username". */
    private final Map<String, Map<String, String>> children = new LinkedHashMap<>();
    private final Map<String, byte[]> avatars = new LinkedHashMap<>();
    private final Map<String, String> avatarTypes = new LinkedHashMap<>();
    private final Map<String, List<String>> readings = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private String newestCode;
    private final String firmware;
    private int nextId = 1;
    private HttpServer server;

    public EggServer(Path seed) throws IOException {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        firmware = root.get("firmware").getAsString();
        for (JsonElement a : root.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            String username = account.get("username").getAsString();
            passwords.put(username, account.get("password").getAsString());
            for (JsonElement c : account.getAsJsonArray("children")) {
                Map<String, String> child = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : c.getAsJsonObject().entrySet()) {
                    child.put(e.getKey(), e.getValue().getAsString());
                }
                child.put("username", username);
                children.put(child.get("childId"), child);
                nextId = Math.max(nextId, Integer.parseInt(child.get("childId")) + 1);
            }
        }
    }

    /** Starts listening on 127.0.0.1; port 0 takes any free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> f = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? parseForm(new String(body, StandardCharsets.UTF_8)) : Collections.emptyMap();
        String user = f.get("username");
        switch (ex.getRequestMethod() + " " + path) {
            case "POST /baby/users/login":
                if (user != null && passwords.containsKey(user) && passwords.get(user).equals(f.get("password"))) {
                    json(ex, "200", "登录成功");
                } else {
                    json(ex, "401", "用户名或密码错误");
                }
                return;
            case "POST /baby/users/sendCodeForUpdatePassword":
                String number = f.get("number");
                codes.put(number, f.get("code"));
                newestCode = f.get("code");
                System.out.println("[server] SMS to " + number + ": 验证码 " + f.get("code"));
                if (passwords.containsKey(number)) {
                    json(ex, "200", "验证码已发送");
                } else {
                    json(ex, "404", "该手机号未注册");
                }
                return;
            case "POST /baby/users/updatePassword":
                if (user != null && passwords.containsKey(user)) {
                    passwords.put(user, f.get("password"));
                    json(ex, "200", "密码已修改");
                } else {
                    json(ex, "404", "该手机号未注册");
                }
                return;
            case "GET /baby/children":
                List<Map<String, String>> list = new ArrayList<>();
                for (Map<String, String> child : children.values()) {
                    if (child.get("username").equals(q.get("username"))) {
                        Map<String, String> out = new LinkedHashMap<>();
                        for (String field : FIELDS) {
                            out.put(field, child.get(field));
                        }
                        list.add(out);
                    }
                }
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("code", "200");
                reply.put("children", list);
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
                return;
            case "POST /baby/children/create":
                if (user == null || !passwords.containsKey(user)) {
                    json(ex, "404", "用户不存在");
                    return;
                }
                Map<String, String> child = new LinkedHashMap<>();
                for (String field : FIELDS) {
                    child.put(field, f.get(field));
                }
                String id = String.valueOf(nextId++);
                child.put("childId", id);
                child.put("username", user);
                if ("1".equals(child.get("isDefault"))) {
                    for (Map<String, String> other : children.values()) {
                        if (other.get("username").equals(user)) {
                            other.put("isDefault", "0");
                        }
                    }
                }
                children.put(id, child);
                json(ex, "200", id);
                return;
            case "POST /baby/children/update":
                Map<String, String> old = children.get(f.get("childId"));
                if (old == null) {
                    json(ex, "404", "孩子不存在");
                    return;
                }
                for (String field : FIELDS) {
                    if (f.containsKey(field)) {
                        old.put(field, f.get(field));
                    }
                }
                json(ex, "200", "修改成功");
                return;
            case "POST /baby/children/avatar":
                uploadAvatar(ex, type, body);
                return;
            case "GET /baby/firmware":
                String hardware = q.get("hardware");
                if (hardware == null || hardware.isEmpty()) {
                    json(ex, "400", "缺少硬件版本");
                } else {
                    json(ex, "200", firmware);
                }
                return;
            case "POST /baby/cdata/create":
                readings.computeIfAbsent(f.get("childId"), k -> new ArrayList<>())
                        .add(LocalDateTime.now().withNano(0) + " " + f.get("temperature"));
                json(ex, "200", "上传成功");
                return;
            default:
                String prefix = "/baby/resources/portrait/";
                byte[] image = path.startsWith(prefix) ? avatars.get(path.substring(prefix.length())) : null;
                if (ex.getRequestMethod().equals("GET") && image != null) {
                    send(ex, 200, avatarTypes.get(path.substring(prefix.length())), image);
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
        }
    }

    /** Reads the multipart parts childId and file; ISO-8859-1 keeps the file bytes one char each. */
    private void uploadAvatar(HttpExchange ex, String type, byte[] body) throws IOException {
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            json(ex, "400", "格式错误");
            return;
        }
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        String childId = null;
        String fileName = null;
        byte[] file = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || end < 0) {
                continue;
            }
            String headers = new String(part.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (name.group(1).equals("childId")) {
                childId = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            } else if (name.group(1).equals("file")) {
                Matcher fn = FILENAME.matcher(headers);
                fileName = fn.find() ? fn.group(1) : "";
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (childId == null || file == null) {
            json(ex, "400", "缺少孩子或文件");
            return;
        }
        String imageType = URLConnection.guessContentTypeFromName(fileName);
        avatars.put(childId, file);
        avatarTypes.put(childId, imageType != null && imageType.startsWith("image/") ? imageType : "image/jpeg");
        send(ex, 200, "application/json; charset=utf-8", "{\"code\":\"200\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private void json(HttpExchange ex, String code, String message) throws IOException {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }

    /** The code in the newest text message sent, as the phone that got it shows it. */
    public synchronized String newestCode() {
        return newestCode;
    }

    /** A readable dump of everything the server holds. */
    public synchronized String state() {
        StringBuilder sb = new StringBuilder("firmware: ").append(firmware).append("\naccounts:\n");
        passwords.forEach((user, password) -> sb.append("  ").append(user).append(" password=").append(password).append('\n'));
        sb.append("children:\n");
        children.forEach((id, child) -> sb.append("  ").append(child)
                .append(" avatar=").append(avatars.containsKey(id) ? avatars.get(id).length + " bytes" : "none").append('\n'));
        sb.append("readings:\n");
        readings.forEach((id, list) -> sb.append("  ").append(id).append(": ").append(list).append('\n'));
        sb.append("codes sent:\n");
        codes.forEach((number, code) -> sb.append("  ").append(number).append(": ").append(code).append('\n'));
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        EggServer server = new EggServer(Paths.get("stubs/server/seed.json"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[server] listening on " + server.url());
    }
}
