/*
 * Stand-in for the push server, the JSON-RPC 2.0 server that the setting com.jalvafen.server
 * names, which can't be had here. It keeps devices and messages in memory, answers the functions
 * that LPJSON sends in the reply shapes that LPJSON reads, and keeps the GCM payload of each
 * message sent to an Android device, for the part that plays the GCM service to deliver.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer implements HttpHandler {

    private static class Device {
        JSONObject info;
        long registered = System.currentTimeMillis();
        Map<String, String> data = new LinkedHashMap<String, String>();
        List<Message> inbox = new ArrayList<Message>();
        List<Long> events = new ArrayList<Long>();
    }

    private static class Message {
        int id;
        String content;
        String data;
        String extendedData;
        long created = System.currentTimeMillis();
        Map<String, Long> received = new LinkedHashMap<String, Long>();
        int recipients;
    }

    private final HttpServer http;
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final Map<Integer, Message> messages = new LinkedHashMap<Integer, Message>();
    private final List<JSONObject> gcmPayloads = new ArrayList<JSONObject>();

    private PushServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    /**
     * Starts a server on the loopback address; port 0 takes a free port.
     */
    public static PushServer start(int port) throws IOException {
        return new PushServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The GCM payloads of the messages sent since the last call: "registration_id" and "data"
     * with the extras messageId, message and data.
     */
    public synchronized List<JSONObject> takeGcmPayloads() {
        List<JSONObject> taken = new ArrayList<JSONObject>(gcmPayloads);
        gcmPayloads.clear();
        return taken;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            reply.put("jsonrpc", "2.0").put("id", request.opt("id"));
            reply.put("result", answer(request.getJSONArray("params").getJSONObject(0)));
        } catch (JSONException e) {
            try {
                reply.put("error", new JSONObject().put("code", -32600).put("message", e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JSONObject answer(JSONObject params) throws JSONException {
        JSONObject auth = params.optJSONObject("auth");
        boolean authorized = auth != null && auth.optString("key").length() > 0;
        JSONObject result = new JSONObject();
        Iterator<String> functions = params.keys();
        while (functions.hasNext()) {
            String function = functions.next();
            if (function.equals("auth"))
                continue;
            Object answer;
            try {
                if (!authorized)
                    throw new IllegalArgumentException("Missing auth key");
                answer = call(function, params.get(function));
            } catch (IllegalArgumentException | JSONException e) {
                answer = new JSONObject().put("errors", new JSONArray().put(e.getMessage()));
            }
            result.put(function, answer);
        }
        return result;
    }

    private Object call(String function, Object arg) throws JSONException {
        JSONArray args = (JSONArray) arg;
        JSONObject p = args.optJSONObject(0);
        long now = System.currentTimeMillis();
        if (function.equals("register")) {
            if (p.getString("uid").length() == 0)
                throw new IllegalArgumentException("Missing uid");
            Device device = devices.containsKey(p.getString("uid")) ? devices.get(p.getString("uid")) : new Device();
            device.info = p;
            devices.put(p.getString("uid"), device);
        } else if (function.equals("unregister")) {
            device(p);
            devices.remove(p.getString("uid"));
        } else if (function.equals("setData")) {
            Device device = device(p);
            JSONObject data = p.getJSONObject("data");
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                device.data.put(key, data.getString(key));
            }
        } else if (function.equals("event")) {
            device(p).events.add(now);
        } else if (function.equals("update")) {
            Device device = device(p);
            Message message = messages.get(p.getInt("messageId"));
            if (message == null || !device.inbox.contains(message))
                throw new IllegalArgumentException("Unknown message " + p.getInt("messageId"));
            message.received.put(p.getString("uid"), now);
        } else if (function.equals("messageInbox")) {
            List<Message> inbox = device(p).inbox;
            JSONArray list = new JSONArray();
            for (int i = inbox.size() - 1 - p.getInt("offset"); i >= 0 && list.length() < p.getInt("limit"); i--) {
                Message message = inbox.get(i);
                list.put(new JSONObject().put(String.valueOf(message.id), new JSONObject()
                        .put("content", message.content)
                        .put("timestamp", format("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"), message.created))));
            }
            return list;
        } else if (function.equals("list")) {
            JSONObject list = new JSONObject();
            int index = 0;
            for (Map.Entry<String, Device> entry : devices.entrySet()) {
                Device device = entry.getValue();
                if (matches(device, null, p.getJSONObject("data")) && index++ >= p.getInt("offset") && list.length() < p.getInt("limit")) {
                    list.put(entry.getKey(), new JSONObject().put("deviceUid", entry.getKey())
                            .put("deviceType", device.info.getString("type"))
                            .put("deviceEnv", device.info.getString("env"))
                            .put("data", new JSONObject(device.data)));
                }
            }
            return new JSONArray().put(list);
        } else if (function.equals("send")) {
            JSONArray create = p.getJSONObject("message").getJSONArray("create");
            for (int i = 0; i < create.length(); i++) {
                send(create.getJSONObject(i), p.optJSONArray("group"), p.optJSONObject("field"));
            }
        } else if (function.equals("statistics")) {
            return new JSONArray().put(statistics(p.getString("startDate"), p.getString("endDate"), now));
        } else if (function.equals("details")) {
            JSONArray details = new JSONArray();
            for (int i = 0; i < args.length(); i++) {
                Message message = messages.get(args.getJSONObject(i).getInt("id"));
                if (message != null) {
                    details.put(new JSONObject().put("id", message.id).put("content", message.content)
                            .put("data", message.data).put("extendedData", message.extendedData));
                }
            }
            return details;
        } else {
            throw new IllegalArgumentException("Unknown function " + function);
        }
        return new JSONObject();
    }

    private Device device(JSONObject p) throws JSONException {
        Device device = devices.get(p.getString("uid"));
        if (device == null || !device.info.getString("type").equals(p.getString("type")))
            throw new IllegalArgumentException("Unknown device " + p.getString("uid"));
        return device;
    }

    /**
     * A device matches when it is in one of the groups (all devices when there is none) and holds
     * each of the fields.
     */
    private static boolean matches(Device device, JSONArray group, JSONObject fields) throws JSONException {
        boolean inGroup = group == null || group.length() == 0;
        for (int i = 0; group != null && i < group.length(); i++) {
            JSONObject g = group.getJSONObject(i);
            inGroup |= (!g.has("type") || g.getString("type").equals(device.info.getString("type")))
                    && (!g.has("env") || g.getString("env").equals(device.info.getString("env")));
        }
        for (Iterator<String> keys = fields == null ? null : fields.keys(); inGroup && keys != null && keys.hasNext(); ) {
            String key = keys.next();
            inGroup = fields.getString(key).equals(device.data.get(key));
        }
        return inGroup;
    }

    private void send(JSONObject m, JSONArray group, JSONObject fields) throws JSONException {
        Message message = new Message();
        message.id = messages.size() + 1;
        message.content = m.optString("_content");
        message.data = m.has("_data") ? m.getJSONObject("_data").toString() : "";
        JSONObject options = new JSONObject(m.toString());
        options.remove("_content");
        options.remove("_data");
        message.extendedData = options.length() > 0 ? options.toString() : "";
        messages.put(message.id, message);
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            Device device = entry.getValue();
            if (!matches(device, group, fields))
                continue;
            device.inbox.add(message);
            message.recipients++;
            if (device.info.getString("type").equals("ANDROID")) {
                JSONObject extras = new JSONObject().put("messageId", String.valueOf(message.id)).put("message", message.content);
                if (message.data.length() > 0)
                    extras.put("data", message.data);
                gcmPayloads.add(new JSONObject().put("registration_id", entry.getKey()).put("data", extras)
                        .putOpt("collapse_key", m.opt("androidCollapseKey"))
                        .putOpt("time_to_live", m.opt("androidTimeToLive"))
                        .putOpt("delay_while_idle", m.opt("androidDelayWhileIdle")));
            }
        }
    }

    /**
     * Maps each day from the start to the end date to the counts of that day and up to its end.
     */
    private JSONObject statistics(String startDate, String endDate, long now) throws JSONException {
        Calendar day = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        try {
            day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(startDate));
            last.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(endDate));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Invalid date " + e.getMessage());
        }
        List<Long> created = new ArrayList<Long>();
        List<Long> sent = new ArrayList<Long>();
        List<Long> opened = new ArrayList<Long>();
        for (Message message : messages.values()) {
            created.add(message.created);
            for (int i = 0; i < message.recipients; i++)
                sent.add(message.created);
            opened.addAll(message.received.values());
        }
        JSONObject statistics = new JSONObject();
        while (!day.after(last)) {
            long start = day.getTimeInMillis();
            day.add(Calendar.DAY_OF_MONTH, 1);
            long end = day.getTimeInMillis();
            JSONObject counts = new JSONObject()
                    .put("date", format("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), start))
                    .put("timestampRun", format("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), now));
            count(counts, "messageCount", created, start, end);
            count(counts, "messagesSent", sent, start, end);
            count(counts, "messagesOpened", opened, start, end);
            // Devices held at the end of the day; those with an app event that day were active.
            for (String type : new String[] { "", "Ios", "Android", "Wp" }) {
                int active = 0;
                int total = 0;
                for (Device device : devices.values()) {
                    if ((type.length() == 0 || device.info.getString("type").equals(type.toUpperCase())) && device.registered < end) {
                        total++;
                        active += between(device.events, start, end) > 0 ? 1 : 0;
                    }
                }
                counts.put("activeDevices" + type + "Today", active).put("activeDevices" + type + "Total", total);
            }
            statistics.put(format("yyyy-MM-dd", TimeZone.getDefault(), start), counts);
        }
        return statistics;
    }

    private static void count(JSONObject counts, String name, List<Long> times, long start, long end) throws JSONException {
        counts.put(name + "Today", between(times, start, end)).put(name + "Total", between(times, 0, end));
    }

    private static int between(List<Long> times, long start, long end) {
        int count = 0;
        for (long time : times) {
            if (time >= start && time < end)
                count++;
        }
        return count;
    }

    private static String format(String pattern, TimeZone zone, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(zone);
        return format.format(time);
    }
}
