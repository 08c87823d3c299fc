/*
 * Lets the user edit a prize's name, point price and picture, then sends the prize to the server.
 * onPostCreate looks the prize up by id through HelperMethods and fills the fields; a stored
 * picture is either a number naming a bundled drawable or a uri to load. Tapping an image opens a
 * chooser with a picker plus a camera capture into _file; onActivityResult shows the result,
 * enables rotation and replaces mCurrentPhotoPath with a resized copy. Save checks that the price
 * is a whole number, copies the fields into the shared prize and runs the editPrize task, which
 * returns to the prize list on success.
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
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.Prize;
import com.norvinor.familyteam.lib.helpers.RoundedImageView;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditPrize extends ActionBarActivity {

    /**
     * Camera output file; replaced each time the chooser opens, kept over a recreation and read by
     * onActivityResult.
     */
    File _file;
    /**
     * Request code for the chooser; onActivityResult acts only on results carrying it with
     * RESULT_OK.
     */
    private static final int SELECT_PICTURE = 1;
    /**
     * Null until a picture is chosen, then the uri of its resized copy; while null, save keeps the
     * stored image.
     */
    Uri mCurrentPhotoPath = null;
    /**
     * Filled in onPostCreate; rotate taps and the save button write into it, and the editPrize
     * task sends it.
     */
    Prize prize;
    /**
     * Tap sound, created in onPostCreate and released in onDestroy.
     */
    MediaPlayer pop;
    HelperMethods helper;
    /**
     * Shows the current picture and is the view that rotate taps turn.
     */
    RoundedImageView user_image;
    /**
     * Rotate button, shown by activeRotation once a loaded picture is displayed.
     */
    ImageView img_rotate;
    /**
     * Degrees applied to the picture: the stored rotation once a picture is loaded, then stepped by
     * 90 on each tap.
     */
    int rotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All other setup happens in onPostCreate, after the layout is in place.
        setContentView(R.layout.activity_edit_prize);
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
        // Each known item starts another screen and returns true; any other id goes to the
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

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);



        String prize_id = null;
        // On first launch the id comes from the intent extras; on recreation it and the camera
        // file are read back from the state kept by onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                prize_id = null;
            } else {
                prize_id = extras.getString("prize_id");
            }
        } else {
            prize_id = (String) savedInstanceState.getSerializable("prize_id");
            _file = (File) savedInstanceState.getSerializable("_file");
        }

        helper = new HelperMethods(this);
        pop = MediaPlayer.create(getApplicationContext(), R.raw.pop);

        // The field starts null on each activity instance, so the lookup runs once per creation.
        if(prize == null) {
            prize = helper.getPrizeById(prize_id);
        }

        final EditText name = (EditText) findViewById(R.id.prize_name);

        final EditText price = (EditText) findViewById(R.id.prize_price);

        TextView txt_image = (TextView) findViewById(R.id.image);
        TextView txt_name = (TextView) findViewById(R.id.name);
        TextView txt_price = (TextView) findViewById(R.id.price);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HVDComicSerifPro.otf");
        txt_image.setTypeface(myTypeface);
        txt_name.setTypeface(myTypeface);
        txt_price.setTypeface(myTypeface);

        ImageView default_image = (ImageView)findViewById(R.id.user_image);
         user_image = (RoundedImageView)findViewById(R.id.user_image_2);

        Uri image_uri = Uri.parse(prize.getImage());

        // A stored image whose text contains "null" counts as no picture, and the default image
        // stays visible.
        if(image_uri != null && !image_uri.toString().contains("null")) {
            default_image.setVisibility(View.INVISIBLE);
            InputStream input = null;


            // A numeric image refers to one of the bundled base_item drawables
            if(helper.isInteger(image_uri.toString())) {
                // For example, a stored "3" loads the drawable base_item3; this branch sets no
                // rotation and leaves the rotate button hidden.
                user_image.setImageDrawable(
                        this.getResources().getDrawable(
                                this.getResources().getIdentifier(
                                        "base_item"+Integer.parseInt(image_uri.toString()),
                                        "drawable",
                                        getPackageName())));
            } else {
                try {
                    input = getApplicationContext().getContentResolver().openInputStream(image_uri);
                    Bitmap bmp = BitmapFactory.decodeStream(input);
                    input.close();
                    user_image.setImageBitmap(bmp);
                    // Seeded from the stored value so rotate taps continue from the saved angle.
                    rotation = prize.getImage_rotation();
                    user_image.setRotation(prize.getImage_rotation());
                    activeRotation();
                } catch (IOException e) {
                    // A uri that cannot be opened brings back the default image; the rotate button
                    // stays hidden because activeRotation is not reached.
                    default_image.setVisibility(View.VISIBLE);
                }
            }
        }


        name.setText(prize.getName());
        // The points are turned into text by concatenating with an empty string.
        price.setText(prize.getPoints()+"");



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
                // before the progress dialog appears.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        v.setBackgroundResource(R.drawable.btn_save);
                        // A price that is not a whole number is refused; the prize stays as it was.
                        if (!helper.isInteger(price.getText().toString())) {
                            helper.toastText(getResources().getString(R.string.wrong_price));
                            return;
                        }
                        // The parseInt below runs only after the price has passed the isInteger
                        // check above.
                        prize.setName( name.getText().toString());
                        // Concatenating with "" stores the uri's text; with no new pick the stored
                        // image is kept.
                        prize.setImage((mCurrentPhotoPath == null) ? prize.getImage() : ""+mCurrentPhotoPath);
                        prize.setPoints(Integer.parseInt(price.getText().toString()));




                        // The rotation is not set here because activeRotation writes it into the
                        // prize on each tap.
                        new editPrize().execute("");
                    }
                }, 500);

            }
        });





        // Both the placeholder and the rounded picture open the same chooser.
        default_image.setOnClickListener(imageListener);
        user_image.setOnClickListener(imageListener);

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
        // Runs for every result, before the request and result checks, using the file set when the
        // chooser last opened (kept over a recreation by onSaveInstanceState).
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(_file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK)
        {
            String path = "";
            // The same view as the user_image field, looked up again by its id.
            RoundedImageView myImage = (RoundedImageView) findViewById(R.id.user_image_2);

            ImageView user_img = (ImageView)findViewById(R.id.user_image);
            user_img.setVisibility(View.INVISIBLE);


            // Camera captures written to EXTRA_OUTPUT return no intent, or one without data, so the
            // picture is taken from _file and path stays "".
            if (intent == null || intent.getData() == null){
                // The camera wrote to _file, so its file uri is shown and kept as the chosen
                // picture.
                myImage.setImageURI(contentUri);

                mCurrentPhotoPath = contentUri;
            }
            else {
                Uri selectedImageUri = intent.getData();
                String[] projection = {MediaStore.Images.Media.DATA};

                // The DATA column gives a file path that resizeImages receives alongside the uri.
                // A document without that column leaves path "", and resizeImages reads the uri.
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst() && column_index >= 0) {
                        path = cursor.getString(column_index);
                    }
                    cursor.close();
                }

                myImage.setImageURI(selectedImageUri);

                mCurrentPhotoPath = selectedImageUri;
            }
            // A picture is now shown, so the rotate button is enabled.
            activeRotation();

            /** Resizing Images **/
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The resized width is one fifth of the screen width, e.g. 720 pixels gives 144.
            int width = dm.widthPixels/5;
            Uri smallUri = helper.resizeImages(mCurrentPhotoPath, path, width);
            // The save button stores this resized uri, not the original picture.
            mCurrentPhotoPath = smallUri;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and show and dismiss a blocking dialog;
     * only the network call in doInBackground runs off it.
     */
    private class editPrize extends AsyncTask<String, Void, Boolean> {

        HelperHttpRequest request;
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            request = new HelperHttpRequest(getApplicationContext());
            dialog = ProgressDialog.show(EditPrize.this, getResources().getString(R.string.loading),
                    getResources().getString(R.string.editing_task), true);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            return request.editPrize(prize);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Boolean success) {

            // On failure the screen stays open with the edits in place, so save can be pressed
            // again.
            if(success) {
                Intent i = new Intent(getApplicationContext(), PrizesActivity.class);
                startActivity(i);
                finish();
            }

            // Dismissed on both outcomes, so a failed save does not leave the screen blocked.
            dialog.dismiss();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is read from the launching intent again, so a recreation finds the same prize.
        outState.putString("prize_id", getIntent().getStringExtra("prize_id"));
        // Kept so a camera result that arrives after the activity was recreated still finds its
        // output file.
        outState.putSerializable("_file", _file);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player created in onPostCreate, then drops the picture state and the prize.
        pop.release();
        mCurrentPhotoPath = null;
        _file = null;
        prize = null;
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
                // Steps by 90 and wraps to 0 once the next value would reach 360, e.g. 90 becomes
                // 180 and 270 becomes 0.
                if(rotation+90 >= 360) {
                    rotation = 0;
                } else {
                    rotation = rotation+90;
                }
                user_image.setRotation(rotation);
                // Written to the prize at once; the save button does not copy the rotation again.
                prize.setImage_rotation(rotation);
            }
        });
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
