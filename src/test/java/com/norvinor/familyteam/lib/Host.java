package com.norvinor.familyteam.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.ServerStandIn;

/**
 * What every test shares: the server stand-in on this machine, the address setting pointed at
 * it, the sounds registered with the host, AsyncTasks run at once, and a family to work on.
 */
public abstract class Host {

    protected ServerStandIn server;
    protected Application app;
    protected HelperMethods helper;
    protected HelperHttpRequest request;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ServerStandIn(0);
        helper = new HelperMethods(app);
        helper.savePreferences("http://127.0.0.1:" + server.port() + "/", "server");
        for (int sound : new int[] {R.raw.pop, R.raw.flack, R.raw.magic}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // the device's clock tells today's date
        request = new HelperHttpRequest(app);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Logs in and registers the avatars by name; their ids are "1", "2", … in that order. */
    protected void family(String... names) {
        request.login("mum@example.org", "secret");
        for (String name : names) {
            request.registerAvatar(name, "null", helper.readPreferences("access_token"));
        }
    }

    /** A real 400 x 200 PNG file, as a picked picture. */
    protected File picture() throws Exception {
        File picture = new File(app.getCacheDir(), "picture.png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        return picture;
    }

    /** Answers the picker that the screen opened with a picture from a document, which has no file path. */
    protected void pickDocument(Activity screen, Intent chooser) throws Exception {
        Uri picked = Uri.parse("content://documents/picture");
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new FileInputStream(picture()));
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** A finger's tap, which a disabled view ignores. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    protected static <T extends Activity> T start(Class<T> screen, String... extras) {
        return running(screen, extras).get();
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return running(screen, intent).get();
    }

    /** The started screen's controller, to pause, rebuild (as after a rotation) or destroy it. */
    protected static <T extends Activity> ActivityController<T> running(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return running(screen, intent);
    }

    protected static <T extends Activity> ActivityController<T> running(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** The screen as the system rebuilds it after a rotation, from the state the old one saved. */
    protected static <T extends Activity> T rotated(ActivityController<T> controller) {
        T activity = controller.recreate().get();
        idle();
        return activity;
    }

    protected static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    /** Asserts that the screen started this one next, and gives its intent. */
    protected static Intent opened(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs what the main looper has, including the 500 ms button delays. */
    protected static void idle() {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every text shown below the view, in order. */
    protected static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
