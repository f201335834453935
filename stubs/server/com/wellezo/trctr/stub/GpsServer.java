// Stand-in for the GPS platform (ajax.html?svc=...) and the settings API (/api, /getsettings), which can't be had here.
// It answers the code's own URLs over TLS on 127.0.0.1:443 (stubs/hosts points their host names here, gps-server.p12
// holds its self-signed certificate for them, which the tests' JVM trusts) from gps-data.json, and
// stands in for the devices too: report() adds a message as a unit would send it. Surefire starts it once per JVM.
package com.wellezo.trctr.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GpsServer extends RunListener {
    private static GpsServer server;
    private static volatile boolean down;
    /** A network's round trip: the app refreshes its units as fast as answers come. */
    private static final int LATENCY_MS = 100;

    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, Long> sessionStart = new HashMap<>();
    private final Map<String, JsonObject> settings = new HashMap<>();
    private final List<JsonObject> resources = new ArrayList<>();
    private int nextId = 5000;

    private GpsServer(JsonObject data) {
        this.data = data;
    }

    public GpsServer() {
        this(null);
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    private static synchronized void start() throws Exception {
        if (server == null) {
            server = new GpsServer(new JsonParser().parse(new FileReader("stubs/server/gps-data.json")).getAsJsonObject());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream("stubs/server/gps-server.p12"), "stand-in".toCharArray());
            KeyManagerFactory keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManager.init(keys, "stand-in".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManager.getKeyManagers(), null, null);
            final ServerSocket socket = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = socket.accept();
                        new Thread(() -> server.serve(client)).start();
                    } catch (Exception e) {
                        return;
                    }
                }
            }, "gps-server");
            accept.setDaemon(true);
            accept.start();
        }
    }

    /** A unit sends a message now, as the device would: a JSON object with x, y, s, p and maybe et. */
    public static synchronized void report(int unitId, String message) throws Exception {
        Class<?> started = ClassLoader.getSystemClassLoader().loadClass(GpsServer.class.getName());
        if (started != GpsServer.class) { // called from a test's sandbox: hand it to the server that runs
            started.getMethod("report", int.class, String.class).invoke(null, unitId, message);
            return;
        }
        JsonObject m = new JsonParser().parse(message).getAsJsonObject();
        m.addProperty("t", now());
        server.unit(unitId).getAsJsonArray("messages").add(m);
    }

    /** The platform goes down (true) or comes back (false): while down, it drops each connection unanswered. */
    public static synchronized void outage(boolean down) throws Exception {
        Class<?> started = ClassLoader.getSystemClassLoader().loadClass(GpsServer.class.getName());
        if (started != GpsServer.class) { // called from a test's sandbox: hand it to the server that runs
            started.getMethod("outage", boolean.class).invoke(null, down);
            return;
        }
        GpsServer.down = down;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            if (down)
                return;
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            int length = 0;
            // Only a Content-Length header sets the body's size here, so a body sent with
            // Transfer-Encoding: chunked is left unread and its parameters are lost, whereas an
            // HTTP/1.1 server must be able to parse chunked bodies.
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                if (header.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            }
            byte[] body = in.readNBytes(length);
            // The request target may hold raw braces and quotes: take it as it stands, up to the next space.
            String target = requestLine.split(" ")[1];
            int q = target.indexOf('?');
            Map<String, String> params = new HashMap<>();
            if (q >= 0)
                readParams(target.substring(q + 1), params);
            readParams(new String(body, StandardCharsets.UTF_8), params);
            String answer;
            synchronized (GpsServer.class) {
                answer = answer(q >= 0 ? target.substring(0, q) : target, params).toString();
            }
            Thread.sleep(LATENCY_MS);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r')
                line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void readParams(String query, Map<String, String> params) throws Exception {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static JsonObject error(int code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private JsonElement answer(String path, Map<String, String> q) {
        JsonObject params = new JsonParser().parse(q.getOrDefault("params", "{}")).getAsJsonObject();
        switch (path) {
            case "/ajax.html":
                String svc = q.getOrDefault("svc", "");
                if (svc.equals("core/login"))
                    return login(params);
                JsonObject account = sessions.get(q.getOrDefault("ssid", ""));
                if (account == null)
                    return error(1);
                long base = sessionStart.get(q.get("ssid"));
                switch (svc) {
                    case "core/search_items":
                        return searchItems(account, params);
                    case "core/search_item":
                        return searchItem(account, params.get("itemId").getAsInt(), base);
                    case "messages/load_interval":
                        return loadInterval(account, params, base);
                    case "core/logout":
                        sessions.remove(q.get("ssid"));
                        return error(0);
                    case "core/create_resource":
                        return createResource(account, params);
                    case "resource/update_zone":
                        return updateZone(account, params);
                    default:
                        return error(2);
                }
            case "/api":
                JsonObject owner = sessions.get(q.getOrDefault("ssid", ""));
                String itemId = params.get("itemid").getAsString();
                if (owner == null || !owner.get("id").getAsString().equals(q.get("uid")) || !owns(owner, Integer.parseInt(itemId)))
                    return error(7);
                JsonObject stored = new JsonObject();
                stored.addProperty("item_id", itemId);
                for (String key : new String[]{"auth1", "auth2"})
                    stored.add(key.replace("auth", "auth_"), params.get(key));
                for (String key : new String[]{"fall_alarm", "low_battery", "speed_alarm", "speed_range", "monitoring"})
                    stored.add(key, params.get(key));
                settings.put(itemId, stored);
                return error(0);
            case "/getsettings":
                JsonArray items = new JsonArray();
                for (JsonElement a : data.getAsJsonArray("accounts")) {
                    if (a.getAsJsonObject().get("id").getAsString().equals(q.get("uid"))) {
                        for (JsonElement unit : a.getAsJsonObject().getAsJsonArray("units")) {
                            if (settings.containsKey(unit.getAsString()))
                                items.add(settings.get(unit.getAsString()));
                        }
                    }
                }
                JsonObject answer = new JsonObject();
                answer.add("items", items);
                return answer;
            default:
                return error(404);
        }
    }

    private JsonObject login(JsonObject params) {
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (account.get("user").getAsString().equals(params.get("user").getAsString())
                    && account.get("password").getAsString().equals(params.get("password").getAsString())) {
                String ssid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(ssid, account);
                sessionStart.put(ssid, now());
                JsonObject answer = new JsonObject();
                answer.addProperty("uid", account.get("id").getAsString());
                answer.addProperty("eid", ssid);
                answer.addProperty("ssid", ssid);
                answer.addProperty("pi", sessions.size());
                answer.addProperty("tm", now());
                return answer;
            }
        }
        return error(8);
    }

    private boolean owns(JsonObject account, int unitId) {
        for (JsonElement id : account.getAsJsonArray("units")) {
            if (id.getAsInt() == unitId)
                return true;
        }
        return false;
    }

    private JsonObject unit(int unitId) {
        for (JsonElement u : data.getAsJsonArray("units")) {
            if (u.getAsJsonObject().get("id").getAsInt() == unitId)
                return u.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject item(String name, int id) {
        JsonObject item = new JsonObject();
        item.addProperty("nm", name);
        item.addProperty("id", id);
        return item;
    }

    private JsonObject searchItems(JsonObject account, JsonObject params) {
        JsonArray items = new JsonArray();
        String type = params.getAsJsonObject("spec").get("itemsType").getAsString();
        if (type.equals("avl_unit")) {
            for (JsonElement id : account.getAsJsonArray("units"))
                items.add(item(unit(id.getAsInt()).get("nm").getAsString(), id.getAsInt()));
        } else if (type.equals("avl_resource")) {
            for (JsonObject resource : resources) {
                if (resource.get("creator").equals(account.get("id")))
                    items.add(item(resource.get("nm").getAsString(), resource.get("id").getAsInt()));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("totalItemsCount", items.size());
        answer.addProperty("dataFlags", params.get("flags").getAsInt());
        answer.add("items", items);
        return answer;
    }

    /** The unit's messages with their times, oldest first; a data message's time is its age before the login. */
    private List<JsonObject> messages(int unitId, long base) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement m : unit(unitId).getAsJsonArray("messages")) {
            JsonObject message = m.getAsJsonObject();
            JsonObject timed = new JsonObject();
            for (Map.Entry<String, JsonElement> field : message.entrySet()) {
                if (!field.getKey().equals("age"))
                    timed.add(field.getKey(), field.getValue());
            }
            if (!timed.has("t"))
                timed.addProperty("t", base - message.get("age").getAsLong());
            if (!timed.has("p"))
                timed.add("p", new JsonObject());
            messages.add(timed);
        }
        messages.sort((a, b) -> Long.compare(a.get("t").getAsLong(), b.get("t").getAsLong()));
        return messages;
    }

    /** A unit with its position: the last message so far that has one. */
    private JsonObject searchItem(JsonObject account, int unitId, long base) {
        if (!owns(account, unitId))
            return error(7);
        JsonObject unit = unit(unitId);
        JsonObject pos = null;
        for (JsonObject message : messages(unitId, base)) {
            if (message.get("t").getAsLong() <= now() && message.has("x"))
                pos = message;
        }
        JsonObject answer = item(unit.get("nm").getAsString(), unitId);
        answer.add("uid", unit.get("uid"));
        answer.add("ph", unit.get("ph"));
        answer.add("hw", unit.get("hw"));
        answer.add("pos", pos == null ? JsonNull.INSTANCE : pos);
        return answer;
    }

    private JsonObject loadInterval(JsonObject account, JsonObject params, long base) {
        int unitId = params.get("itemId").getAsInt();
        if (!owns(account, unitId))
            return error(7);
        long from = params.get("ival1").getAsLong(), to = params.get("ival2").getAsLong();
        long count = Long.decode(params.get("loadCount").getAsString());
        JsonArray messages = new JsonArray();
        for (JsonObject message : messages(unitId, base)) {
            long t = message.get("t").getAsLong();
            if (t >= from && t <= to && messages.size() < count)
                messages.add(message);
        }
        if (messages.size() == 0)
            return error(1001);
        JsonObject answer = new JsonObject();
        answer.addProperty("count", messages.size());
        answer.add("messages", messages);
        return answer;
    }

    private JsonObject createResource(JsonObject account, JsonObject params) {
        if (!params.get("creatorId").equals(account.get("id")))
            return error(7);
        JsonObject resource = item(params.get("name").getAsString(), nextId++);
        resource.add("creator", account.get("id"));
        resource.add("zones", new JsonObject());
        resources.add(resource);
        return item(resource.get("nm").getAsString(), resource.get("id").getAsInt());
    }

    /** The account's resource with that id, or null. */
    private JsonObject resource(JsonObject account, int id) {
        for (JsonObject resource : resources) {
            if (resource.get("id").getAsInt() == id && resource.get("creator").equals(account.get("id")))
                return resource;
        }
        return null;
    }

    private JsonElement updateZone(JsonObject account, JsonObject params) {
        JsonObject resource = resource(account, params.get("itemId").getAsInt());
        if (resource == null)
            return error(7);
        JsonObject zones = resource.getAsJsonObject("zones");
        String mode = params.get("callMode").getAsString();
        JsonArray answer = new JsonArray();
        if (mode.equals("create")) {
            JsonObject zone = new JsonObject();
            int id = nextId++;
            zone.addProperty("id", id);
            for (String key : new String[]{"n", "t", "w", "p", "d"})
                zone.add(key, params.get(key));
            zones.add(String.valueOf(id), zone);
            answer.add(new JsonPrimitive(id));
            answer.add(zone);
        } else if (mode.equals("delete")) {
            String id = params.get("id").getAsString();
            if (zones.remove(id) == null)
                return error(4);
            answer.add(new JsonPrimitive(Integer.parseInt(id)));
            answer.add(JsonNull.INSTANCE);
        } else {
            return error(2);
        }
        return answer;
    }
}
