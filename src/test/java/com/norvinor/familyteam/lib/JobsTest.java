/*
 * Drives the app's create, edit and list screens under Robolectric against the test server,
 * checking both what reaches the server's maps and what lands in the local cache. Each test builds
 * state through request or family, starts a screen, types and clicks through it, then asserts on
 * toasts, started intents, the result code and the stored JSON. Several tests recreate a screen in
 * mid-flow with rotated to show that a pending picture pick or the chosen member survives a
 * configuration change. Others hold back AsyncTask work with a collecting executor to check what
 * happens when a screen is torn down before its loading finishes.
 */
package com.norvinor.familyteam.lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norvinor.familyteam.lib.familyteam.AddsActivity;
import com.norvinor.familyteam.lib.familyteam.AvatarDetailActivity;
import com.norvinor.familyteam.lib.familyteam.ChooseGoal;
import com.norvinor.familyteam.lib.familyteam.EditAvatar;
import com.norvinor.familyteam.lib.familyteam.EditPrize;
import com.norvinor.familyteam.lib.familyteam.EditTaskActivity;
import com.norvinor.familyteam.lib.familyteam.MyWeekActivity;
import com.norvinor.familyteam.lib.familyteam.NewAvatarActivity;
import com.norvinor.familyteam.lib.familyteam.NewPrize;
import com.norvinor.familyteam.lib.familyteam.NewTaskActivity;
import com.norvinor.familyteam.lib.familyteam.PrizesActivity;
import com.norvinor.familyteam.lib.familyteam.TasksActivity;
import com.norvinor.familyteam.lib.helpers.Task;
import com.norvinor.familyteam.lib.helpers.UserCalendar;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Host {

    /**
     * Resource id the view's picture was created from: the ImageView's drawable when it has one,
     * otherwise the view's background, so one helper covers image views and views that show their
     * state as a background.
     */
    private static int drawableOf(View view) {
        return shadowOf(view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void aNewAvatarNeedsANameAndIsRegistered() throws Exception {
        family();
        NewAvatarActivity screen = start(NewAvatarActivity.class);
        // Saving with an empty name must stop at the toast before any request is sent.
        click(screen.findViewById(R.id.btn_save));
        assertEquals("Introduce un nombre", ShadowToast.getTextOfLatestToast());
        assertTrue(server.avatars.isEmpty());

        type(screen, R.id.player_name, "Eva");
        click(screen.findViewById(R.id.user_image));
        // The picture click started a picker; answering it with a document means the save below
        // also uploads an image.
        pickDocument(screen, next(screen));
        View save = screen.findViewById(R.id.btn_save);
        // Two taps before idle lets the queued work run; exactly one registration may reach the
        // server.
        tap(save);
        tap(save);
        idle();
        assertEquals("two quick taps register one member", 1, server.avatars.size());
        assertEquals("Eva", server.avatars.get("1").getString("name"));
        // The stored image URI points inside the app's files directory rather than at the picked
        // document.
        assertTrue(server.avatars.get("1").getString("image").startsWith(Uri.fromFile(app.getFilesDir()).toString()));
        assertEquals("Eva", helper.getAvatarById("1").getName());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anAvatarIsEditedWithAPickedPictureAndItsRotation() throws Exception {
        family("Ana");
        EditAvatar screen = start(EditAvatar.class, "avatar_id", "1");
        assertEquals("Ana", ((TextView) screen.findViewById(R.id.player_name)).getText().toString());
        type(screen, R.id.player_name, "Anna");
        click(screen.findViewById(R.id.user_image));
        Intent chooser = next(screen);

        final File picture = picture();
        Uri picked = Uri.parse("content://pictures/7");
        // A content URI whose cursor reports the picture's file path in column 0 and whose stream
        // serves the same file, so the screen can resolve the pick result like a gallery
        // provider's.
        shadowOf(screen.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return picture.getPath(); }
            public void close() { }
        });
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new FileInputStream(picture));
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // Each rotate click turns the picture a further 90 degrees; two clicks give the 180
        // asserted below.
        click(screen.findViewById(R.id.rotate_image));
        click(screen.findViewById(R.id.rotate_image));
        click(screen.findViewById(R.id.btn_save));

        JSONObject saved = server.avatars.get("1");
        assertEquals("Anna", saved.getString("name"));
        assertEquals(180, saved.getInt("image_rotation"));
        assertTrue(saved.getString("image").startsWith(Uri.fromFile(app.getFilesDir()).toString()));
        assertEquals("1", opened(screen, AvatarDetailActivity.class).getStringExtra("avatar_id"));

        // A second edit, started from the other picture button and recreated while the picker is
        // still open; the pick result must reach the new instance, which must still know member
        // "1".
        ActivityController<EditAvatar> editing = running(EditAvatar.class, "avatar_id", "1");
        click(editing.get().findViewById(R.id.user_image_2));
        chooser = next(editing.get());
        EditAvatar rotated = rotated(editing);
        assertFalse("the screen keeps its member", rotated.isFinishing());
        pickDocument(rotated, chooser);
        String first = saved.getString("image");
        click(rotated.findViewById(R.id.btn_save));
        // A fresh pick produces a new file, so the saved image URI changes.
        assertNotEquals(first, server.avatars.get("1").getString("image"));
        assertEquals("1", opened(rotated, AvatarDetailActivity.class).getStringExtra("avatar_id"));
    }

    @Test
    public void theWeekShowsThePlannedTasksAndThePoints() throws Exception {
        family("Ana");
        String dishes = request.createTask(new Task(null, "Dishes", "0", "5")).getId();
        String bed = request.createTask(new Task(null, "Bed", "1", "3")).getId();
        // Dishes is planned for Monday only and bed for Wednesday only.
        request.editPlanification(dishes, "1", new Boolean[] {true, false, false, false, false, false, false});
        request.editPlanification(bed, "1", new Boolean[] {false, false, true, false, false, false, false});
        // Reports the dishes task done today with behaviour 2.
        request.createPlanification(new JSONObject().put("date", LocalDate.now().toString()).put("avatar_id", "1")
                .put("behavior", 2).put("tasks", new JSONArray().put(new JSONObject().put("activity_id", dishes))));

        MyWeekActivity week = start(MyWeekActivity.class, "avatar_id", "1");
        // The header shows the 5 points that the dishes validation earned.
        assertEquals("5", ((TextView) week.findViewById(R.id.points)).getText().toString());
        TableLayout calendar = (TableLayout) week.findViewById(R.id.calendar);
        // One table row per planned task.
        assertEquals(2, calendar.getChildCount());
        ViewGroup dishesRow = (ViewGroup) calendar.getChildAt(0);
        assertFalse(((ViewGroup) dishesRow.getChildAt(1)).getChildAt(1).hasOnClickListeners());
        // Tapping a row's task picture opens a dialog titled with that task's name.
        click(((ViewGroup) dishesRow.getChildAt(0)).getChildAt(1));
        assertEquals("Dishes", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertTrue(((ViewGroup) ((ViewGroup) calendar.getChildAt(1)).getChildAt(2)).getChildAt(1).hasOnClickListeners());

        click(week.findViewById(R.id.assign_tasks));
        opened(week, TasksActivity.class);

        // A calendar built by hand outside the activity's layout, to check that addContent still
        // gives the day cells a positive width.
        UserCalendar built = new UserCalendar(week, false);
        HashMap<String, Object> task = new HashMap<>();
        // Day flags here are integers, and points are a string, as the calendar reads them.
        task.put("days", new Integer[] {1, 0, 0, 0, 0, 0, 0});
        task.put("name", "Dishes");
        task.put("points", "5");
        task.put("date", 1);
        ArrayList<HashMap> tasks = new ArrayList<>(asList(task));
        built.addContent(1, R.drawable.tarea_0_mini, R.drawable.tarea_0_mini_si, R.drawable.tarea_0_mini_no, tasks);
        assertTrue(((ViewGroup) ((ViewGroup) built.getChildAt(0)).getChildAt(0)).getChildAt(1).getLayoutParams().width > 0);

        // Background tasks are collected instead of run, so the screen is destroyed while its load
        // is still pending; the loading dialog must be closed on the way out, and running the
        // collected tasks afterwards must not fail against the destroyed screen.
        List<Runnable> later = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        running(MyWeekActivity.class, "avatar_id", "1").pause().stop().destroy();
        assertFalse("leaving closes the loading dialog", ShadowDialog.getLatestDialog().isShowing());
        later.forEach(Runnable::run);
        idle();
    }

    @Test
    public void aGoalIsChosenAndTheAppsFlagsStayAsTheyWere() throws Exception {
        family("Ana");
        String zoo = request.createPrize("Zoo", "null", 40);
        String park = request.createPrize("Park", "null", 20);
        request.choosePrize(helper.getAvatarById("1"), zoo, true);
        // Read before the screen starts, to show that ChooseGoal leaves the application's flags
        // unchanged.
        int flags = app.getApplicationInfo().flags;

        ChooseGoal screen = start(ChooseGoal.class, "avatar_id", "1");
        assertEquals(flags, screen.getApplicationInfo().flags);
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.content_layout);
        // Child 5 of each row is the choose button; the current goal, zoo in row 0, shows the
        // selected drawable.
        assertEquals(R.drawable.ft_choose_selected, drawableOf(((ViewGroup) rows.getChildAt(0)).getChildAt(5)));

        click(screen.findViewById(R.id.new_prize));
        Intent newPrize = opened(screen, NewPrize.class);
        assertTrue(newPrize.getBooleanExtra("fromAvatar", false));
        assertEquals("1", newPrize.getStringExtra("avatar_id"));

        // Unchecking the row's checkbox (child 4) before choosing sends good_behavior false along
        // with the new prize.
        ViewGroup parkRow = (ViewGroup) rows.getChildAt(1);
        ((CheckBox) parkRow.getChildAt(4)).setChecked(false);
        click(parkRow.getChildAt(5));
        assertEquals(park, server.avatars.get("1").getString("prize_id"));
        assertFalse(server.avatars.get("1").getBoolean("good_behavior"));
        assertEquals("Park", helper.getAvatarById("1").getPrize().getName());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // After recreation the selection follows the newly chosen park in row 1.
        ChooseGoal rotated = rotated(running(ChooseGoal.class, "avatar_id", "1"));
        rows = (ViewGroup) rotated.findViewById(R.id.content_layout);
        assertEquals(R.drawable.ft_choose_selected, drawableOf(((ViewGroup) rows.getChildAt(1)).getChildAt(5)));
    }

    @Test
    public void tasksShowOnceInColumnsOpenAndDelete() {
        String[] ids = new String[4];
        String[] names = {"Dishes", "Bed", "Toys", "Dog"};
        for (int i = 0; i < 4; i++) {
            // Pictures "0" to "3", 2 points each.
            ids[i] = request.createTask(new Task(null, names[i], "" + i, "2")).getId();
        }
        TasksActivity tasks = start(TasksActivity.class);
        ViewGroup columns = (ViewGroup) tasks.findViewById(R.id.content_layout);
        // Names read back in creation order, each once, although the tasks are laid out in
        // columns.
        assertEquals(asList(names), texts(columns));
        ViewGroup first = (ViewGroup) columns.getChildAt(0);
        // Column 0 holds tasks 0 and 1: child 0 is the first task's picture, child 1 its delete
        // button and child 3 the second task's picture, which opens the edit screen for ids[1].
        click(first.getChildAt(3));
        assertEquals(ids[1], opened(tasks, EditTaskActivity.class).getStringExtra("task_id"));

        // A long click reveals the delete button, which removes the task both on the server and in
        // the cache.
        first.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, first.getChildAt(1).getVisibility());
        click(first.getChildAt(1));
        assertFalse(server.tasks.containsKey(ids[0]));
        assertNull(helper.gettaskById(ids[0]));
        assertEquals("Bed", helper.gettaskById(ids[1]).getName());
        // After a deletion the list screen restarts itself.
        opened(tasks, TasksActivity.class);
    }

    @Test
    public void aNewTaskCyclesItsPictureAndOpensItsPlan() throws Exception {
        NewTaskActivity screen = start(NewTaskActivity.class);
        View picture = screen.findViewById(R.id.task_image);
        click(picture);
        click(picture);
        // Each click moves to the next picture, so two clicks from tarea_0 reach tarea_2.
        assertEquals(R.drawable.tarea_2, drawableOf(picture));
        type(screen, R.id.task_name, "Dishes");
        type(screen, R.id.task_points, "5");
        click(screen.findViewById(R.id.saveTask));

        JSONObject task = server.tasks.values().iterator().next();
        // The task is stored with the picture's index as its image, here "2".
        assertEquals("2", task.getString("image"));
        assertEquals("5", task.getString("points"));
        assertEquals(task.getString("id"), opened(screen, EditTaskActivity.class).getStringExtra("task_id"));
        assertEquals("Dishes", helper.gettaskById(task.getString("id")).getName());
        // Four more clicks bring the picture back round to tarea_0.
        for (int i = 0; i < 4; i++) {
            click(picture);
        }
        assertEquals(R.drawable.tarea_0, drawableOf(picture));
    }

    @Test
    public void prizesShowInColumnsOpenAndDeleteWithOneRestart() throws Exception {
        String zoo = request.createPrize("Zoo", "null", 40);
        String park = request.createPrize("Park", "null", 20);
        // Only cinema has a real picture file, used below to check how it is decoded.
        request.createPrize("Cinema", Uri.fromFile(picture()).toString(), 30);
        PrizesActivity prizes = start(PrizesActivity.class);
        ViewGroup columns = (ViewGroup) prizes.findViewById(R.id.content_layout);
        assertEquals(asList("Zoo", "Park", "Cinema"), texts(columns));
        ViewGroup first = (ViewGroup) columns.getChildAt(0);

        first.getChildAt(0).performLongClick();
        click(first.getChildAt(1));
        assertFalse(server.prizes.containsKey(zoo));
        assertNull(helper.getPrizeById(zoo));
        opened(prizes, PrizesActivity.class);
        // Exactly one restart follows the deletion; no second intent is queued.
        assertNull("restarted once", next(prizes));

        ActivityController<PrizesActivity> shown = running(PrizesActivity.class);
        PrizesActivity again = shown.get();
        // With zoo gone, column 0 holds park and cinema, and child 3 is cinema's picture.
        ImageView cinema = (ImageView) ((ViewGroup) ((ViewGroup) again.findViewById(R.id.content_layout)).getChildAt(0)).getChildAt(3);
        Bitmap picture = ((BitmapDrawable) cinema.getDrawable()).getBitmap();
        // The bitmap is decoded scaled down toward the column's size rather than at full size.
        assertTrue("read near the column's size", picture.getWidth() < 400);
        // A pause and resume must not recycle the bitmap still on screen.
        shown.pause().resume();
        assertFalse(picture.isRecycled());
        click(((ViewGroup) ((ViewGroup) again.findViewById(R.id.content_layout)).getChildAt(0)).getChildAt(0));
        assertEquals(park, opened(again, EditPrize.class).getStringExtra("prize_id"));
    }

    @Test
    public void aNewPrizeNeedsALongerNameAndCanBecomeTheGoal() throws Exception {
        family("Ana");
        NewPrize screen = start(NewPrize.class);
        // A three-letter name is refused as too short, while "Zoo trip" is accepted.
        type(screen, R.id.prize_name, "Zoo");
        type(screen, R.id.prize_price, "40");
        click(screen.findViewById(R.id.btn_save));
        assertEquals(app.getString(R.string.too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(server.prizes.isEmpty());
        type(screen, R.id.prize_name, "Zoo trip");
        // An empty price is refused, and nothing reaches the server in either case.
        type(screen, R.id.prize_price, "");
        click(screen.findViewById(R.id.btn_save));
        assertEquals(app.getString(R.string.wrong_price), ShadowToast.getTextOfLatestToast());
        assertTrue(server.prizes.isEmpty());
        type(screen, R.id.prize_price, "40");
        click(screen.findViewById(R.id.user_image));
        pickDocument(screen, next(screen));
        click(screen.findViewById(R.id.btn_save));
        // Ids come from one counter: this prize gets "2" and the next one "3".
        assertEquals("Zoo trip", helper.getPrizeById("2").getName());
        assertTrue(helper.getPrizeById("2").getImage().startsWith(Uri.fromFile(app.getFilesDir()).toString()));
        opened(screen, PrizesActivity.class);

        // With fromAvatar set, the new prize becomes the member's goal and the screen returns to
        // that member's detail instead of the prize list.
        Intent fromAvatar = new Intent(app, NewPrize.class).putExtra("fromAvatar", true).putExtra("avatar_id", "1");
        NewPrize forAna = start(NewPrize.class, fromAvatar);
        type(forAna, R.id.prize_name, "Cinema");
        type(forAna, R.id.prize_price, "30");
        click(forAna.findViewById(R.id.btn_save));
        assertEquals("Cinema", helper.getAvatarById("1").getPrize().getName());
        assertEquals("3", server.avatars.get("1").getString("prize_id"));
        assertEquals("1", opened(forAna, AvatarDetailActivity.class).getStringExtra("avatar_id"));

        // A recreated screen keeps the fromAvatar extras and still sets the goal.
        NewPrize rotated = rotated(running(NewPrize.class, fromAvatar));
        type(rotated, R.id.prize_name, "Museum");
        type(rotated, R.id.prize_price, "10");
        click(rotated.findViewById(R.id.btn_save));
        assertEquals("Museum", helper.getAvatarById("1").getPrize().getName());
        opened(rotated, AvatarDetailActivity.class);
    }

    @Test
    public void aPrizeIsEditedWithItsRotation() throws Exception {
        String zoo = request.createPrize("Zoo", Uri.fromFile(picture()).toString(), 40);
        ActivityController<EditPrize> editing = running(EditPrize.class, "prize_id", zoo);
        EditPrize screen = editing.get();
        assertEquals("40", ((TextView) screen.findViewById(R.id.prize_price)).getText().toString());
        // An empty price is refused and the stored 40 points stay as they were.
        type(screen, R.id.prize_price, "");
        click(screen.findViewById(R.id.btn_save));
        assertEquals(app.getString(R.string.wrong_price), ShadowToast.getTextOfLatestToast());
        assertEquals(40, server.prizes.get(zoo).getInt("points"));

        // The picker is opened before recreation; its result must reach the new instance.
        click(screen.findViewById(R.id.user_image_2));
        Intent chooser = next(screen);
        screen = rotated(editing);
        pickDocument(screen, chooser);
        type(screen, R.id.prize_name, "Zoo trip");
        type(screen, R.id.prize_price, "45");
        click(screen.findViewById(R.id.rotate_image));
        click(screen.findViewById(R.id.rotate_image));
        click(screen.findViewById(R.id.btn_save));

        JSONObject saved = server.prizes.get(zoo);
        assertEquals("Zoo trip", saved.getString("description"));
        assertEquals(45, saved.getInt("points"));
        assertEquals(180, saved.getInt("image_rotation"));
        // The cache keeps the rotation as well as the server.
        assertEquals(180, helper.getPrizeById(zoo).getImage_rotation());
        assertTrue(saved.getString("image").startsWith(Uri.fromFile(app.getFilesDir()).toString()));
        opened(screen, PrizesActivity.class);
    }

    @Test
    public void theFullVersionScreenOpensTheStorePage() {
        AddsActivity adds = start(AddsActivity.class);
        // The button opens a view intent on the store page.
        click(adds.findViewById(R.id.back_my_week));
        Intent store = next(adds);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
    }
}
