/*
 * Shows one avatar's week. onCreate reads the avatar_id extra, and onPostCreate sets the comic
 * font on the labels, shows the avatar's photo or a default image and starts the getCalendar task.
 * That task fetches the calendar JSON for avatar_id off the main thread. Back on the main thread
 * it adds each task's weekly plan and icons to the UserCalendar view and writes the points into
 * txt_points. The task, its progress dialog and txt_points are shared with onDestroy, which
 * cancels the task and dismisses the dialog, while the menu opens settings, help, login or the
 * home screen.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.Avatar;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.RoundedImageView;
import com.norvinor.familyteam.lib.helpers.Task;
import com.norvinor.familyteam.lib.helpers.UserCalendar;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWeekActivity extends ActionBarActivity {
    /**
     * Bound in onPostCreate and written by getCalendar.onPostExecute once the calendar arrives;
     * set to null in onDestroy.
     */
    TextView txt_points;
    /**
     * Id of the avatar whose week is shown, read from the launching intent; both the local avatar
     * lookup and the server request use it.
     */
    String avatar_id;
    getCalendar calendar_task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_week);
        // On recreation the fragment manager restores the fragment by itself, so it is added only
        // on the first creation to avoid a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        avatar_id = this.getIntent().getStringExtra("avatar_id");

        // Home Button
        this.getSupportActionBar().setHomeButtonEnabled(true);

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HVDComicSerifPro.otf");
        TextView txt_points_to_be_won = (TextView) findViewById(R.id.points_to_be_won);
        txt_points = (TextView) findViewById(R.id.points);
        TextView txt_monday = (TextView) findViewById(R.id.monday);
        TextView txt_tuesday = (TextView) findViewById(R.id.tuesday);
        TextView txt_wednesday = (TextView) findViewById(R.id.wednesday);
        TextView txt_thursday = (TextView) findViewById(R.id.thursday);
        TextView txt_friday = (TextView) findViewById(R.id.friday);
        TextView txt_saturday = (TextView) findViewById(R.id.saturday);
        TextView txt_sunday = (TextView) findViewById(R.id.sunday);
        TextView txt_assign_tasks = (TextView) findViewById(R.id.assign_tasks);

        txt_points_to_be_won.setTypeface(myTypeface);
        txt_points.setTypeface(myTypeface);
        txt_monday.setTypeface(myTypeface);
        txt_tuesday.setTypeface(myTypeface);
        txt_wednesday.setTypeface(myTypeface);
        txt_thursday.setTypeface(myTypeface);
        txt_friday.setTypeface(myTypeface);
        txt_saturday.setTypeface(myTypeface);
        txt_sunday.setTypeface(myTypeface);
        txt_assign_tasks.setTypeface(myTypeface);

        txt_assign_tasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tasks view
                Intent tasks_activity = new Intent(getApplicationContext(), TasksActivity.class);
                startActivity(tasks_activity);
            }
        });

        HelperMethods helper = new HelperMethods(getApplicationContext());
        ImageView default_image = (ImageView) findViewById(R.id.user_image);
        RoundedImageView user_image = (RoundedImageView) findViewById(R.id.user_image_2);

        // getAvatarById returns the stored Avatar for avatar_id; its image string is parsed as a
        // uri, and when usable the rounded view shows it while the plain view is hidden.
        Avatar avatar = helper.getAvatarById(avatar_id);
        Uri image_uri = Uri.parse(avatar.getImage());
        // A uri whose text contains "null" anywhere counts as no photo and gets the default image.
        if (image_uri != null && !image_uri.toString().contains("null")) {
            // show the image
            default_image.setVisibility(View.INVISIBLE);
            Bitmap bmp;
            try {
                // Reads the photo through the content resolver, so content: and file: uris are
                // both opened; a missing file raises FileNotFoundException, an IOException, which
                // lands in the catch below.
                InputStream input = getApplicationContext().getContentResolver().openInputStream(image_uri);
                bmp = BitmapFactory.decodeStream(input);
                input.close();
                user_image.setImageBitmap(bmp);
                // The rotation stored with the avatar is applied to the view, not to the bitmap
                // itself.
                user_image.setRotation(avatar.getImage_rotation());
            } catch (IOException e) {
                // display the default image
                default_image.setImageResource(R.drawable.rounded_default);
                default_image.setVisibility(View.VISIBLE);
            }
        } else {
            // display the default image
            default_image.setImageResource(R.drawable.rounded_default);
            default_image.setVisibility(View.VISIBLE);
        }
        // The load starts only after txt_points is bound, because onPostExecute writes the total
        // points into it. onDestroy cancels it.
        calendar_task = new getCalendar();
        calendar_task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Stays true for every item handled here, telling the framework the selection was
        // consumed.
        boolean home_return = true;
        if (id == R.id.settings) {
            //create intent
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            //Start activity
            startActivity(settingsIntent);
        } else if (id == R.id.help) {
            //create intent
            Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
            //Start activity
            startActivity(helpIntent);
        } else if (id == R.id.exit) {
            //create intent
            Intent exitIntent = new Intent(getApplicationContext(), LoginActivity.class);
            //Start activity
            startActivity(exitIntent);
        } else if (id == R.id.home || id == android.R.id.home) {
            //create intent
            Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
            // With CLEAR_TOP an existing HomeActivity in the task is brought forward and the
            // activities above it, this one included, are closed instead of stacking a new copy.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //Start activity
            startActivity(homeIntent);
        } else {
            // Items not handled here fall through to the default handling.
            home_return = super.onOptionsItemSelected(item);
        }
        return home_return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A calendar still loading is dropped with its dialog, whose window goes with this screen.
        calendar_task.cancel(true);
        calendar_task.dialog.dismiss();
        txt_points = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // track only non-debuggable builds
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_my_week, container, false);
            return rootView;
        }
    }


    /**
     * Loads the calendar in three steps: onPreExecute builds the request and helper and shows the
     * modal dialog on the main thread, doInBackground does the network call on a worker thread,
     * and onPostExecute fills the views back on the main thread. Parameters passed to execute are
     * not read.
     */
    private class getCalendar extends AsyncTask<String, Void, JSONObject> {

        HelperHttpRequest request;
        /**
         * Also dismissed by onDestroy; it is assigned in onPreExecute, which execute runs
         * synchronously on the main thread.
         */
        ProgressDialog dialog;
        HelperMethods helper;

        @Override
        protected void onPreExecute() {
            request = new HelperHttpRequest(getApplicationContext());
            dialog = ProgressDialog.show(MyWeekActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.loading_calendar), true);
            helper = new HelperMethods(getApplicationContext());
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs on a worker thread; a null return reaches onPostExecute and is handled there as
            // a failure.
            return request.getCalendar(avatar_id);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Any failure here, including a null result or a missing key, ends the loop and is told.
            // Tasks already added stay on the calendar, and the dialog is still dismissed below.
            try {

                JSONArray tasks_json = result.getJSONArray("tasks");

                // The same points value goes into every task's map and, after the loop, into
                // txt_points.
                String points = result.getString("points");
                Integer day = result.getInt("day");

                for (int i = 0; i < tasks_json.length(); i++) {
                    JSONObject task_json = tasks_json.getJSONObject(i);
                    Task task = helper.gettaskById(task_json.getString("task_id"));
                    JSONArray days_json = (JSONArray) task_json.get("plan");
                    // Holds one entry per weekday; a plan with more than seven entries throws and
                    // ends the load in the catch, while a shorter plan leaves the trailing days
                    // null.
                    Integer days[] = new Integer[7];
                    for (int j = 0; j < days_json.length(); j++) {
                        days[j] = days_json.getInt(j);
                    }

                    // load images
                    int image_id = getResources().getIdentifier("tarea_" + task.getImage() + "_mini", "drawable", getPackageName());
                    int image_id_selected = getResources().getIdentifier("tarea_" + task.getImage() + "_mini_si", "drawable", getPackageName());
                    int image_id_pressed = getResources().getIdentifier("tarea_" + task.getImage() + "_mini_no", "drawable", getPackageName());

                    // where to append
                    UserCalendar cale = (UserCalendar) findViewById(R.id.calendar);
                    // A new list is made per task, so each addContent call receives exactly one
                    // task map.
                    ArrayList<HashMap> tasks = new ArrayList<HashMap>();

                    // add the content and refresh
                    HashMap<String, Object> task_map = new HashMap<String, Object>();
                    task_map.put("days", days);
                    // "date" holds the day index from the server.
                    task_map.put("date", day);
                    task_map.put("name", task.getName());
                    task_map.put("points", points);
                    tasks.add(task_map);

                    // Called once per task, in the order of the JSON array.
                    cale.addContent(1, image_id, image_id_selected, image_id_pressed, tasks);
                }
                // Reached only if every task was added without an exception.
                txt_points.setText(points);
            } catch (Exception e) {
                helper.toastText(getResources().getString(R.string.loading_failed));
            }
            // Outside the try, so the dialog closes on success and on failure alike.
            dialog.dismiss();
        } //end OnPost

    } // end AsynkTask


} // end class
