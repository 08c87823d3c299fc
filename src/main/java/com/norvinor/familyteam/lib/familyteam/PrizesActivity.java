/*
 * Shows the saved prizes as columns of up to two pictures with names, read from the JSON array
 * stored in preferences under "items". onPostCreate builds the helper and the sound, then calls
 * fillPrizes, which pairs consecutive items and hands each pair to fillColumn. fillColumn builds
 * one RelativeLayout per column, loads each picture from a bundled drawable or a content URI, and
 * sets up its tap, long press and delete handlers. A tap opens EditPrize, and a long press reveals
 * every delete button. A delete runs deletePrize, which calls the server, drops the item from the
 * stored array on success and restarts this screen; onRestart rebuilds all columns from the stored
 * array.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.RoundedImageView;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;

public class PrizesActivity extends ActionBarActivity {
    
	/**
	 * Column strip that every column is added to; it is assigned inside fillColumn, so it stays
	 * null until a column has been built.
	 */
	LinearLayout container;		
	
	HelperMethods helper;
		
	/**
	 * Sound played on taps, long presses and deletes; created in onPostCreate and released in
	 * onDestroy.
	 */
	MediaPlayer pop;
	
	/**
	 * Holds every bitmap decoded for the columns so that onDestroy can recycle them all.
	 */
	ArrayList<Bitmap> images_list = new ArrayList<Bitmap>();
	
	/**
	 * Delete buttons of all columns, so that one long press can reveal every one at once;
	 * onRestart clears it together with the views.
	 */
	private ArrayList<ImageView> btns_delete = new ArrayList<ImageView>();

	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_prize);
		
		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores the one already added, and adding again would stack a second copy.
		if (savedInstanceState == null) {			 
			getSupportFragmentManager().beginTransaction()
			
				.add(R.id.container, new PlaceholderFragment())
				.commit();
		}
		
		getSupportActionBar().setHomeButtonEnabled(true);
				

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Starts as true, so each menu item handled here reports the event as consumed; only
	    // unknown items go to the superclass.
	    boolean res = true;
	    // Handle item selection
	    int id = item.getItemId();
	    if (id == R.id.settings) {
		    Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
	    	startActivity(i);
	    } else if (id == R.id.help) {
		    Intent i = new Intent(getApplicationContext(), HelpActivity.class);
	    	startActivity(i);
	    } else if (id == R.id.exit) {
		    // Opens the login screen without finishing this one, so this screen stays on the back
		    // stack.
		    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
	    	startActivity(i);
	    } else if (id == R.id.home || id == android.R.id.home) {
		    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
		    // CLEAR_TOP finishes the activities above an existing HomeActivity in the task, this
		    // one included, instead of stacking a new home screen on top.
		    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
	    } else {
	        res = super.onOptionsItemSelected(item);
	    }
 
	    return res;
	}	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);		
		
		// The helper is built here rather than in onCreate; fillPrizes and the delete task read
		// and write preferences through it, so it must exist before fillPrizes runs below.
		helper = new HelperMethods(this);
	        				
		pop = MediaPlayer.create(getApplicationContext(), R.raw.pop);
			
		Button btn_new = (Button) findViewById(R.id.btn_newPrize);
		
		btn_new.setOnClickListener(new OnClickListener() {                

            @Override

            public void onClick(final View v) {

                pop.start();
                
                // Shows the pressed picture for half a second, then restores the normal picture,
                // opens NewPrize and finishes this screen.
                v.setBackgroundResource(R.drawable.ft_new_prize_pressed);
                
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    public void run() {
                    	
                    	v.setBackgroundResource(R.drawable.ft_new_prize);

                        Intent i = new Intent(getApplicationContext(), NewPrize.class);
      		          	startActivity(i);
      		          	finish();
                    }
                }, 500);
            }
        });		

		
		fillPrizes();
	
	}
	
	public void fillPrizes(){
		
		try {
			
			// If the stored value cannot be parsed as an array, the catch below ends the method
			// and no columns are added.
			JSONArray prizes_json = new JSONArray(helper.readPreferences("items"));
			
			// Each pass shows item i on top and item i+1 below it, then removes item i+1 so the
			// next pass starts at the item after it. For [A,B,C,D,E]: i=0 shows A/B and leaves
			// [A,C,D,E]; i=1 shows C/D and leaves [A,C,E]; i=2 shows E alone, because i+1 is past
			// the end.
			for (int i = 0; i < prizes_json.length(); i++) {
				
				// When there is no next item, name2, image2, rotation2 and second_id are all null,
				// and fillColumn builds a column with only a top picture; a missing image_rotation
				// is passed as "0".
				fillColumn(prizes_json.getJSONObject(i).getString("description"), (((i + 1) >= prizes_json.length())?null:prizes_json.getJSONObject(i+1).getString("description")), prizes_json.getJSONObject(i).getString("image"), (prizes_json.getJSONObject(i).has("image_rotation")?prizes_json.getJSONObject(i).getString("image_rotation"):"0"), (((i + 1) >= prizes_json.length())?null:prizes_json.getJSONObject(i+1).getString("image")), (((i + 1) >= prizes_json.length())?null:(prizes_json.getJSONObject(i+1).has("image_rotation")?prizes_json.getJSONObject(i+1).getString("image_rotation"):"0")), prizes_json.getJSONObject(i).getString("id"), (((i + 1) >= prizes_json.length())?null:prizes_json.getJSONObject(i+1).getString("id")));
				
				// Drop the item shown in the second row so the next column starts after it
				if ((i + 1) < prizes_json.length()) {
					
					// The copy keeps every item except index i+1, earlier ones included, so the
					// indices up to i stay where they were and the loop can go on from i+1.
					JSONArray remaining = new JSONArray();
				    
					int len = prizes_json.length();
				    if (prizes_json != null) { 
				       for (int x=0;x<len;x++){ 
				    	   
				    	   if(x != (i+1))
				          remaining.put(prizes_json.get(x));
				       }
				    }
				    	
				    prizes_json = remaining;
					
				}
			}
		} catch(Exception e){}
		
	}
	
	/**
	 * Builds one column and appends it to container: a top picture with its name and delete
	 * button, plus a second picture, name and delete button beneath when name2 is not null. All
	 * sizes derive from the screen width in pixels. With widthPixels 1080 the column is
	 * round(1080/3.7)=292 wide, each picture is 216 square with side margins of 33, and pictures
	 * are decoded near 108 square. first_id and second_id are captured by the handlers and used on
	 * tap and delete.
	 */
	public void fillColumn(String name, String name2, String image, String rotation, String image2, String rotation2, final String first_id, final String second_id) {

		final boolean isTablet10;

		final DisplayMetrics metrics = new DisplayMetrics();		
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		
		int widthPixels = metrics.widthPixels;

		int heightPixels = metrics.heightPixels;

		float scaleFactor = metrics.density;

		float widthDp = widthPixels / scaleFactor;

		float heightDp = heightPixels / scaleFactor;

		// The smaller side in dp picks the larger text size. For example, 1080x1920 at density 3
		// gives 360 dp, so false; 1600x2560 at density 2 gives 800 dp, so true.
		float smallestWidth = Math.min(widthDp, heightDp);

		if (smallestWidth > 720) {

		    isTablet10 = true;

		} else {

		    isTablet10 = false;

		} 

		// This is only the decode target passed to calculateInSampleSize; the pictures are
		// displayed at widthPixels/5, twice this size.
		int image_width = widthPixels/10, image_height = widthPixels/10;



		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HVDComicSerifPro.otf");
		
		// It is looked up again on every call; onRestart depends on an earlier call having set it.
		container = (LinearLayout)findViewById(R.id.content_layout);
				
		RelativeLayout relativeLayout = new RelativeLayout(this);
		
		// Each column is about 27 percent of the screen width, so roughly three and a half columns
		// span it.
		final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) Math.round((widthPixels/3.7)), LayoutParams.WRAP_CONTENT); 
		
		RoundedImageView image_up = new RoundedImageView(this, isTablet10, true);
		
		Uri image_uri = Uri.parse(image);
		
		// The stored image is handled in three ways: any string containing "null" gets the default
		// prize picture, a whole number names a bundled drawable, and anything else is opened as a
		// content URI.
		if (image_uri == null || image_uri.toString().contains("null")) {
			
			image_up.setImageDrawable(getResources().getDrawable(R.drawable.base_prize_simple));					        		}
				        		
        else if(helper.isInteger(image_uri.toString())){
        	
        	// A number n selects the drawable named base_item followed by n, looked up by name in
        	// this package.
        	image_up.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("base_item" + Integer.parseInt(image_uri.toString()), "drawable", getPackageName())));
        	
        } else {

	        try{
	        			        	
	       		InputStream input = getApplicationContext().getContentResolver().openInputStream(image_uri);				       		
		        
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The picture's bounds are read first, so that the sample size brings it near the
				// target size; the picture itself is then read from a second stream.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(input, null, options);
				input.close();
				options.inSampleSize = helper.calculateInSampleSize(options, image_width, image_height);
				options.inJustDecodeBounds = false;
				input = getApplicationContext().getContentResolver().openInputStream(image_uri);
				
		        Bitmap bmp = BitmapFactory.decodeStream(input, null, options);
		        input.close();
	        
	        	// The bitmap is kept in images_list so onDestroy can recycle it; if the stream
	        	// cannot be decoded, decodeStream gives null and that null is stored as well.
	        	images_list.add(bmp);
			 
	        	image_up.setImageBitmap(images_list.get(images_list.size()-1));
		        
	        	// Rotation is applied only to pictures read from a URI; a value that is not an
	        	// integer leaves the picture unrotated.
	        	image_up.setRotation(helper.isInteger(rotation) ? Integer.parseInt(rotation) : 0);
				        		
	        }catch(Exception e){								        				

				// Any failure while opening or decoding the URI falls back to the default prize
				// picture, with no rotation.
				image_up.setImageDrawable(getResources().getDrawable(R.drawable.base_prize_simple));					        			
			
	        }			        	
        }															        	        
		
		// Fixed ids are enough because the layout rules only refer to siblings inside the same
		// RelativeLayout; every column reuses 9999, 7777 and 8888.
		image_up.setId(9999);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(widthPixels/5, widthPixels/5);
		
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		// The top margin of widthPixels/16 (67 at width 1080) leaves space above the first
		// picture.
		lp.setMargins(widthPixels/32, (widthPixels/16), widthPixels/32, widthPixels/32);
		
		image_up.setLayoutParams(lp);		
		
		relativeLayout.addView(image_up);
		
		ImageView btn_delete_up = new ImageView(this);
		
		// The button stays hidden until a long press. It is 60 pixels square at any density and
		// sits at the column's right edge, level with the top of the picture.
		btn_delete_up.setVisibility(View.INVISIBLE);
				
		btn_delete_up.setImageDrawable(getResources().getDrawable(R.drawable.ft_icono_cerrar));
		
		RelativeLayout.LayoutParams lp_delete = new RelativeLayout.LayoutParams(60, 60);
		
		lp_delete.setMargins(0, 0, 40, 0);
		
		lp_delete.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		lp_delete.addRule(RelativeLayout.ALIGN_TOP, image_up.getId());
		
		btn_delete_up.setLayoutParams(lp_delete);			        		
        		
		btns_delete.add(btn_delete_up);
		
		relativeLayout.addView(btn_delete_up);
		
		// Name		
		TextView txt_name = new TextView(this);
		
		txt_name.setText(name);
		
		txt_name.setTypeface(myTypeface);
		
		txt_name.setTextSize(isTablet10 ? 22 : 16);
		
		txt_name.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				
		// The name spans the column width and is centred under the picture.
		lp3.addRule(RelativeLayout.BELOW, image_up.getId());
		
		txt_name.setLayoutParams(lp3);
		
		relativeLayout.addView(txt_name);
        		
        // A second row exists only when fillPrizes found a following item.
        if(name2 != null) {
        	
        	RoundedImageView image_down = new RoundedImageView(this, isTablet10, true);
		
			// The id is set before any rule refers to it, since the rules are matched by id.
			image_down.setId(7777);
						
        	Uri image_uri2 = Uri.parse(image2);
        	
        	if (image_uri2 == null || image_uri2.toString().contains("null")) {
        		
        		image_down.setImageDrawable(getResources().getDrawable(R.drawable.base_prize_simple));					        		}
        		
        	else if(helper.isInteger(image_uri2.toString())){
        		
        		image_down.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("base_item" + Integer.parseInt(image_uri2.toString()), "drawable", getPackageName())));
        		
        	} else {
        			        	

	        	try{		        			        	

	        		InputStream input = getApplicationContext().getContentResolver().openInputStream(image_uri2);				       		
					        			
					BitmapFactory.Options options = new BitmapFactory.Options();				
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(input, null, options);
					input.close();
					options.inSampleSize = helper.calculateInSampleSize(options, image_width, image_height);
					options.inJustDecodeBounds = false;
					input = getApplicationContext().getContentResolver().openInputStream(image_uri2);
					
					Bitmap bmp = BitmapFactory.decodeStream(input, null, options);
					input.close();
			        
		        	images_list.add(bmp);
				 
		        	image_down.setImageBitmap(images_list.get(images_list.size()-1));
					        		
			        image_down.setRotation(helper.isInteger(rotation2) ? Integer.parseInt(rotation2) : 0);
			        
	        	}catch (Exception e) {											
		        	
	        		image_down.setImageDrawable(getResources().getDrawable(R.drawable.base_prize_simple));					        			
				
				}
        	}	
			        	    
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(widthPixels/5,widthPixels/5);
			
			lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			lp2.addRule(RelativeLayout.BELOW, image_up.getId());
			
			// This picture is also BELOW image_up, like the top name; its top margin of
			// widthPixels/5 (216 at width 1080) leaves the gap in which that name is drawn.
			lp2.setMargins(widthPixels/32, widthPixels/5, widthPixels/32, widthPixels/32);
			
			image_down.setLayoutParams(lp2);
			
			relativeLayout.addView(image_down);
			
			// Name		
			TextView txt_name2 = new TextView(this);
			
			txt_name2.setId(8888);
			
			txt_name2.setText(name2);
			
			txt_name2.setTypeface(myTypeface);
			
			txt_name2.setTextSize(isTablet10 ? 22 : 16);
			
			txt_name2.setGravity(Gravity.CENTER);
			
			// Only the lower name is limited to two lines; the top name has no limit.
			txt_name2.setMaxLines(2);

			RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			lp4.addRule(RelativeLayout.BELOW, image_down.getId());
			
			txt_name2.setLayoutParams(lp4);
			
			relativeLayout.addView(txt_name2);
        
			ImageView btn_delete_down = new ImageView(this);
			
			btn_delete_down.setVisibility(View.INVISIBLE);
			
			btn_delete_down.setImageDrawable(getResources().getDrawable(R.drawable.ft_icono_cerrar));
			
			RelativeLayout.LayoutParams lp_delete2 = new RelativeLayout.LayoutParams(60, 60);
			
			// This button sits 5 pixels lower than the top one and is otherwise placed the same
			// way.
			lp_delete2.setMargins(0, 5, 40, 0);
			
			lp_delete2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			lp_delete2.addRule(RelativeLayout.ALIGN_TOP, image_down.getId());
			
			btn_delete_down.setLayoutParams(lp_delete2);			        		
	        		
			btns_delete.add(btn_delete_down);
			
			relativeLayout.addView(btn_delete_down);			
			
			// A tap opens the editor for the lower item; a long press reveals the delete buttons
			// of every column, not only this one.
			image_down.setOnClickListener(new OnClickListener() {                
                @Override
                public void onClick(final View v) {

                        pop.start();
                        
                        prizeInfo(second_id);                                                   

                }
            });		
			
			image_down.setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					
					pop.start();
					
					for(ImageView deleteBtn : btns_delete)
						deleteBtn.setVisibility(View.VISIBLE);
					
					return true;
				}				
			});

			btn_delete_down.setOnClickListener(new OnClickListener() {                
	              @Override              
	              public void onClick(final View view) {
	            	  
       				pop.start();
	            	  
       				// Each tap starts a new task for the id captured when the column was built;
       				// the string passed to execute is never read.
       				new deletePrize(second_id).execute("");		            	  
	                        
	              }              
	          }); 
      
		}
		
		// rlp gives the column its fixed width, and its height follows its content.
		container.addView(relativeLayout, rlp);				
		
		image_up.setOnClickListener(new OnClickListener() {                
            @Override
            public void onClick(final View v) {

                    pop.start();
                    
                    prizeInfo(first_id);                                                   

            }
        });		
		
		image_up.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				
				pop.start();
				for(ImageView deleteBtn : btns_delete)
					deleteBtn.setVisibility(View.VISIBLE);
				
				return true;
			}			
		});
		
		btn_delete_up.setOnClickListener(new OnClickListener() {                
              @Override              
              public void onClick(final View view) {
            	  
   				pop.start();
            	  
   				new deletePrize(first_id).execute("");		            	  
                        
              }              
          }); 
        		
	}
		
	/**
	 * Opens EditPrize with the id in the prize_id extra and finishes this screen.
	 */
	public void prizeInfo(String prize_id) {
		
		Intent i = new Intent(getApplicationContext(), EditPrize.class);
		i.putExtra("prize_id", prize_id);
		
      	startActivity(i);	
      	finish();
	}
	
	/**
	 * Deletes one prize on the server off the main thread while a progress dialog is shown, then
	 * updates the stored array and reloads this screen.
	 */
	private class deletePrize extends AsyncTask<String, Void, Boolean>{
		
		
		ProgressDialog dialog;

		HelperHttpRequest request;
		
		String prize_id;
		
        public deletePrize(String prize_id) {
			this.prize_id = prize_id;	
		}
        
        @Override

        protected void onPreExecute() {
        	
            request = new HelperHttpRequest(getApplicationContext());            
            
            // The dialog is indeterminate and tied to this activity; onPostExecute dismisses it
            // whatever the outcome.
            dialog =  ProgressDialog.show(PrizesActivity.this, getResources().getString(R.string.loading),getResources().getString(R.string.delete_prize), true);
        }

        @Override

        protected Boolean doInBackground(String... params) {
        	        	
        	// Runs on a worker thread; the Boolean result is delivered to onPostExecute on the
        	// main thread.
        	return request.deletePrize(prize_id);

        }							         

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	
        	try {      
        	  
	        	// Unboxing a null result throws NullPointerException, which the outer catch turns
	        	// into the failure toast; a false result skips the update without any message.
	        	if (success) {      
		        	
		        	try{      
		
						// The stored array is rewritten without every entry whose id equals
						// prize_id, so duplicate ids are all dropped; the other entries keep their
						// order.
						JSONArray prizes_json = new JSONArray(helper.readPreferences("items"));
		
						JSONArray newPrizes = new JSONArray();
					    	
						for (int i = 0; i < prizes_json.length(); i++) {
							  							
							if (prize_id.compareTo(prizes_json.getJSONObject(i).getString("id")) != 0)
								   
								newPrizes.put(prizes_json.get(i));	
						}
						
						helper.savePreferences(newPrizes.toString(), "items");
						
				    }catch(Exception e){      
				    	
				    	// A parse or save failure is only logged; the screen still reloads below.
				    	Log.e("ERROR AVATAR_JSON", e.toString());
				    }								
		        	
		        }
        	}catch (NullPointerException e) {
        		
        		helper.toastText(getResources().getString(R.string.no_delete_prize));
                
            }           	    	
        	
        	// On every outcome a new PrizesActivity replaces this one, so the columns are rebuilt
        	// from the stored array.
        	dialog.dismiss();
        	
            Intent i = new Intent(getApplicationContext(), PrizesActivity.class);
            startActivity(i);	
      	    finish();
        }
	}

	/**
	 * Only inflates fragment_prize and holds no state.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_prize, container, false);
			return rootView;
		}
	}
	
	@Override

    protected void onRestart() {

        super.onRestart();
            	
        // Views are cleared before refilling so columns are not appended twice, and so are the
        // delete buttons that a long press shows. The old bitmaps are recycled at onDestroy.
        try{
        	// container is assigned only inside fillColumn, so it is null when no column was ever
        	// built; the catch covers that case.
        	container.removeAllViews();        	
        }catch(Exception e){}
        btns_delete.clear();
        
        fillPrizes();

    }
	
	@Override

    protected void onDestroy() {

        super.onDestroy();
        
        // Frees the player created in onPostCreate; no sound is played after this point.
        pop.release();
        // Recycles every decoded bitmap, once the screen can no longer draw them; a picture that
        // could not be decoded left a null entry.
        for (int i = 0; images_list.size() > i;i++){
        	if (images_list.get(i) != null)
        		images_list.get(i).recycle();
		}        
	}	
	
	@Override

	public void onStart() {

	    super.onStart();

	    // Don't enable Google Analytics if the debug build was used
	    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)

	        EasyTracker.getInstance(this).activityStart(this); // Send Google Analytics data on activity start

	}



	@Override

	public void onStop() {

	    super.onStop();

	    // Don't enable Google Analytics if the debug build was used
	    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)

	        EasyTracker.getInstance(this).activityStop(this); // Stop Google Analytics activity tracking

	}

}
