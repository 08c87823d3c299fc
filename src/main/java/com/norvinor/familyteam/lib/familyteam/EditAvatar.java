/*
 * Lets the user rename an avatar and change its picture, then sends the edited avatar to the
 * server. onPostCreate looks the avatar up by id through HelperMethods, fills the name field and
 * the stored picture, and wires the save button and both image views. Tapping an image opens a
 * chooser with a picker plus a camera capture into _file. onActivityResult shows the result,
 * enables rotation and replaces mCurrentPhotoPath with a resized copy. Save copies the name,
 * picture and rotation into the shared avatar and runs the editAvatar task, which opens the
 * avatar's detail screen on success.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.norvinor.familyteam.lib.helpers.Avatar;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.RoundedImageView;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditAvatar extends ActionBarActivity {

    /**
     * Tap sound for the save button and image views; created in onPostCreate and released in
     * onDestroy.
     */
    MediaPlayer pop;
    /**
     * Loaded in onPostCreate; rotate taps and the save button write into it, and the editAvatar
     * task sends it.
     */
    Avatar avatar;
    /**
     * Shows the current picture and is the view that rotate taps turn.
     */
    RoundedImageView user_image;
    /**
     * Request code for the picture chooser; onActivityResult acts only on results carrying it with
     * RESULT_OK.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Null until a picture is chosen, then the uri of its resized copy; while null, save keeps the
     * avatar's stored image.
     */
    Uri mCurrentPhotoPath = null;
    /**
     * Camera output file. It is replaced each time the chooser opens, kept over a recreation, and
     * onActivityResult reads it.
     */
    File _file;
    /**
     * Degrees applied to the picture; seeded from the stored rotation when a picture loads, then
     * stepped by activeRotation.
     */
    int rotation = 0;
    /**
     * Rotate button, looked up and shown by activeRotation, so it stays hidden until a picture is
     * displayed.
     */
    ImageView img_rotate;

    HelperMethods helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_avatar);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Each known item starts another screen and returns true; any other id is passed to the
        // superclass.
        if (id == R.id.settings) {

            Intent nextScreen = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(nextScreen);
        }
        else if (id == R.id.help) {
            Intent nextScreen = new Intent(getApplicationContext(), HelpActivity.class);
            startActivity(nextScreen);
        }
        else if (id == R.id.exit) {
            Intent nextScreen = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(nextScreen);
        }
        else if (id == R.id.home) {
            Intent nextScreen = new Intent(getApplicationContext(), HomeActivity.class);
            // If HomeActivity is already in the back stack, the activities above it are closed
            // instead of a new one being stacked.
            nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextScreen);
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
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

            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_edit_avatar, container, false);
            return rootView;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Created here rather than in onCreate, so onDestroy can release it.
        pop = MediaPlayer.create(getApplicationContext(), R.raw.pop);
        String avatar_id = null;
        // On first launch the id comes from the intent extras; on recreation it is read back from
        // the state that onSaveInstanceState kept, with the camera's file.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                avatar_id= null;
            } else {
                avatar_id= extras.getString("avatar_id");
            }
        } else {
            avatar_id= (String) savedInstanceState.getSerializable("avatar_id");
            _file = (File) savedInstanceState.getSerializable("_file");
        }

        helper = new HelperMethods(this);
        // A null id, from missing extras or a missing key, is passed straight to the lookup.
        avatar = helper.getAvatarById(avatar_id);

        // Without a matching avatar the screen cannot be filled, so it returns to the team screen
        // and closes.
        if(avatar == null) {
            //Something went wrong.
            Intent i = new Intent(getApplicationContext(), TeamActivity.class);
            startActivity(i);
            finish();
        } else {

            final EditText name = (EditText)findViewById(R.id.player_name);
            TextView txt_image = (TextView) findViewById(R.id.image);
            TextView txt_name = (TextView) findViewById(R.id.name);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HVDComicSerifPro.otf");
            txt_image.setTypeface(myTypeface);
            txt_name.setTypeface(myTypeface);
            name.setText(avatar.getName());




            user_image = (RoundedImageView)findViewById(R.id.user_image_2);
            ImageView default_image = (ImageView)findViewById(R.id.user_image);


            Uri image_uri = Uri.parse(avatar.getImage());

            // A stored image whose text contains "null" counts as no picture, and the default
            // image stays visible.
            if(image_uri != null && !image_uri.toString().contains("null")) {
                default_image.setVisibility(View.INVISIBLE);
                InputStream input = null;

                try {
                    // On IOException the default image is shown again, and the rotate button stays
                    // hidden because activeRotation is not reached.
                    input = getApplicationContext().getContentResolver().openInputStream(image_uri);
                    Bitmap bmp = BitmapFactory.decodeStream(input);
                    input.close();
                    user_image.setImageBitmap(bmp);
                    // Seeded from the stored value so rotate taps continue from the saved angle.
                    rotation = avatar.getImage_rotation();
                    user_image.setRotation(avatar.getImage_rotation());
                    activeRotation();
                } catch (IOException e) {
                    default_image.setVisibility(View.VISIBLE);

                }



            }




            /*
            *   Button listener for submit button
            * */
            Button btn_new = (Button)findViewById(R.id.btn_save);
            btn_new.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(final View v) {
                    pop.start();
                    // The pressed background is shown now and reset in the delayed runnable below.
                    v.setBackgroundResource(R.drawable.btn_save_pressed);



                    Handler handler = new Handler();
                    // The save runs 500 ms later, so the pressed state and the sound are noticed
                    // before the progress dialog covers the screen.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            v.setBackgroundResource(R.drawable.btn_save);
                            avatar.setName(name.getText().toString());
                            // With no new pick the stored image is kept; otherwise the resized
                            // copy's uri from onActivityResult is stored.
                            avatar.setImage((mCurrentPhotoPath == null) ? avatar.getImage() : mCurrentPhotoPath.toString());
                            avatar.setImage_rotation(rotation);

                            // The string argument is not read by doInBackground.
                            new editAvatar().execute("");
                        }
                    }, 500);

                }
            });

            // Both the rounded picture and the default placeholder open the same chooser.
            user_image.setOnClickListener(imageListener);
            default_image.setOnClickListener(imageListener);
        }
    }

    View.OnClickListener imageListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            pop.start();

            Intent i = null;

            // Before KitKat the generic GET_CONTENT picker is used; later releases use
            // OPEN_DOCUMENT, limited by CATEGORY_OPENABLE to documents that can be opened as
            // streams.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                i = new Intent();
                i.setAction(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
            } else {
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
            }

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Create the File where the photo should go
            File _dir  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The public Pictures directory is created if missing so the camera has somewhere to
            // write.
            if (!_dir.exists()) {
                _dir.mkdirs();
            }
            // The name has one-second resolution, so two chooser openings within the same second
            // get the same file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            String _path = "myPhoto_" + timeStamp + ".jpg";
            _file  = new File(_dir, _path);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_file));

            String title = "Select or take a new Picture";
            // Create intent to show chooser
            Intent chooser = Intent.createChooser(i, title);
            // EXTRA_INITIAL_INTENTS puts the camera capture in the chooser next to the apps that
            // handle the picker intent.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePictureIntent });
            startActivityForResult(chooser, SELECT_PICTURE);

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Sent for every result, before the checks below, so a photo written to _file is indexed
        // by the media scanner even if the result is then ignored.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(_file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK)
        {
            String path = "";
            ImageView user_img = (ImageView)findViewById(R.id.user_image);


            user_img.setVisibility(View.INVISIBLE);
            // A camera capture with EXTRA_OUTPUT returns no intent, or one without data, so the
            // picture is in _file and path stays "".
            if (intent == null || intent.getData() == null){
                // The camera wrote to _file, so its file uri is shown and kept as the chosen
                // picture.
                user_image.setImageURI(contentUri);
                mCurrentPhotoPath = contentUri;
            }
            else {

                Uri selectedImageUri = intent.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                // Reads the file path from the DATA column; resizeImages receives it together with
                // the uri. A document without that column leaves path "", and the uri is read.
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst() && column_index >= 0) {
                        path = cursor.getString(column_index);
                    }
                    cursor.close();
                }
                user_image.setImageURI(selectedImageUri);
                mCurrentPhotoPath = selectedImageUri;

            }
            // A picture is now shown, so the rotate button is enabled.
            activeRotation();

            /** Resizing Images **/

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The resized width is one fifth of the screen width, e.g. 1080 pixels gives 216.
            int width = dm.widthPixels/5;
            Uri smallUri = helper.resizeImages(mCurrentPhotoPath, path, width);
            // The save button stores this resized uri, not the original picture.
            mCurrentPhotoPath = smallUri;
        }
    }




    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is read from the launching intent again, so a recreation finds the same avatar.
        outState.putString("avatar_id", getIntent().getStringExtra("avatar_id"));
        // Kept so a camera result that arrives after the activity was recreated still finds its
        // output file.
        outState.putSerializable("_file", _file);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pop.release();
        img_rotate = null;
    }

    /**
     * Each call sets a fresh listener on the same button, replacing the previous one.
     */
    public void activeRotation() {
        img_rotate = (ImageView)findViewById(R.id.rotate_image);
        img_rotate.setVisibility(View.VISIBLE);
        img_rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps by 90 and wraps to 0 once the next value would reach 360, e.g. 180 becomes
                // 270 and 270 becomes 0.
                if(rotation+90 >= 360) {
                    rotation = 0;
                } else {
                    rotation = rotation+90;
                }
                user_image.setRotation(rotation);
                // Written to the avatar at once as well as on save, so the avatar holds the angle
                // even before save is pressed.
                avatar.setImage_rotation(rotation);
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and show and dismiss a blocking dialog;
     * only the network call in doInBackground runs off it.
     */
    private class editAvatar extends AsyncTask<String, Void, Boolean> {

        HelperHttpRequest request;
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            request = new HelperHttpRequest(getApplicationContext());
            dialog = ProgressDialog.show(EditAvatar.this, getResources().getString(R.string.loading),
                    getResources().getString(R.string.edit_avatar), true);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            return request.editAvatar(avatar);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean success) {

            // On failure the screen stays open with the edits in place, so save can be pressed
            // again.
            if(success) {
                Intent i = new Intent(getApplicationContext(), AvatarDetailActivity.class);
                // The detail screen gets the id of the avatar just saved.
                i.putExtra("avatar_id", avatar.getId());
                startActivity(i);
                finish();
            }

            dialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only track analytics in non-debuggable builds
        if (!((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {

            EasyTracker.getInstance(this).activityStart(this);

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only track analytics in non-debuggable builds
        if (!((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {

            EasyTracker.getInstance(this).activityStop(this);

        }
    }
}
