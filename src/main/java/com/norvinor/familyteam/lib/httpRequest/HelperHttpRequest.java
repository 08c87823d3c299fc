package com.norvinor.familyteam.lib.httpRequest;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.Avatar;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.Prize;
import com.norvinor.familyteam.lib.helpers.Task;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's calls to its server: JSON posted to the address kept in preferences under "server"
 * (SettingsActivity), its default the server_url string. Each call gives false, null or "" when
 * the server is unreachable or refuses, and keeps the cache in preferences in step with what the
 * server answered.
 */
public class HelperHttpRequest {

    Context context;
    HelperMethods helper;

    public HelperHttpRequest(Context context) {
        this.context = context;
        this.helper = new HelperMethods(context);
        // DetailTaskFragment and NewPrize call the server from the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    private JSONObject post(String path, Object... keysAndValues) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return post(path, body);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The server's answer, or null when it cannot be reached, refuses or answers no JSON object.
     */
    private JSONObject post(String path, JSONObject body) {
        String server = helper.readPreferences("server");
        try {
            URL url = new URL((server == null ? context.getString(R.string.server_url) : server) + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            JSONObject answer = new JSONObject(in.next());
            in.close();
            return answer;
        } catch (Exception e) {
            Log.e("HelperHttpRequest", path + ": " + e);
            return null;
        }
    }

    /**
     * Puts item in the cached array under key, in place of the entry with the same id.
     */
    private void cache(String key, JSONObject item) {
        try {
            String saved = helper.readPreferences(key);
            JSONArray list = new JSONArray(saved == null ? "[]" : saved);
            JSONArray updated = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                if (!list.getJSONObject(i).getString("id").equals(item.getString("id"))) {
                    updated.put(list.get(i));
                }
            }
            updated.put(item);
            helper.savePreferences(updated.toString(), key);
        } catch (Exception e) {
            Log.e("HelperHttpRequest", key + ": " + e);
        }
    }

    private boolean cacheAnswer(String key, JSONObject answer) {
        if (answer == null) {
            return false;
        }
        cache(key, answer);
        return true;
    }

    public boolean login(String email, String password) {
        JSONObject answer = post("login", "email", email, "password", password);
        if (answer == null) {
            return false;
        }
        helper.savePreferences(answer.optString("access_token"), "access_token");
        return true;
    }

    public boolean registerAvatar(String name, String image, String access_token) {
        return cacheAnswer("avatars", post("avatars/register", "name", name, "image", image, "access_token", access_token));
    }

    public boolean editAvatar(Avatar avatar) {
        return cacheAnswer("avatars", post("avatars/edit", "id", avatar.getId(), "name", avatar.getName(),
                "image", avatar.getImage(), "image_rotation", avatar.getImage_rotation()));
    }

    public boolean choosePrize(Avatar avatar, String prize_id, boolean behavior) {
        return cacheAnswer("avatars", post("avatars/prize", "avatar_id", avatar.getId(), "prize_id", prize_id,
                "behavior", behavior));
    }

    /**
     * The task with the id the server gave it, or null.
     */
    public Task createTask(Task task) {
        JSONObject answer = post("tasks/create", "name", task.getName(), "image", task.getImage(), "points", task.getPoints());
        if (!cacheAnswer("tasks", answer)) {
            return null;
        }
        return new Task(answer.optString("id"), task.getName(), task.getImage(), task.getPoints());
    }

    public boolean deleteTask(String id) {
        return post("tasks/delete", "id", id) != null;
    }

    /**
     * The new prize's id, or "" when it was not created.
     */
    public String createPrize(String name, String image, int points) {
        JSONObject answer = post("prizes/create", "description", name, "image", image, "points", points);
        return cacheAnswer("items", answer) ? answer.optString("id") : "";
    }

    public boolean editPrize(Prize prize) {
        return cacheAnswer("items", post("prizes/edit", "id", prize.getId(), "description", prize.getName(),
                "image", prize.getImage(), "image_rotation", prize.getImage_rotation(), "points", prize.getPoints()));
    }

    public boolean deletePrize(String id) {
        return post("prizes/delete", "id", id) != null;
    }

    public JSONObject getPlan(String task_id) {
        return post("plan", "task_id", task_id);
    }

    public boolean editPlanification(String task_id, String avatar_id, Boolean[] days) {
        return post("plan/edit", "task_id", task_id, "avatar_id", avatar_id, "plan", new JSONArray(Arrays.asList(days))) != null;
    }

    public JSONObject getCalendar(String avatar_id) {
        return post("calendar", "avatar_id", avatar_id);
    }

    /**
     * Today's validation for the avatar; the avatar's points in the cache are taken from it, so
     * that ValidationFragment adds what a validation earns to the server's total.
     */
    public JSONObject getValidation(String avatar_id) {
        JSONObject answer = post("validation", "avatar_id", avatar_id);
        if (answer != null) {
            cache("avatars", answer.optJSONObject("avatar"));
        }
        return answer;
    }

    public JSONObject createPlanification(JSONObject validation) {
        return post("planification", validation);
    }
}
