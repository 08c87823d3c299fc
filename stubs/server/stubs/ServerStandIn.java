/*
 * Every request path, minus its leading slash, goes through one switch in answer, which reads and
 * changes the maps in memory. handle turns a null answer, or any exception (including a body that
 * is not JSON), into status 400 with an empty object. Avatars, tasks and prizes take their ids
 * from one shared counter, so an id is not reused across the three kinds. A plan that was never
 * set reads as seven false days. planification accepts one validation per avatar and date, and
 * adds the points of the known tasks it lists to the avatar. The calendar marks each day of the
 * current Monday-first week 0 when not planned, 1 when planned and 2 when validated as done.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which cannot be had: it answers the JSON calls of
 * HelperHttpRequest from what it keeps in memory (a sign-in that gives any email with a password
 * a token, the avatars, tasks, prizes, each task's weekly plan per avatar and each avatar's
 * validated days). A refused call answers 400. Run on its own it listens on 127.0.0.1 at the port
 * given as its argument (default 8080), the app's default server address.
 */
public class ServerStandIn {

    public final Map<String, JSONObject> avatars = new LinkedHashMap<>();
    public final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    public final Map<String, JSONObject> prizes = new LinkedHashMap<>();
    /** Key task_id/avatar_id: seven days, Monday first. */
    public final Map<String, boolean[]> plans = new LinkedHashMap<>();
    /** Key avatar_id/date (yyyy-MM-dd): {behavior, tasks: [task ids]}. */
    public final Map<String, JSONObject> validations = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private int nextId = 1;
    private final HttpServer server;

    public ServerStandIn(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn stand_in = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in on http://127.0.0.1:" + stand_in.port() + "/");
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath().substring(1), new JSONObject(body));
        } catch (Exception e) {
            answer = null;
        }
        byte[] bytes = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    /** The answer to one call, or null to refuse it. */
    JSONObject answer(String path, JSONObject in) throws Exception {
        LocalDate today = LocalDate.now();
        switch (path) {
            case "login": {
                if (in.optString("email").isEmpty() || in.optString("password").isEmpty()) {
                    return null;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return new JSONObject().put("access_token", token);
            }
            case "avatars/register": {
                if (!tokens.contains(in.optString("access_token")) || in.optString("name").isEmpty()) {
                    return null;
                }
                JSONObject avatar = new JSONObject().put("id", newId()).put("name", in.getString("name"))
                        .put("image", in.optString("image", "null")).put("image_rotation", 0).put("points", 0);
                avatars.put(avatar.getString("id"), avatar);
                return avatar;
            }
            case "avatars/edit": {
                JSONObject avatar = avatars.get(in.optString("id"));
                if (avatar == null) {
                    return null;
                }
                return avatar.put("name", in.getString("name")).put("image", in.getString("image"))
                        .put("image_rotation", in.getInt("image_rotation"));
            }
            case "avatars/prize": {
                JSONObject avatar = avatars.get(in.optString("avatar_id"));
                if (avatar == null || !prizes.containsKey(in.optString("prize_id"))) {
                    return null;
                }
                return avatar.put("prize_id", in.getString("prize_id")).put("good_behavior", in.getBoolean("behavior"));
            }
            case "tasks/create": {
                JSONObject task = new JSONObject().put("id", newId()).put("name", in.getString("name"))
                        .put("image", in.getString("image")).put("points", in.getString("points"));
                tasks.put(task.getString("id"), task);
                return task;
            }
            case "tasks/delete": {
                if (tasks.remove(in.optString("id")) == null) {
                    return null;
                }
                plans.keySet().removeIf(key -> key.startsWith(in.optString("id") + "/"));
                return new JSONObject();
            }
            case "prizes/create": {
                JSONObject prize = new JSONObject().put("id", newId()).put("description", in.getString("description"))
                        .put("image", in.getString("image")).put("image_rotation", 0).put("points", in.getInt("points"));
                prizes.put(prize.getString("id"), prize);
                return prize;
            }
            case "prizes/edit": {
                JSONObject prize = prizes.get(in.optString("id"));
                if (prize == null) {
                    return null;
                }
                return prize.put("description", in.getString("description")).put("image", in.getString("image"))
                        .put("image_rotation", in.getInt("image_rotation")).put("points", in.getInt("points"));
            }
            case "prizes/delete": {
                if (prizes.remove(in.optString("id")) == null) {
                    return null;
                }
                for (JSONObject avatar : avatars.values()) {
                    if (in.optString("id").equals(avatar.optString("prize_id"))) {
                        avatar.remove("prize_id");
                    }
                }
                return new JSONObject();
            }
            case "plan": {
                JSONObject task = tasks.get(in.optString("task_id"));
                if (task == null) {
                    return null;
                }
                JSONArray entries = new JSONArray();
                for (String avatar_id : avatars.keySet()) {
                    JSONArray plan = new JSONArray();
                    for (boolean day : plan(task.getString("id"), avatar_id)) {
                        plan.put(day);
                    }
                    entries.put(new JSONObject().put("avatar_id", avatar_id).put("plan", plan));
                }
                return new JSONObject().put("activity", task).put("tasks", entries);
            }
            case "plan/edit": {
                JSONArray days = in.getJSONArray("plan");
                if (!tasks.containsKey(in.optString("task_id")) || !avatars.containsKey(in.optString("avatar_id"))
                        || days.length() != 7) {
                    return null;
                }
                boolean[] plan = new boolean[7];
                for (int d = 0; d < 7; d++) {
                    plan[d] = days.getBoolean(d);
                }
                plans.put(in.getString("task_id") + "/" + in.getString("avatar_id"), plan);
                return new JSONObject();
            }
            case "calendar": {
                JSONObject avatar = avatars.get(in.optString("avatar_id"));
                if (avatar == null) {
                    return null;
                }
                LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
                JSONArray entries = new JSONArray();
                for (String task_id : tasks.keySet()) {
                    boolean[] plan = plan(task_id, avatar.getString("id"));
                    JSONArray days = new JSONArray();
                    boolean planned = false;
                    for (int d = 0; d < 7; d++) {
                        planned |= plan[d];
                        days.put(!plan[d] ? 0 : done(avatar.getString("id"), monday.plusDays(d), task_id) ? 2 : 1);
                    }
                    if (planned) {
                        entries.put(new JSONObject().put("task_id", task_id).put("plan", days));
                    }
                }
                return new JSONObject().put("tasks", entries).put("points", avatar.getInt("points"))
                        .put("day", today.getDayOfWeek().getValue());
            }
            case "validation": {
                JSONObject avatar = avatars.get(in.optString("avatar_id"));
                if (avatar == null) {
                    return null;
                }
                JSONArray entries = new JSONArray();
                for (String task_id : tasks.keySet()) {
                    if (plan(task_id, avatar.getString("id"))[today.getDayOfWeek().getValue() - 1]) {
                        entries.put(new JSONObject().put("id", task_id)
                                .put("done", done(avatar.getString("id"), today, task_id) ? 1 : 0));
                    }
                }
                return new JSONObject().put("done", validations.containsKey(avatar.getString("id") + "/" + today))
                        .put("avatar_id", avatar.getString("id")).put("tasks", entries).put("avatar", avatar);
            }
            case "planification": {
                JSONObject avatar = avatars.get(in.optString("avatar_id"));
                String key = in.optString("avatar_id") + "/" + LocalDate.parse(in.getString("date"));
                if (avatar == null || validations.containsKey(key)) {
                    return null;
                }
                JSONArray done = new JSONArray();
                int points = 0;
                for (int i = 0; i < in.getJSONArray("tasks").length(); i++) {
                    String task_id = in.getJSONArray("tasks").getJSONObject(i).getString("activity_id");
                    if (tasks.containsKey(task_id)) {
                        done.put(task_id);
                        points += tasks.get(task_id).optInt("points");
                    }
                }
                validations.put(key, new JSONObject().put("behavior", in.getInt("behavior")).put("tasks", done));
                avatar.put("points", avatar.getInt("points") + points);
                JSONObject reward = new JSONObject().put("avatar_id", avatar.getString("id"))
                        .put("rewards", new JSONObject().put("points", points));
                return new JSONObject().put("tasks", new JSONArray().put(reward)).put("new_badges", new JSONArray());
            }
            default:
                return null;
        }
    }

    private boolean[] plan(String task_id, String avatar_id) {
        boolean[] plan = plans.get(task_id + "/" + avatar_id);
        return plan == null ? new boolean[7] : plan;
    }

    private boolean done(String avatar_id, LocalDate date, String task_id) {
        JSONObject validation = validations.get(avatar_id + "/" + date);
        return validation != null && validation.optJSONArray("tasks").toString().contains("\"" + task_id + "\"");
    }
}
