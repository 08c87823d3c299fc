/*
 * Checks the cache lookups in HelperMethods and its picture scaling, using the helper and
 * preferences prepared before each test.
 */
package com.norvinor.familyteam.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends Host {

    @Test
    public void lookupsReadTheCacheAndGiveNullForUnknownIds() {
        // The prize must be cached as well, since an avatar's prize is looked up by prize_id under
        // "items".
        helper.savePreferences("[{\"id\":\"7\",\"description\":\"Zoo\",\"image\":\"null\",\"points\":40}]", "items");
        helper.savePreferences("[{\"id\":\"3\",\"name\":\"Ana\",\"image\":\"null\",\"points\":12,\"prize_id\":\"7\"},"
                + "{\"id\":\"4\",\"name\":\"Leo\",\"image\":\"null\",\"points\":0}]", "avatars");
        helper.savePreferences("[{\"id\":\"5\",\"name\":\"Dishes\",\"image\":\"2\",\"points\":\"4\"}]", "tasks");

        assertEquals("Zoo", helper.getAvatarById("3").getPrize().getName());
        assertEquals(40, helper.getAvatarById("3").getPrize().getPoints());
        // Leo's entry has no prize_id, so his prize is null.
        assertNull(helper.getAvatarById("4").getPrize());
        assertEquals("2", helper.gettaskById("5").getImage());
        assertNull(helper.getAvatarById("9"));
        assertNull(helper.getAvatarById(null));
        // Each lookup reads only its own key: id 3 is an avatar, not a task, and id 5 is a task,
        // not a prize.
        assertNull(helper.gettaskById("3"));
        assertNull(helper.getPrizeById("5"));
    }

    @Test
    public void resizeImagesSavesASmallerPictureOfTheSameShape() throws Exception {
        File picture = picture();

        // A path is given, so the file is decoded directly; 400 x 200 scaled to width 100 should
        // come out as 100 x 50.
        Uri small = helper.resizeImages(Uri.fromFile(picture), picture.getPath(), 100);

        assertNotEquals(Uri.fromFile(picture), small);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(small.getPath(), bounds);
        assertEquals(100, bounds.outWidth);
        assertEquals(50, bounds.outHeight);
        Uri missing = Uri.fromFile(new File(app.getCacheDir(), "none.png"));
        // An empty path falls back to the uri, which cannot be opened, so the same uri comes back.
        assertEquals(missing, helper.resizeImages(missing, "", 100));
    }
}
