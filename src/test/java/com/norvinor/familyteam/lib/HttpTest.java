/*
 * Exercises the request layer directly against the test server and the local preferences cache.
 * One test checks that a server which refuses a request, or has been stopped, yields empty, null
 * or false results and leaves the cached avatars and items untouched. The other plans two tasks
 * for every day, validates one of them for today, and follows the reward through the calendar, the
 * validation record and the cached avatar's points.
 */
package com.norvinor.familyteam.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norvinor.familyteam.lib.helpers.Prize;
import com.norvinor.familyteam.lib.helpers.Task;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest extends Host {

    /**
     * One flag per weekday, Monday first, matching how plan arrays are indexed below; all true, so
     * both tasks are planned for whatever day the test runs.
     */
    private static final Boolean[] EVERY_DAY = {true, true, true, true, true, true, true};

    @Test
    public void aRefusingOrUnreachableServerGivesFailureAndLeavesTheCache() {
        family("Ana");
        String prize_id = request.createPrize("Zoo", "null", 40);
        // Snapshots taken before any failing call; the last two assertions compare against them to
        // show that failures write nothing to the cache.
        String avatars = helper.readPreferences("avatars");
        String items = helper.readPreferences("items");

        // The server is still running here, so these failures are refusals: a token it never
        // issued and a prize id "99" that was never created.
        assertFalse(request.registerAvatar("Leo", "null", "a token it never gave"));
        Prize unknown = new Prize("99", "Park", "null", 0, 10);
        assertFalse(request.editPrize(unknown));
        assertFalse(request.choosePrize(helper.getAvatarById("1"), "99", true));

        // From here on every call finds no server; each kind of call signals failure its own way:
        // createPrize returns an empty id, createTask and the two getters return null, and the
        // rest return false.
        server.stop();
        assertEquals("", request.createPrize("Cinema", "null", 30));
        assertNull(request.createTask(new Task(null, "Dishes", "0", "5")));
        assertFalse(request.choosePrize(helper.getAvatarById("1"), prize_id, true));
        assertFalse(request.deletePrize(prize_id));
        assertFalse(request.login("mum@example.org", "secret"));
        assertNull(request.getCalendar("1"));
        assertNull(request.getValidation("1"));
        assertEquals(avatars, helper.readPreferences("avatars"));
        assertEquals(items, helper.readPreferences("items"));
    }

    @Test
    public void aValidationEarnsTheDoneTasksPointsAndMarksTheCalendar() throws Exception {
        family("Ana");
        String dishes = request.createTask(new Task(null, "Dishes", "0", "5")).getId();
        String bed = request.createTask(new Task(null, "Bed", "1", "3")).getId();
        request.editPlanification(dishes, "1", EVERY_DAY);
        request.editPlanification(bed, "1", EVERY_DAY);
        // ISO day of week, 1 for Monday up to 7 for Sunday, so today - 1 is the index into the
        // seven-entry plan arrays.
        int today = LocalDate.now().getDayOfWeek().getValue();

        // Only the dishes task (5 points) is reported done; bed stays planned but unsent.
        JSONObject validation = new JSONObject().put("date", LocalDate.now().toString()).put("avatar_id", "1")
                .put("behavior", 3).put("tasks", new JSONArray().put(new JSONObject().put("activity_id", Integer.parseInt(dishes))));
        JSONObject reward = request.createPlanification(validation);

        assertEquals(5, reward.getJSONArray("tasks").getJSONObject(0).getJSONObject("rewards").getInt("points"));
        // A second validation for the same avatar and date is refused, so the same day cannot earn
        // points twice.
        assertNull("a day is sent once", request.createPlanification(validation));
        JSONObject calendar = request.getCalendar("1");
        assertEquals(5, calendar.getInt("points"));
        assertEquals(today, calendar.getInt("day"));
        // For today the done dishes task is marked 2 and the planned but undone bed task 1.
        assertEquals(2, calendar.getJSONArray("tasks").getJSONObject(0).getJSONArray("plan").getInt(today - 1));
        assertEquals(1, calendar.getJSONArray("tasks").getJSONObject(1).getJSONArray("plan").getInt(today - 1));
        JSONObject again = request.getValidation("1");
        assertEquals(true, again.getBoolean("done"));
        // The cached avatar shows the same 5 points, so a validation also refreshes the local
        // cache.
        assertEquals(5, helper.getAvatarById("1").getPoints());
    }
}
