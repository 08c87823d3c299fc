/*
 * Shows the stored tasks as a row of columns with up to three task tiles each, and lets the user
 * open, add or delete tasks. Once the layout exists, onPostCreate and then onResume call
 * fillTasks, which parses the task JSON kept in preferences and hands three tasks at a time to
 * fillColumn. fillColumn builds one RelativeLayout per column and appends it to content_layout.
 * Every tile's delete icon goes into the shared btns_delete list, so a long press on any tile
 * reveals all of them. A delete runs deleteTask off the UI thread, rewrites the stored JSON on
 * success and restarts the activity to redraw it.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;

public class TasksActivity extends ActionBarActivity {

	HelperMethods helper;	
	MediaPlayer pop;
	LinearLayout container;
	/**
	 * Delete icons of every tile now drawn, across all columns; fillColumn adds to it and onResume
	 * empties it before the row is rebuilt, so it only holds icons that are on screen.
	 */
	private ArrayList<ImageView> btns_delete = new ArrayList<ImageView>();
	/**
	 * Set in onPostCreate when the smallest screen side exceeds 720 dp; fillColumn computes its
	 * own local copy with the same test.
	 */
	boolean ten_inch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tasks);
		// On recreation the fragment manager restores the fragment from saved state, so it is
		// added only on a fresh start to avoid a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
		//habilitar el boton del ActionBar
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	/**
	 * * inflar el menu en el actionbar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent intent;
	    int itemId = item.getItemId();
	    if (itemId == R.id.settings) {
	    	intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
	        return true;
	    } else if (itemId == R.id.help) {
	    	intent = new Intent(getApplicationContext(), HelpActivity.class);
			startActivity(intent);
	        return true;
	    } else if (itemId == R.id.exit) {
	    	// Starts LoginActivity with no flags, so the activities already on the back stack stay
	    	// there.
	    	intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
	        return true;
	    } else if (itemId == R.id.home || itemId == android.R.id.home) {
	    	intent = new Intent(getApplicationContext(), HomeActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPostCreate (Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// helper and pop must exist before fillTasks and the click listeners below use them.
		helper = new HelperMethods(this);
		pop = MediaPlayer.create(getApplicationContext(), R.raw.pop);
		
		ten_inch = false;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		float density  = displayMetrics.density;
		// Converts to dp: a 1280x800 screen at density 1.0 gives a smallest width of 800 dp, over
		// 720, so ten_inch is true; at density 2.0 the same pixels give 400 dp and it stays false.
		float dpHeight = height / density;
		float dpWidth  = width / density;
		float smallestWidth = Math.min(dpWidth, dpHeight);
		// The 600 branch only repeats the default, so any smallest width up to 720 dp leaves the
		// flag false.
		if(smallestWidth > 720){
			//Device is a 10" tablet
			ten_inch = true;
		}else if(smallestWidth > 600){
			//Device is a 7" tablet
			ten_inch = false;
		}
        
		Button new_task = (Button) findViewById(R.id.btn_newTask);
		new_task.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				//Reproducir sonido
				pop.start();
				//cambiar estado del boton
				v.setBackgroundResource(R.drawable.ft_new_task_pressed);
				
				// Delays navigation by 500 ms so the pressed background stays visible; the
				// runnable restores the normal image and then starts NewTaskActivity.
				Handler handler = new Handler();
		    	handler.postDelayed(new Runnable() {
				     public void run() {
						v.setBackgroundResource(R.drawable.ft_new_task);
						
						Intent i = new Intent(getApplicationContext(),NewTaskActivity.class);
						startActivity(i);
				     }
				}, 500);
				
			}
		});

		// First fill of the row; onResume, which follows, clears it and builds it again.
		fillTasks();
	}
	
	public void fillTasks () {
		JSONArray tasks_json;
		try {
			// A parse error or a task lacking name, id or image lands in the empty catch below,
			// ending the loop and leaving the columns already drawn on screen.
			tasks_json = new JSONArray(helper.readPreferences("tasks"));
			
			for (int i=0; i < tasks_json.length(); i++) {
				// Passes the task at i plus the next two as one column; positions past the end are
				// sent as null, so the last column may hold one or two tiles.
				fillColumn(
						tasks_json.getJSONObject(i).getString("name"), 
						( i+1 >= tasks_json.length() ? null : tasks_json.getJSONObject(i+1).getString("name") ), 
						( i+2 >= tasks_json.length() ? null : tasks_json.getJSONObject(i+2).getString("name") ), 
						tasks_json.getJSONObject(i).getString("id"), 
						( i+1 >= tasks_json.length() ? null : tasks_json.getJSONObject(i+1).getString("id") ), 
						( i+2 >= tasks_json.length() ? null : tasks_json.getJSONObject(i+2).getString("id") ), 
						tasks_json.getJSONObject(i).getString("image"), 
						( i+1 >= tasks_json.length() ? null : tasks_json.getJSONObject(i+1).getString("image") ), 
						( i+2 >= tasks_json.length() ? null : tasks_json.getJSONObject(i+2).getString("image") ));
				// After drawing, the entries at i+1 and i+2 are dropped, so the next pass starts
				// after the column just shown. For example, with [A,B,C,D,E,F]: pass 0 shows A,B,C
				// and leaves [A,D,E,F]; pass 1 then shows D,E,F.
				if (i+1 < tasks_json.length()) {
					JSONArray temp = new JSONArray();
					int length = tasks_json.length();
					if (tasks_json != null) { 
					   for (int j=0; j < length; j++) { 
						   if (j != i+1 )
							   temp.put(tasks_json.get(j)); 
					   } 
					}
					tasks_json = temp;
				}
				// Checks the length again because the first removal may leave nothing after i:
				// with [A,B] the first block leaves [A] and this block is skipped.
				if (i+1 < tasks_json.length()) {
					JSONArray temp = new JSONArray();
					int length = tasks_json.length();
					if (tasks_json != null) { 
					   for (int j=0; j < length; j++) { 
						   if (j != i+1 )
							   temp.put(tasks_json.get(j)); 
					   } 
					}
					tasks_json = temp;
				}
			}

		} catch (Exception e) {
		}
	}
	
	public void fillColumn (
			final String name_up, 
			final String name_down, 
			final String name_last, 
			final String id_up,  
			final String id_down,  
			final String id_last, 
			final String image_up,
			final String image_down, 
			final String image_last){
		// Repeats onPostCreate's 720 dp test into a local that shadows the field; it picks the
		// text size and label height for this column.
		boolean ten_inch = false;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		float density  = displayMetrics.density;
		float dpHeight = height / density;
		float dpWidth  = width / density;
		float smallestWidth = Math.min(dpWidth, dpHeight);
		if(smallestWidth > 720){
			//Device is a 10" tablet
			ten_inch = true;
		}else if(smallestWidth > 600){
			//Device is a 7" tablet
			ten_inch = false;
		}
		
		// Loads the font from assets on each call, once per column.
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/HVDComicSerifPro.otf");
		
		container = (LinearLayout) findViewById(R.id.content_layout);
		
		RelativeLayout myView = new RelativeLayout(this);
		// Column width is the screen width over 3.7: a 1280 px screen gives 346 px columns holding
		// 256 px tiles (width/5) with 40 px side margins (width/32) and 20 px top and bottom
		// (width/64).
		LayoutParams rlp = new LayoutParams((int)Math.round(width/3.7),LayoutParams.WRAP_CONTENT);
		
		
    	ImageView img_up = new ImageView(this);
        // getIdentifier returns 0 when no drawable named tarea_ plus the image value exists, and
        // resource 0 leaves the tile with no background.
        int myDrawableUp_id = getResources().getIdentifier("tarea_"+image_up,"drawable", getPackageName());
        img_up.setBackgroundResource(myDrawableUp_id);
        // These fixed ids only need to be unique inside this RelativeLayout, whose rules resolve
        // against sibling views, so every column reuses the same numbers.
        img_up.setId(9999);
        
        LayoutParams lp = new LayoutParams(width/5, width/5); 
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(width/32, width/64, width/32, width/64);
        img_up.setLayoutParams(lp);
        myView.addView(img_up);
        
        ImageView btn_delete_up = new ImageView(this);
        btn_delete_up.setVisibility(View.INVISIBLE);
        btn_delete_up.setImageDrawable(getResources().getDrawable(R.drawable.ft_icono_cerrar));
        // 60x60 px icon pinned to the column's right edge and the top of its tile, hidden until a
        // long press.
        LayoutParams lp_delete = new LayoutParams(60, 60); 
        lp_delete.setMargins(0,0, 40,0);
        lp_delete.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp_delete.addRule(RelativeLayout.ALIGN_TOP,img_up.getId());
        btn_delete_up.setLayoutParams(lp_delete);
        btns_delete.add(btn_delete_up);
        myView.addView(btn_delete_up);
       
        TextView n_up = new TextView(this);
        n_up.setText(name_up);
        n_up.setId(8888);
        n_up.setTypeface(myTypeface);
        n_up.setTextSize(ten_inch ? 22 : 16);
        n_up.setGravity(Gravity.CENTER);
        n_up.setMaxLines(2);
        // Fixed label height (120 or 100 px) and two lines at most keep the tile below it at a
        // predictable offset.
        LayoutParams lp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, ten_inch ? 120 : 100);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp3.addRule(RelativeLayout.BELOW, img_up.getId());
        lp3.setMargins(10, 0, 10, 0);
        n_up.setLayoutParams(lp3);
        myView.addView(n_up);
        
        // Declared outside the block because the third tile is placed below this label.
        TextView n_down = null;
        if(name_down != null){
	        ImageView img_down = new ImageView(this);
	        img_down.setId(7777);
	        int myDrawableId_down = getResources().getIdentifier("tarea_"+image_down,"drawable", getPackageName());
	        img_down.setBackgroundResource(myDrawableId_down);
	
	        LayoutParams lp2 = new LayoutParams(width/5, width/5); 
	        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        lp2.addRule(RelativeLayout.BELOW, n_up.getId());
	        lp2.setMargins(width/32, width/64, width/32, width/64);
	        img_down.setLayoutParams(lp2);
	        myView.addView(img_down);
	        
	        ImageView btn_delete_down = new ImageView(this);
	        btn_delete_down.setVisibility(View.INVISIBLE);
	        btn_delete_down.setImageDrawable(getResources().getDrawable(R.drawable.ft_icono_cerrar));
	        LayoutParams lp_delete2 = new LayoutParams(60, 60); 
	        lp_delete2.setMargins(0,5, 40,0);
	        lp_delete2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        lp_delete2.addRule(RelativeLayout.ALIGN_TOP,img_down.getId());
	        btn_delete_down.setLayoutParams(lp_delete2);
	        btns_delete.add(btn_delete_down);
	        myView.addView(btn_delete_down);
	        
	        n_down = new TextView(this);
	        n_down.setId(6666);
	        n_down.setText(name_down);
	        n_down.setTypeface(myTypeface);
	        n_down.setTextSize(ten_inch ? 22 : 16);
	        n_down.setGravity(Gravity.CENTER);
	        n_down.setMaxLines(2);
	        LayoutParams lp4 = new LayoutParams(LayoutParams.WRAP_CONTENT, ten_inch ? 120 : 100);
	        lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        lp4.addRule(RelativeLayout.BELOW, img_down.getId());
	        lp4.setMargins(10, 0, 10, 0);
	        n_down.setLayoutParams(lp4);
	       myView.addView(n_down);
	       
	       img_down.setOnClickListener(new OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		//Reproducir sonido
		    		pop.start();
		    		taskInfo(id_down);
		    	}
			});
	       img_down.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					//Reproducir sonido
					pop.start();
					// Shows the delete icons of all tiles in every column, not only this one;
					// nothing here hides them again until onResume rebuilds the row.
					for (ImageView btn_delete : btns_delete) {
					    btn_delete.setVisibility(View.VISIBLE);
					}
					return true;
				}
			});
	       btn_delete_down.setOnClickListener(new OnClickListener() {
		    	//Boton para borrar la tarea
		    	@Override
		    	public void onClick(View view) {
		    		//Reproducir sonido
		    		pop.start();
		    		// An AsyncTask can be executed only once, so each click creates a new
		    		// deleteTask for this tile's id.
		    		new deleteTask(id_down).execute("");
		    	}
			});
        }
        
        // name_last is non-null only when an entry at i+2 exists, which means name_down was
        // non-null too, so n_down is set when used below.
        if(name_last != null){
	        ImageView img_last = new ImageView(this);
	        img_last.setId(5555);
	        int myDrawableId_last = getResources().getIdentifier("tarea_"+image_last,"drawable", getPackageName());
	        img_last.setBackgroundResource(myDrawableId_last);
		        
	        LayoutParams lp2 = new LayoutParams(width/5, width/5); 
	        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        lp2.addRule(RelativeLayout.BELOW, n_down.getId());
	        lp2.setMargins(width/32, width/64, width/32, width/64);
	        img_last.setLayoutParams(lp2);
	        myView.addView(img_last);
	        
	        ImageView btn_delete_last = new ImageView(this);
	        btn_delete_last.setVisibility(View.INVISIBLE);
	        btn_delete_last.setImageDrawable(getResources().getDrawable(R.drawable.ft_icono_cerrar));
	        LayoutParams lp_delete3 = new LayoutParams(60, 60); 
	        lp_delete3.setMargins(0,5, 40,0);
	        lp_delete3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        lp_delete3.addRule(RelativeLayout.ALIGN_TOP,img_last.getId());
	        btn_delete_last.setLayoutParams(lp_delete3);
	        btns_delete.add(btn_delete_last);
	        myView.addView(btn_delete_last);
	        
	        TextView n_last2 = new TextView(this);
	        n_last2.setId(4444);
	        n_last2.setText(name_last);
	        n_last2.setTypeface(myTypeface);
	        n_last2.setTextSize(ten_inch ? 22 : 16);
	        n_last2.setGravity(Gravity.CENTER);
	        n_last2.setMaxLines(2);
	        LayoutParams lp42 = new LayoutParams(LayoutParams.WRAP_CONTENT, ten_inch ? 120 : 100);
	        lp42.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        lp42.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        lp42.addRule(RelativeLayout.BELOW, img_last.getId());
	        lp42.setMargins(10, 0, 10, 0);
	        n_last2.setLayoutParams(lp42);
	        myView.addView(n_last2);
	        
	        img_last.setOnClickListener(new OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		//Reproducir sonido
		    		pop.start();
		    		taskInfo(id_last);
		    	}
			});
	        img_last.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					//Reproducir sonido
					pop.start();
					for (ImageView btn_delete : btns_delete) {
					    btn_delete.setVisibility(View.VISIBLE);
					}
					return true;
				}
			});
	        btn_delete_last.setOnClickListener(new OnClickListener() {
		    	//Boton para borrar la tarea
		    	@Override
		    	public void onClick(View view) {
		    		//Reproducir sonido
		    		pop.start();
		    		new deleteTask(id_last).execute("");
		    	}
			});
        }
        
	  	// Appends this column after those already in content_layout, so columns keep the order of
	  	// the stored JSON.
	  	container.addView(myView,rlp);
	  	
	  	img_up.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		//Reproducir sonido
	    		pop.start();
	    		taskInfo(id_up);
	    	}
		});
	  	img_up.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				//Reproducir sonido
				pop.start();
				for (ImageView btn_delete : btns_delete) {
				    btn_delete.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
	  	btn_delete_up.setOnClickListener(new OnClickListener() {
	    	//Boton para borrar la tarea
	    	@Override
	    	public void onClick(View view) {
	    		//Reproducir sonido
	    		pop.start();
	    		new deleteTask(id_up).execute("");
	    	}
		});
	  	
}
	/**
	 * Opens EditTaskActivity for the tapped tile, passing its id under the task_id extra.
	 */
	public void taskInfo(String task_id){
		Intent i = new Intent(getApplicationContext(),EditTaskActivity.class);
		i.putExtra("task_id", task_id);
		startActivity(i);
	}
	
	/**
	 * Deletes one task on the server in the background, then mirrors the deletion in the stored
	 * JSON and redraws by restarting the activity.
	 */
	private class deleteTask extends AsyncTask<String, Void, Boolean> {
		ProgressDialog dialog;
		HelperHttpRequest request;
		String task_id;
		
		public deleteTask(String id){
			task_id = id;
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work; the indeterminate dialog blocks
			// the screen until onPostExecute dismisses it.
			request = new HelperHttpRequest(getApplicationContext());
			dialog = ProgressDialog.show(TasksActivity.this, 
					getResources().getString(R.string.loading), 
					getResources().getString(R.string.delete_task), 
					true);
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			// Runs on a background thread; its Boolean decides what onPostExecute does.
			return request.deleteTask(task_id);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			//No hay nada que actualizar...
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			
			try{
				// Unboxing a null result throws NullPointerException, caught below to show the
				// no_delete_task message; a false result only dismisses the dialog.
				if(success){
					//Borrar elemento del Json de Preferencias
					try {
						JSONArray tasks_json = new JSONArray(helper.readPreferences("tasks"));

						JSONArray newTasks = new JSONArray();
						for (int i = 0; i < tasks_json.length(); i++) {
						    // Keeps every entry whose id differs, so duplicates of the deleted id
						    // are dropped as well.
						    if(task_id.compareTo( tasks_json.getJSONObject(i).getString("id") ) != 0 ){
						    	newTasks.put(tasks_json.get(i));
						    }
						}
						helper.savePreferences(newTasks.toString(), "tasks");
					} catch (Exception e) {
						Log.e("ERROR AVATAR_JSON",e.toString());
					}
					
					// Starts a fresh TasksActivity and finishes this one, so the row is rebuilt
					// from the updated preferences.
					Intent i = new Intent(getApplicationContext(),TasksActivity.class);
					startActivity(i);
					finish();
				}
			}catch(NullPointerException e){
				helper.toastText(getResources().getString(R.string.no_delete_task));
			}
			// Reached after true, false and null results alike, so the dialog is closed in each of
			// these cases.
			dialog.dismiss();
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// container is only set once a column has been filled
		if (container != null) {
			container.removeAllViews();
		}
		// The delete buttons of the cleared columns are dropped with them.
		btns_delete.clear();
		// On first launch this runs right after onPostCreate's fill, so the row is built, cleared
		// and rebuilt once.
		fillTasks();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player created in onPostCreate; the click listeners that call pop.start() go
		// away with the activity.
		pop.release();
	}
	
	/**
	 * Only inflates fragment_tasks into the container given by onCreate.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_tasks,
					container, false);
			return rootView;
		}
	}
	
	/*
	 * Estadisticas Google
	 */
	@Override
	  public void onStart() {
	    super.onStart();
	    // Reports activity start to analytics only in builds that are not debuggable.
	    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
	    	EasyTracker.getInstance(this).activityStart(this);
	    }
	  }
	
	@Override
	  public void onStop() {
	    super.onStop();
	    // Same debuggable check as onStart, so every reported start gets a matching stop.
	    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
	    	EasyTracker.getInstance(this).activityStop(this);
	    }
	  }
}
