/*
 * Lets the user create a prize with a name, an integer price and an optional picture, then sends
 * it to the server. Tapping either image view opens a chooser that offers a gallery or document
 * picker plus the camera. The camera writes to a new file in the public Pictures folder.
 * onActivityResult shows the chosen picture, rotates it and stores a resized URI in
 * mCurrentPhotoPath. The save button validates the fields after a 500 ms press effect and calls
 * createPrize, then either assigns the new prize to the avatar named by the launching intent or
 * opens the prize list.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.RoundedImageView;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewPrize extends ActionBarActivity {
    MediaPlayer pop;
    HelperMethods helper;

    /**
     * Camera output file for the latest chooser launch; it is set each time imageListener runs,
     * and onActivityResult does nothing while it is null.
     */
    File _file;
    private static final int SELECT_PICTURE = 1;
    RoundedImageView myImage;
    /**
     * URI of the picked or taken picture after resizing; it stays null until a picture is chosen,
     * and the save step then sends the string "null" as the image.
     */
    Uri mCurrentPhotoPath=null;

    /**
     * Shared by the placeholder image and the rounded image, so tapping either one opens the same
     * chooser.
     */
    View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pop.start();
            Intent pickIntent;
            // Below KitKat (API 19) the gallery is reached with ACTION_GET_CONTENT; from KitKat
            // on, ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that
            // can be opened as streams.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                pickIntent = new Intent(); //GALLERY Intent to pick an image stored on the sdcard
                pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");
            } else {
                pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickIntent.setType("image/*");
            }
            Intent takePhotoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE); //Camera Intent to start camera application
            File _dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            // The Pictures directory may not exist yet, and the camera cannot write its output
            // into a missing folder.
            if( !_dir.exists()){
                _dir.mkdirs();
            }
            // The timestamp is precise to the second, giving each capture a name of myPhoto_, then
            // date, underscore and time, so a new photo overwrites an earlier one only if both are
            // taken in the same second.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            _file = new File(_dir, "myPhoto_"+ timeStamp + ".jpg");
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_file));

            String pickTitle = "Select or take a new Picture";
            // The picker is the chooser's main target and the camera intent is added below as an
            // extra entry, so both appear in one list.
            Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);

            // Add the camera options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

            // The result comes back to onActivityResult with request code SELECT_PICTURE.
            startActivityForResult(chooserIntent, SELECT_PICTURE);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up and wired in onPostCreate rather than here.
        setContentView(R.layout.activity_new_prize);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each recognised item starts its screen and returns true; any other id falls through to
        // the superclass.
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
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing HomeActivity in the task and finishes the
            // activities above it instead of stacking a new home screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else {
            return super.onOptionsItemSelected(item);
        }
        return true;

    }
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // pop and helper are created here and used by both click listeners, so neither listener
        // can run before onPostCreate.
        helper = new HelperMethods(getApplicationContext());
        pop = MediaPlayer.create(getApplicationContext(),R.raw.pop);

        TextView txt_image = (TextView) findViewById(R.id.image);
        TextView txt_name = (TextView) findViewById(R.id.name);
        TextView txt_price = (TextView) findViewById(R.id.price);

        //Change font
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HVDComicSerifPro.otf");
        txt_image.setTypeface(myTypeface);
        txt_name.setTypeface(myTypeface);
        txt_price.setTypeface(myTypeface);

        ImageView default_image = (ImageView) findViewById(R.id.user_image);
        RoundedImageView user_image=(RoundedImageView) findViewById(R.id.user_image_2);
        user_image.setOnClickListener(imageListener);
        default_image.setOnClickListener(imageListener);

        //Button
        Button btn_new = (Button) findViewById(R.id.btn_save);
        btn_new.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View v) {

                pop.start();
                // The pressed drawable is shown at once. The save logic runs 500 ms later on the
                // main thread, after the normal drawable is restored, so the tap shows a visible
                // press.
                v.setBackgroundResource(R.drawable.btn_create_pressed);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.btn_create);

                        //To send the new prize to servers
                        EditText name = (EditText) findViewById(R.id.prize_name);
                        EditText price = (EditText) findViewById(R.id.prize_price);

                        // Names of three characters or fewer are rejected, so "Pie" shows
                        // too_short while "Cake" passes on to the price check.
                        if(name.getText().toString()=="" || name.getText().toString().length()<=3){
                            Toast.makeText(NewPrize.this, getResources().getString(R.string.too_short), Toast.LENGTH_SHORT).show();
                        }else if(!helper.isInteger(price.getText().toString())){
                            Toast.makeText(NewPrize.this, getResources().getString(R.string.wrong_price), Toast.LENGTH_SHORT).show();
                        }else {
                            HelperHttpRequest request = new HelperHttpRequest(getApplicationContext());
                            String new_prize_id = request.createPrize(name.getText().toString(),(mCurrentPhotoPath==null)?"null":mCurrentPhotoPath.toString(),Integer.parseInt(price.getText().toString()));
                            // An empty id from createPrize means the prize was not created, and
                            // the user stays on this screen with no further message.
                            if(!new_prize_id.equalsIgnoreCase("")){
                                Boolean fromAvatar = false;
                                Bundle extras = null;
                                // savedInstanceState is the bundle captured when onPostCreate ran.
                                // After recreation the flag comes from the saved state; otherwise
                                // it comes from the launching intent's extras and defaults to
                                // false when there are none.
                                if (savedInstanceState == null) {
                                    extras = getIntent().getExtras();
                                    if(extras == null) {
                                        fromAvatar= false;
                                    } else {
                                        fromAvatar= extras.getBoolean("fromAvatar");
                                    }
                                }else {
                                    // onSaveInstanceState keeps the flag and the avatar id.
                                    fromAvatar= (Boolean)savedInstanceState.getSerializable("fromAvatar");
                                }

                                if(fromAvatar){
                                    String avatar_id = null;
                                    if (savedInstanceState == null) {
                                        if(extras == null) {
                                            avatar_id= null;
                                        } else {
                                            avatar_id= extras.getString("avatar_id");
                                        }
                                    }else {
                                        avatar_id= (String) savedInstanceState.getSerializable("avatar_id");
                                    }
                                    // The new prize is assigned to the avatar. Only if choosePrize
                                    // returns true does the activity open that avatar's details
                                    // and finish; otherwise it stays open.
                                    if(request.choosePrize(helper.getAvatarById(avatar_id),new_prize_id,false)){
                                        Intent myIntent = new Intent(getApplicationContext(), AvatarDetailActivity.class);
                                        myIntent.putExtra("avatar_id", avatar_id); //Optional parameters
                                        startActivity(myIntent);
                                        finish();
                                    }
                                }else {
                                    Intent myIntent = new Intent(getApplicationContext(), PrizesActivity.class);
                                    startActivity(myIntent);
                                    finish();
                                }
                            }
                        }
                    }
                }, 500);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are copied from the launching intent so the save step can read them back
        // after recreation; a missing flag is stored as false and a missing avatar id as null.
        outState.putBoolean("fromAvatar", getIntent().getBooleanExtra("fromAvatar", false));
        outState.putString("avatar_id", getIntent().getStringExtra("avatar_id"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player created in onPostCreate.
        pop.release();
    }

    /**
     * Handles the chooser result. When the result intent is null or has no data, the photo is
     * taken to be in _file from the camera; otherwise the returned URI is used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode,resultCode,imageReturnedIntent);
        String imageFilePath="";
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        if (_file!=null){
            Uri contentUri = Uri.fromFile(_file); //camera output file
            mediaScanIntent.setData(contentUri);
            // The scan broadcast for the camera file is sent before the result code is checked, so
            // it also runs when the chooser was cancelled or a gallery image was picked.
            this.sendBroadcast(mediaScanIntent);

            if(requestCode == SELECT_PICTURE && resultCode == RESULT_OK){
                myImage = (RoundedImageView) this.findViewById(R.id.user_image_2);
                ImageView image = (ImageView) findViewById(R.id.user_image);
                // The plain placeholder is hidden so the rounded view showing the picture takes
                // its place.
                image.setVisibility(View.INVISIBLE);
                if (imageReturnedIntent==null || imageReturnedIntent.getData()==null){
                    myImage.setImageURI(contentUri);
                    mCurrentPhotoPath=contentUri;
                }else{
                    Uri _uri=imageReturnedIntent.getData();
                    // A document without a file path leaves imageFilePath "", and resizeImages reads
                    // the uri.
                    Cursor cursor =
                            getContentResolver().query( _uri, new String[] { MediaStore.Images.ImageColumns.DATA },null,null,null);
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) >= 0) {
                            // Index 0 is the DATA column because the projection asks for that
                            // single column.
                            imageFilePath = cursor.getString(0);
                        }
                        cursor.close();
                    }
                    myImage.setImageURI(_uri);
                    mCurrentPhotoPath=_uri;
                }
                // Every shown picture is rotated by 90 degrees, whether it came from the camera or
                // the picker.
                myImage.setRotation(90);

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int w = metrics.widthPixels;

                // The target size is a fifth of the screen width: on a screen 1080 pixels wide
                // that is 216. The resized URI replaces the original as the value sent when
                // saving.
                mCurrentPhotoPath = helper.resizeImages(mCurrentPhotoPath,imageFilePath,w/5);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics are reported only for non-debuggable builds, so debug runs stay out of the
        // tracking data.
        boolean DEVELOPER_MODE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!DEVELOPER_MODE){
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart so every tracked start gets a matching stop.
        boolean DEVELOPER_MODE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!DEVELOPER_MODE){
            EasyTracker.getInstance(this).activityStop(this);
        }

    }
}
