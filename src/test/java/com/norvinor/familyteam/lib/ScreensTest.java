/*
 * Walks the navigation and daily-check screens under Robolectric: login, home, team list, avatar
 * detail, task planning, settings and help. The avatar detail test checks a day with a behaviour
 * choice and selected task tiles, reads the reward dialog, and confirms that the day is read-only
 * on later visits. The planning test taps calendar cells on EditTaskActivity and, by taking the
 * task off the test server so a request fails, checks that the cell's state rolls back. Members
 * created by family get ids from "1" in order, request drives the server, and helper reads the
 * local cache.
 */
package com.norvinor.familyteam.lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norvinor.familyteam.lib.familyteam.AvatarDetailActivity;
import com.norvinor.familyteam.lib.familyteam.ChooseGoal;
import com.norvinor.familyteam.lib.familyteam.EditAvatar;
import com.norvinor.familyteam.lib.familyteam.EditTaskActivity;
import com.norvinor.familyteam.lib.familyteam.HelpActivity;
import com.norvinor.familyteam.lib.familyteam.HomeActivity;
import com.norvinor.familyteam.lib.familyteam.LoginActivity;
import com.norvinor.familyteam.lib.familyteam.MyWeekActivity;
import com.norvinor.familyteam.lib.familyteam.NewAvatarActivity;
import com.norvinor.familyteam.lib.familyteam.PrizesActivity;
import com.norvinor.familyteam.lib.familyteam.SettingsActivity;
import com.norvinor.familyteam.lib.familyteam.TasksActivity;
import com.norvinor.familyteam.lib.familyteam.TeamActivity;
import com.norvinor.familyteam.lib.helpers.CustomCalendar;
import com.norvinor.familyteam.lib.helpers.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Host {

    /**
     * One flag per weekday, Monday first; all true, so tasks are planned for today whatever day it
     * is.
     */
    static final Boolean[] EVERY_DAY = {true, true, true, true, true, true, true};

    @Test
    public void logInKeepsTheTokenAndOpensHome() {
        LoginActivity login = start(LoginActivity.class);
        // Logging in with both fields empty stops at a toast.
        click(login.findViewById(R.id.btn_login));
        assertEquals(app.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast());

        type(login, R.id.email, "mum@example.org");
        type(login, R.id.password, "secret");
        click(login.findViewById(R.id.btn_login));
        // A successful login stores the access token in the preferences.
        assertNotNull(helper.readPreferences("access_token"));
        opened(login, HomeActivity.class);
    }

    @Test
    public void homeOpensTheTeamTheTasksAndThePrizes() {
        HomeActivity home = start(HomeActivity.class);
        click(home.findViewById(R.id.btn_team));
        opened(home, TeamActivity.class);
        click(home.findViewById(R.id.btn_tasks));
        opened(home, TasksActivity.class);
        click(home.findViewById(R.id.btn_prizes));
        opened(home, PrizesActivity.class);
    }

    @Test
    public void theTeamOpensAnAvatarAndRefreshesAfterANewOne() {
        family("Ana", "Leo");
        TeamActivity team = start(TeamActivity.class);
        LinearLayout list = (LinearLayout) team.findViewById(R.id.avatars_list);
        assertEquals(asList("Ana", "Leo"), texts(list));

        click(list.getChildAt(1));
        assertEquals("2", opened(team, AvatarDetailActivity.class).getStringExtra("avatar_id"));

        click(team.findViewById(R.id.btn_new_avatar));
        Intent newAvatar = opened(team, NewAvatarActivity.class);
        // Registers the new member directly, then hands the team screen the result
        // NewAvatarActivity would return; on RESULT_OK the list must reload and show the third
        // member.
        request.registerAvatar("Eva", "null", helper.readPreferences("access_token"));
        shadowOf(team).receiveResult(newAvatar, Activity.RESULT_OK, new Intent());
        assertEquals(asList("Ana", "Leo", "Eva"), texts(list));
    }

    @Test
    public void anAvatarOpensItsScreensAndTodaysCheck() {
        family("Ana");
        AvatarDetailActivity detail = start(AvatarDetailActivity.class, "avatar_id", "1");
        assertEquals("Ana", ((TextView) detail.findViewById(R.id.user_name)).getText().toString());

        click(detail.findViewById(R.id.btn_edit_avatar));
        assertEquals("1", opened(detail, EditAvatar.class).getStringExtra("avatar_id"));
        click(detail.findViewById(R.id.btn_my_week));
        assertEquals("1", opened(detail, MyWeekActivity.class).getStringExtra("avatar_id"));
        click(detail.findViewById(R.id.btn_choose_goal));
        // Choose goal is started for a result, so its intent is read from the for-result queue.
        assertEquals("1", shadowOf(detail).getNextStartedActivityForResult().intent.getStringExtra("avatar_id"));
    }

    @Test
    public void aDayIsCheckedSentRewardedAndThenReadOnly() throws Exception {
        // Dishes is worth 5 and bed 3; the goals cost 10, 3 and 0 for members 1, 2 and 3.
        family("Ana", "Leo", "Max");
        String dishes = request.createTask(new Task(null, "Dishes", "0", "5")).getId();
        String bed = request.createTask(new Task(null, "Bed", "1", "3")).getId();
        for (String avatar : new String[] {"1", "2", "3"}) {
            request.editPlanification(dishes, avatar, EVERY_DAY);
            request.editPlanification(bed, avatar, EVERY_DAY);
        }
        request.choosePrize(helper.getAvatarById("1"), request.createPrize("Zoo", "null", 10), true);
        request.choosePrize(helper.getAvatarById("2"), request.createPrize("Ice cream", "null", 3), true);
        request.choosePrize(helper.getAvatarById("3"), request.createPrize("Sticker", "null", 0), true);

        // Recreated before anything is selected; saving with no choice at all gives the
        // must_select toast.
        AvatarDetailActivity detail = rotated(running(AvatarDetailActivity.class, "avatar_id", "1"));
        click(detail.findViewById(R.id.btn_save));
        assertEquals(app.getString(R.string.must_select), ShadowToast.getTextOfLatestToast());
        // Behaviour well, then the first task tile; tile view ids are 1000 plus the task's
        // position, so 1000 is dishes.
        click(detail.findViewById(R.id.well));
        click(detail.findViewById(1000));
        click(detail.findViewById(R.id.btn_save));

        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals("5", ((TextView) reward.findViewById(R.id.points)).getText().toString());
        // 5 of the zoo's 10 points gives 50 percent progress.
        assertEquals(50, ((ProgressBar) reward.findViewById(R.id.progressBar)).getProgress());
        // 5 is below the price of 10, so the title is the good-check message rather than goal
        // completed.
        assertEquals(app.getString(R.string.verification_good), ((TextView) reward.findViewById(R.id.title)).getText().toString());
        assertEquals(5, server.avatars.get("1").getInt("points"));
        // Choosing well is sent as behavior 3.
        assertEquals(3, server.validations.values().iterator().next().getInt("behavior"));
        assertEquals(View.GONE, detail.findViewById(R.id.btn_save).getVisibility());

        AvatarDetailActivity leo = start(AvatarDetailActivity.class, "avatar_id", "2");
        // Leo picks bad and tile 1001 (bed, 3 points), which meets the ice cream's price of 3, so
        // the goal is completed.
        click(leo.findViewById(R.id.bad));
        click(leo.findViewById(1001));
        click(leo.findViewById(R.id.btn_save));
        reward = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.goal_completed), ((TextView) reward.findViewById(R.id.title)).getText().toString());

        // On a later visit the day is read-only: save hidden, done text shown, behaviour buttons
        // inert.
        AvatarDetailActivity again = start(AvatarDetailActivity.class, "avatar_id", "1");
        assertEquals(View.GONE, again.findViewById(R.id.btn_save).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.done_text).getVisibility());
        assertFalse(again.findViewById(R.id.well).hasOnClickListeners());

        // Max chooses only a behaviour and no task; that is enough to save, and 0 points still
        // complete a goal priced 0.
        AvatarDetailActivity max = start(AvatarDetailActivity.class, "avatar_id", "3");
        click(max.findViewById(R.id.soso));
        click(max.findViewById(R.id.btn_save));
        reward = ShadowDialog.getLatestDialog();
        assertEquals("0", ((TextView) reward.findViewById(R.id.points)).getText().toString());
        assertEquals(app.getString(R.string.goal_completed), ((TextView) reward.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, max.findViewById(R.id.btn_save).getVisibility());
    }

    @Test
    public void theEighthTileOfADaySitsBelowTheCaptionOfItsColumn() {
        family("Ana");
        // Eight tasks, all planned every day, so the day shows eight tiles.
        for (int i = 0; i < 8; i++) {
            request.editPlanification(request.createTask(new Task(null, "Task " + i, "0", "1")).getId(), "1", EVERY_DAY);
        }
        AvatarDetailActivity detail = start(AvatarDetailActivity.class, "avatar_id", "1");
        // Tiles sit in rows of four: tile 1000+i from i = 4 is placed below the view with id
        // 2000+i-4, the caption under tile i-4; for example tile 1007 sits below 2003.
        for (int i = 4; i < 8; i++) {
            int[] rules = ((RelativeLayout.LayoutParams) detail.findViewById(1000 + i).getLayoutParams()).getRules();
            assertEquals(2000 + i - 4, rules[RelativeLayout.BELOW]);
        }
    }

    @Test
    public void aTaskIsPlannedPerAvatarAndARefusedDayRollsBack() throws Exception {
        family("Ana", "Leo");
        String dishes = request.createTask(new Task(null, "Dishes", "0", "5")).getId();
        EditTaskActivity plan = start(EditTaskActivity.class, "task_id", dishes);
        TableLayout calendar = (TableLayout) plan.findViewById(R.id.calendar_tasks);
        // One row per family member.
        assertEquals(2, calendar.getChildCount());
        ViewGroup ana = (ViewGroup) calendar.getChildAt(0);

        // Row child 1 is Monday, child 2 Tuesday and so on, and each cell's child 1 is its
        // tappable picture; plans are stored on the server under "task/member".
        click(((ViewGroup) ana.getChildAt(1)).getChildAt(1));
        assertTrue(server.plans.get(dishes + "/1")[0]);
        // With the task taken off the server, the Tuesday update is refused.
        JSONObject task = server.tasks.remove(dishes);
        click(((ViewGroup) ana.getChildAt(2)).getChildAt(1));
        server.tasks.put(dishes, task);
        // The Wednesday update sends the row's days; Tuesday is false because the refused tap was
        // rolled back locally.
        click(((ViewGroup) ana.getChildAt(3)).getChildAt(1));
        boolean[] days = server.plans.get(dishes + "/1");
        assertTrue(days[0]);
        assertFalse("the refused Tuesday was rolled back", days[1]);
        assertTrue(days[2]);
        assertFalse(server.plans.containsKey(dishes + "/2"));

        // The same applies to clearing: a refused tap on a planned Monday leaves it planned, both
        // on the server and in the cell's picture.
        View monday = ((ViewGroup) ana.getChildAt(1)).getChildAt(1);
        server.tasks.remove(dishes);
        click(monday);
        server.tasks.put(dishes, task);
        click(((ViewGroup) ana.getChildAt(4)).getChildAt(1));
        assertTrue("the refused clearing was rolled back", server.plans.get(dishes + "/1")[0]);
        assertNotNull(((ImageView) monday).getDrawable());

        // A hand-built calendar with one row for Leo and no planned days, to check cell width and
        // that a tap plans Leo's Monday.
        CustomCalendar built = new CustomCalendar(plan, false);
        HashMap<String, Object> leo = new HashMap<>();
        leo.put("user_id", "2");
        leo.put("name", "Leo");
        leo.put("rotate", "0");
        leo.put("days", new Boolean[] {false, false, false, false, false, false, false});
        built.addContent(Integer.parseInt(dishes), R.drawable.tarea_0_mini, new ArrayList<HashMap>(asList(leo)));
        View leoMonday = ((ViewGroup) ((ViewGroup) built.getChildAt(0)).getChildAt(1)).getChildAt(1);
        assertTrue(leoMonday.getLayoutParams().width > 0);
        click(leoMonday);
        assertTrue(server.plans.get(dishes + "/2")[0]);

        // Opening the plan screen while the task is missing shows the loading_failed toast.
        server.tasks.remove(dishes);
        start(EditTaskActivity.class, "task_id", dishes);
        assertEquals(app.getString(R.string.loading_failed), ShadowToast.getTextOfLatestToast());
        server.tasks.put(dishes, task);

        // Two taps in different rows are queued before either runs, Friday for Ana and Saturday
        // for Leo; each request must carry only its own row's days, so Ana's Saturday stays false.
        List<Runnable> later = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        click(((ViewGroup) ana.getChildAt(5)).getChildAt(1));
        click(((ViewGroup) ((ViewGroup) calendar.getChildAt(1)).getChildAt(6)).getChildAt(1));
        later.forEach(Runnable::run);
        idle();
        assertTrue(server.plans.get(dishes + "/1")[4]);
        assertFalse("each tap sends its own member's days", server.plans.get(dishes + "/1")[5]);
        assertTrue(server.plans.get(dishes + "/2")[5]);
    }

    @Test
    public void settingsSaveTheServerAddress() {
        SettingsActivity settings = start(SettingsActivity.class);
        // The field starts with the saved server address.
        assertEquals(helper.readPreferences("server"), ((TextView) settings.findViewById(R.id.server_address)).getText().toString());
        type(settings, R.id.server_address, "http://localhost:8081/");
        click(settings.findViewById(R.id.btn_save_settings));
        assertEquals("http://localhost:8081/", helper.readPreferences("server"));
    }

    @Test
    public void helpShowsTheHelpText() {
        HelpActivity help = start(HelpActivity.class);
        // The help screen shows the whole help text in a single text view.
        assertEquals(asList(app.getString(R.string.help_text)), texts(help.findViewById(R.id.help_text)));
    }
}
