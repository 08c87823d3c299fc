/*
 * Collects a task name, a points value and one of six task images, then creates the task on the
 * server and opens it for editing. Tapping the task image cycles through the drawables tarea_0 to
 * tarea_5 and keeps the index in image_int. The save image plays a sound, shows a press effect and
 * after 500 ms starts the createTask AsyncTask. That task shows a progress dialog, sends the task
 * built from the form and, on success, opens EditTaskActivity with the returned id.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.Task;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

public class NewTaskActivity extends ActionBarActivity {
    MediaPlayer pop;
    ImageView saveTask;
    /**
     * Index of the chosen task image, 0 to 5; it is reset to 0 in onPostCreate and sent to the
     * server as a string.
     */
    int image_int;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);
        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // first creation to avoid a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Known items start their activity and return true; other ids go to the superclass.
        if(id == R.id.settings){
            Intent intent = new Intent(getApplicationContext(),SettingsActivity.class);
            startActivity(intent);
        }else if(id == R.id.help){
            Intent intent = new Intent(getApplicationContext(),HelpActivity.class);
            startActivity(intent);
        }else if(id == R.id.exit){
            Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
            startActivity(intent);
        }else if(id == R.id.home){
            Intent intent = new Intent(getApplicationContext(),HomeActivity.class);
            // CLEAR_TOP brings an existing HomeActivity to the front and finishes the activities
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);

        // The sound player is created here and released in onDestroy.
        pop = MediaPlayer.create(getApplicationContext(), R.raw.pop);

        image_int=0;

        //Load Texts
        TextView name = (TextView) findViewById(R.id.name);
        TextView points = (TextView) findViewById(R.id.points);

        //Change font
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HVDComicSerifPro.otf");
        name.setTypeface(myTypeface);
        points.setTypeface(myTypeface);

        saveTask = (ImageView) findViewById(R.id.saveTask);
        saveTask.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                pop.start();
                // ft_ok is shown at once and ft_ok_pressed after 500 ms, at the moment task
                // creation starts.
                v.setBackgroundResource(R.drawable.ft_ok);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.ft_ok_pressed);

                        new createTask().execute();
                    }
                }, 500);
            }
        });

        ImageView image_task = (ImageView) findViewById(R.id.task_image);
        image_task.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                // Cycle through the task images tarea_0 .. tarea_5
                if(image_int+1>5){
                    image_int=0;
                }else{
                    image_int++;
                }
                // The drawable is looked up by name, so resources tarea_0 to tarea_5 must exist in
                // the package; getIdentifier returns 0 for a name it cannot find.
                v.setBackgroundResource(getResources().getIdentifier("tarea_"+image_int,"drawable",getPackageName()));
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        pop.release();
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean DEVELOPER_MODE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!DEVELOPER_MODE){
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        boolean DEVELOPER_MODE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!DEVELOPER_MODE){
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    /**
     * Runs the server call off the main thread. Fields set in one step are read in a later one;
     * task_id is filled in doInBackground and read in onPostExecute.
     */
    private class createTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog dialog;
        HelperHttpRequest request;
        String task_id;
        @Override
        protected void onPreExecute() {
            request = new HelperHttpRequest(getApplicationContext());
            // The dialog is indeterminate and shown before the request starts, covering the screen
            // until onPostExecute dismisses it.
            dialog = ProgressDialog.show(NewTaskActivity.this,getResources().getString(R.string.creating), getResources().getString(R.string.creating_task), true);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            EditText txt_name = (EditText) findViewById(R.id.task_name);
            EditText txt_points = (EditText) findViewById(R.id.task_points);

            // The id is null because the server assigns it; the returned Task carries that id, and
            // a null return means creation failed.
            Task task = new Task(null,txt_name.getText().toString(),""+image_int,txt_points.getText().toString());
            task = request.createTask(task);
            Boolean success = false;
            if(task!=null){
                task_id=task.getId();
                success = true;
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the new task opens for editing and this screen finishes; on failure the
            // user stays here with no message. The dialog is dismissed in both cases.
            if (result) {
                Intent myIntent = new Intent(getApplicationContext(), EditTaskActivity.class);
                myIntent.putExtra("task_id", task_id);
                startActivity(myIntent);
                finish();
            }
            dialog.dismiss();
        }

    }


    /**
     * Only inflates fragment_new_task into the container.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_new_task, container, false);
            return rootView;
        }
    }
}
