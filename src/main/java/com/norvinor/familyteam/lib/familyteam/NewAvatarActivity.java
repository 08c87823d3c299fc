/*
 * Lets the user create an avatar from a typed name and an optional photo. Tapping either image
 * view opens a chooser offering gallery picks plus a camera capture into a timestamped file.
 * onActivityResult shows the result, stores its uri in mCurrentPhotoPath and replaces it with the
 * uri returned by helper.resizeImages. The save button plays a sound and waits 500 ms, then
 * savePlayer starts createAvatar, which registers the name, photo uri and stored access token with
 * the server and on success returns RESULT_OK and finishes. helper and pop are created in
 * onPostCreate, and every tap handler uses them.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.RoundedImageView;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewAvatarActivity extends ActionBarActivity {

    /**
     * Created in onPostCreate; used by savePlayer, createAvatar and onActivityResult.
     */
    HelperMethods helper;
    /**
     * Stays null until a picture comes back; createAvatar then sends the text "null" in its place.
     */
    Uri mCurrentPhotoPath = null;
    /**
     * The tap sound for the save button and both image views; released in onDestroy.
     */
    MediaPlayer pop;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_player);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        helper = new HelperMethods(this);

        TextView name = (TextView) findViewById(R.id.name);
        TextView image = (TextView) findViewById(R.id.image);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/HVDComicSerifPro.otf");
        name.setTypeface(font);
        image.setTypeface(font);

        pop = MediaPlayer.create(getApplicationContext(), R.raw.pop);

        // Save Trigger
        final Button save = (Button) findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // play pop sound
                pop.start();
                // The pressed background shows for 500 ms before it is restored and the save runs.
                // The button takes no taps meanwhile, so quick repeated taps start one createAvatar,
                // whose dialog then covers the screen.
                v.setEnabled(false);
                v.setBackgroundResource(R.drawable.btn_create_pressed);
                // Created on the main thread, so the delayed runnable also runs there and may
                // touch the views.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.btn_create);
                        v.setEnabled(true);
                        savePlayer();
                    }
                }, 500);
            }
        });

        final RoundedImageView user_image = (RoundedImageView) findViewById(R.id.user_image_2);
        final ImageView default_image = (ImageView) findViewById(R.id.user_image);

        // Both views open the same chooser, so a tap works whether the photo or the default image
        // is the one visible.
        user_image.setOnClickListener(imageListener);
        default_image.setOnClickListener(imageListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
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
        } else if (id == R.id.home) {
            //create intent
            Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
            // With CLEAR_TOP an existing HomeActivity is brought forward and the activities above
            // it are closed instead of stacking a new copy.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //Start activity
            startActivity(homeIntent);
        } else {
            home_return = super.onOptionsItemSelected(item);
        }
        return home_return;
    }

    /**
     * Reads the name field at the moment of saving, while the photo comes from mCurrentPhotoPath
     * as last set by onActivityResult.
     */
    public void savePlayer() {
        // get the player_name
        EditText name = (EditText) findViewById(R.id.player_name);

        String playerName = name.getText().toString();

        // Only an empty name is refused, so a name made of spaces is still sent.
        if (!playerName.equalsIgnoreCase("")) {
            // send to the server
            new createAvatar().execute(playerName);

        } else {
            helper.toastText("Introduce un nombre");
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_new_player, container, false);
            return rootView;
        }
    }

    /**
     * Registers the avatar in three steps: onPreExecute shows the modal dialog on the main thread,
     * doInBackground sends the request on a worker thread, and onPostExecute acts on the returned
     * flag. params[0] is the player name passed by savePlayer.
     */
    private class createAvatar extends AsyncTask<String, Void, Boolean> {

        HelperHttpRequest request;
        ProgressDialog dialog;


        @Override
        protected void onPreExecute() {
            request = new HelperHttpRequest(getApplicationContext());
            dialog = ProgressDialog.show(NewAvatarActivity.this, getResources().getString(R.string.creating), getResources().getString(R.string.register_avatar), true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Arguments are the name, the photo uri as text or "null", and the access_token
            // preference.
            return request.registerAvatar(params[0], (mCurrentPhotoPath == null) ? "null" : mCurrentPhotoPath.toString(), helper.readPreferences("access_token"));
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On false the screen stays open with the entered data, and only the dialog is closed.
            if (result) {
                Intent i = new Intent();
                // call this to finish the current activity
                NewAvatarActivity.this.setResult(RESULT_OK, i);
                NewAvatarActivity.this.finish();
            }
            dialog.dismiss();
        } //end OnPost

    } // end AsynkTask

    /**
     * The camera's output file, replaced on each image tap; onActivityResult does nothing while it
     * is still null.
     */
    File _file;

    View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pop.start();

            Intent pickIntent;
            // Before KitKat a plain GET_CONTENT picker is used; from KitKat on
            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks for documents that can be opened as
            // streams.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                pickIntent = new Intent();
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");
            } else {
                pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickIntent.setType("image/*");
            }

            final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File _dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            if (!_dir.exists()) {
                _dir.mkdirs();
            }

            // The stamp has one-second resolution, so two taps within the same second produce the
            // same file name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The name follows myPhoto_yyyyMMdd_HHmmss.jpg.
            _file = new File(_dir, "myPhoto_" + timeStamp + ".jpg");
            // With EXTRA_OUTPUT the camera writes the picture to _file and its result intent
            // carries no data uri, which is how onActivityResult tells a photo from a pick.
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_file));
            String pickTitle = "Select or take a new Picture";
            Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
            // EXTRA_INITIAL_INTENTS puts the camera next to the pickers in the one chooser.
            chooserIntent.putExtra
                    (
                            Intent.EXTRA_INITIAL_INTENTS,
                            new Intent[]{takePhotoIntent}
                    );

            startActivityForResult(chooserIntent, SELECT_PICTURE);
        }
    };

    /**
     * Request code matched in onActivityResult to recognise the chooser's result.
     */
    private static final int SELECT_PICTURE = 1;

    //format the returned image
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scan broadcast for _file goes out before the request and result codes are checked,
        // so it is also sent on cancel or after a gallery pick.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        if (_file != null) {
            Uri contentUri = Uri.fromFile(_file);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);

            if (requestCode == SELECT_PICTURE) {
                if (resultCode == RESULT_OK) {

                    String imageFilePath = "";

                    RoundedImageView myImage = (RoundedImageView) findViewById(R.id.user_image_2);
                    ImageView default_image = (ImageView) findViewById(R.id.user_image);
                    default_image.setVisibility(View.INVISIBLE);
                    // A null intent, or one without a uri, means the camera was used, so the uri
                    // of _file is shown and kept.
                    if (data == null || data.getData() == null) {
                        // photo taken with the camera
                        myImage.setImageURI(contentUri);
                        mCurrentPhotoPath = contentUri;

                    } else {
                        Uri _uri = data.getData();
                        //User had pick an image. A document without a file path leaves
                        //imageFilePath "", and resizeImages reads the uri.
                        Cursor cursor = getContentResolver().query(_uri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
                        if (cursor != null) {
                            // Column 0 is the DATA column, since it is the only one projected in
                            // the query.
                            if (cursor.moveToFirst() && cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DATA) >= 0) {
                                //Link to the image
                                imageFilePath = cursor.getString(0);
                            }
                            cursor.close();
                        }
                        myImage.setImageURI(_uri);
                        mCurrentPhotoPath = _uri;
                    }

                    // Every chosen picture is shown turned by a fixed 90 degrees, whatever its
                    // source.
                    myImage.setRotation(90);

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int width = displaymetrics.widthPixels;

                    // The target size is a fifth of the screen width; for example a 1080 px wide
                    // screen gives 216. The uri that resizeImages returns replaces
                    // mCurrentPhotoPath and is what createAvatar later sends.
                    mCurrentPhotoPath = helper.resizeImages(mCurrentPhotoPath, imageFilePath, width / 5);

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player created in onPostCreate; after release it cannot be started again.
        pop.release();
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

} // end class
