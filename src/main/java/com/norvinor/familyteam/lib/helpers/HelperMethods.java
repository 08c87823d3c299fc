/*
 * Wraps one context to read and write string values in the app's private preferences file, where
 * avatars, tasks and prizes are cached as JSON arrays. Each lookup parses the array under its key
 * and builds an Avatar, Task or Prize from the entry with the matching id. An avatar also pulls
 * its prize from the prizes array. The other methods show toasts, test text for an integer, pick a
 * decode sample size and save a scaled copy of a picture.
 */
package com.norvinor.familyteam.lib.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's local cache (its SharedPreferences) and the small tools the screens share.
 */
public class HelperMethods {

    /**
     * Name of the preferences file that every read and write here goes through.
     */
    private static final String PREFERENCES = "familyteam";

    Context context;

    public HelperMethods(Context context) {
        this.context = context;
    }

    public String readPreferences(String key) {
        // Returns null when the key has never been saved.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    public void savePreferences(String value, String key) {
        // commit writes to disk before returning, instead of later in the background.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public void toastText(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The entry of the cached JSON array under key whose "id" is id, or null.
     */
    private JSONObject findById(String key, String id) {
        try {
            // With nothing cached the parse throws, and the catch returns null just as for an
            // unknown id; a null id matches no entry.
            JSONArray list = new JSONArray(readPreferences(key));
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("id").equals(id)) {
                    return list.getJSONObject(i);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public Avatar getAvatarById(String id) {
        JSONObject avatar = findById("avatars", id);
        if (avatar == null) {
            return null;
        }
        // A missing prize_id gives null, and getPrizeById(null) finds nothing, so the avatar ends
        // up with no prize.
        return new Avatar(avatar.optString("id"), avatar.optString("name"), avatar.optString("image"),
                avatar.optInt("image_rotation"), avatar.optInt("points"),
                getPrizeById(avatar.optString("prize_id", null)));
    }

    public Task gettaskById(String id) {
        JSONObject task = findById("tasks", id);
        if (task == null) {
            return null;
        }
        return new Task(task.optString("id"), task.optString("name"), task.optString("image"), task.optString("points"));
    }

    public Prize getPrizeById(String id) {
        JSONObject prize = findById("items", id);
        if (prize == null) {
            return null;
        }
        return new Prize(prize.optString("id"), prize.optString("description"), prize.optString("image"),
                prize.optInt("image_rotation"), prize.optInt("points"));
    }

    /**
     * Null, "1.5" and " 3" give false; "12" and "-4" give true.
     */
    public boolean isInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The largest power of two that keeps the decoded picture at least reqWidth x reqHeight.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // The loop doubles while halving once more still meets both sizes. For a 4000 x 3000
        // picture and 1000 x 700, it passes at 2 and 4 and stops at 8, giving 4. outWidth and
        // outHeight must be filled in first; zero sizes give 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Saves the picture scaled to width, keeping its shape, in the app's own storage. The picture
     * is read from path where one is given, else from uri; uri is returned where that fails.
     */
    public Uri resizeImages(Uri uri, String path, int width) {
        try {
            Bitmap bmp;
            if (path == null || path.isEmpty()) {
                InputStream input = context.getContentResolver().openInputStream(uri);
                bmp = BitmapFactory.decodeStream(input);
                input.close();
            } else {
                bmp = BitmapFactory.decodeFile(path);
            }
            // The height keeps the shape through integer division: 400 x 200 at width 100 gives
            // 200 * 100 / 400 = 50.
            Bitmap small = Bitmap.createScaledBitmap(bmp, width, bmp.getHeight() * width / bmp.getWidth(), true);
            File file = new File(context.getFilesDir(), "image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            small.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return Uri.fromFile(file);
        } catch (Exception e) {
            // Any failure, such as a source that does not decode or a write that fails, gives back
            // the uri unchanged.
            return uri;
        }
    }
}
