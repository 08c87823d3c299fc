/*
 * Builds an editable task plan as a table: for one task, each user gets a row with a rotated round
 * avatar that toasts the user's name, followed by one square cell per entry of the user's Boolean
 * days array. Tapping a cell plays a sound, toggles that day in the array held in days_users,
 * animates the task icon in or out and starts editPlan. editPlan sends the user's whole array to
 * the server in the background and reverses the toggle if the server refuses. The click stores the
 * cell and the array in shared fields that editPlan copies when it is created, so the click must
 * set them first.
 */
package com.norvinor.familyteam.lib.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomCalendar extends TableLayout{

	private Context context;
    int heightPixels;
    private int base_id = R.drawable.tarea_done;
    int widthPixels;
    MediaPlayer flack;
    /**
     * Maps each user id to the days array from that user's map in addContent. It is the same array
     * object, so clicks change the caller's array in place. The map is keyed only by user id, so a
     * later addContent for the same user decides which array that user's clicks edit.
     */
    HashMap<String,Boolean[]> days_users = new HashMap<String,Boolean[]>();
    /**
     * Set on each task click to the array of the user clicked; the editPlan that the click starts
     * keeps it.
     */
    private Boolean[] days; 
    /**
     * Cell clicked most recently; the editPlan that the click starts keeps it.
     */
    ImageView cell;
    /**
     * Stays false unless the smallest screen side is over 720 dp or the second constructor sets
     * it; it is passed on to each RoundedImageView.
     */
    private boolean ten_inch;
	 
	/**
	 * Loads the sound that each task click plays, and reads the display size in pixels that
	 * addContent scales every cell by.
	 */
	public CustomCalendar(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context  = context;
		
		flack = MediaPlayer.create(context, R.raw.flack);
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm =  (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        widthPixels = metrics.widthPixels;
	    heightPixels = metrics.heightPixels;
		
		     float scaleFactor = metrics.density;
			
		     float widthDp = widthPixels / scaleFactor;
		     float heightDp = heightPixels / scaleFactor;
		     // Example: a 1200 by 1920 screen at density 2.0 is 600 by 960 dp. Its smallest side,
		     // 600, passes neither test, so ten_inch keeps its default, false.
		     float smallestWidth = Math.min(widthDp, heightDp);
	        
			 if (smallestWidth > 720) {
			    //Device is a 10" tablet
				 ten_inch = true;
			}
			else if (smallestWidth > 600) {
			    //Device is a 7" tablet
				 ten_inch = false;
			}
		
		
	}
	
	public CustomCalendar(Context context,boolean ten_inch) {
		
		// The sound and the screen's size are set up as for an inflated calendar.
		this(context, null);
	   this.ten_inch = ten_inch;
	   
	}


	/**
	 * Removes the rows only; days_users keeps its entries until addContent replaces them.
	 */
	public  void clear(){
		removeAllViews();
	}
	
	
	
	
	/**
	 * Each user map must hold user_id, name and rotate as Strings (rotate parsed as whole
	 * degrees), user_image as a Drawable and days as a Boolean[]. A missing or non-numeric rotate
	 * makes parseInt throw.
	 */
	public  void addContent(int task_id,int task_image_id,ArrayList<HashMap> users){
		
		for (HashMap user : users) {
		
			String user_id = (String) user.get("user_id");
			Drawable user_image = (Drawable) user.get("user_image");
			Boolean[] days = (Boolean[]) user.get("days");
			int rotate = Integer.parseInt((String) user.get("rotate"));
			days_users.put(user_id, days);
			String name = (String) user.get("name");
		  
	
			TableRow tableRow =new TableRow(context);

			 // The avatar is a square 11% of the screen width, with a 5% gap on its right. On a
			 // 1080 px wide screen that is 118 px with a 54 px gap, by integer division.
			 TableRow.LayoutParams lpu=
	                   new TableRow.LayoutParams(widthPixels*11/100, widthPixels*11/100);
			
			 lpu.setMargins(0, 2, widthPixels*5/100, 2);
			 
			 RoundedImageView userImg = new RoundedImageView(context,ten_inch,false);
			 userImg.setLayoutParams(lpu);
			 userImg.setImageDrawable(user_image);
			
			 userImg.setOnClickListener(new NameClickListener(name));
			 userImg.setRotation(rotate);
			 
			 
			 tableRow.addView(userImg);

			
			TableLayout.LayoutParams params =
		    new TableLayout.LayoutParams(
		    		TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);

			// i is the day's index in days; the cell's listener writes it and sends it.
			int i = 0;
			for (Boolean day : days) {
				
				 ImageView pImg = new ImageView(context);
				 pImg.setLayoutParams(new TableLayout.LayoutParams(widthPixels*10/100,widthPixels*10/100));
				 
				 
					pImg.setBackgroundResource(base_id);
				 ImageView task = new ImageView(context);
				 
				 RelativeLayout r =  new RelativeLayout(context);
					r.setPadding(2,2, 2, 2);
					RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(widthPixels*10/100,widthPixels*10/100);
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, pImg.getId());
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, pImg.getId());
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_TOP, pImg.getId());
						relativeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, pImg.getId());
				 
					task.setLayoutParams(relativeLayoutParams);
					task.setSoundEffectsEnabled(false);
				 // Set days show the task icon. Unset days get the base picture made invisible and
				 // tagged "base", which TaskClickListener treats like an empty cell. Both get the
				 // same listener, so either kind can be toggled.
				 if (day) {
					task.setPadding(0, 0, 0, 0);
					
					task.setImageResource(task_image_id);
					task.setOnClickListener(new TaskClickListener(task_image_id,i,user_id,task_id));
			     }
				 else {	
					 task.setOnClickListener(new TaskClickListener(task_image_id,i,user_id,task_id));
					task.setImageResource(base_id);
					task.setAlpha(0.0f);
					task.setTag("base");
				
				 }
				
				 
				 // The background is added first, so the task icon is drawn on top of it.
				 r.addView(pImg);  
				 r.addView(task);   
				 
				 tableRow.addView(r);
				
				 i = i+1;
			}

		    addView(tableRow,params);
		 
		}}
	
	 /**
	  * Runs the plan change off the UI thread. execute takes the task id, the user id and the day
	  * position as Strings, in that order.
	  */
	 private class editPlan extends AsyncTask<String, ImageView, Boolean> {
		 String user_id;
		 Integer position;
		 HelperHttpRequest request;
		 /**
		  * The cell, its picture and its user's days as the click that starts this request left
		  * them, so that a later click neither changes what is sent nor what a refusal undoes.
		  */
		 ImageView cell = CustomCalendar.this.cell;
		 Drawable image = cell.getDrawable();
		 Boolean[] days = CustomCalendar.this.days;
         @Override
         protected void onPreExecute() {
        	 // Created on the UI thread, before doInBackground uses it.
        	 request = new HelperHttpRequest(context);
        
         }
         @Override
         protected Boolean doInBackground(String... data) {
        	 // position and user_id are kept for onPostExecute, which runs after this method
        	 // returns.
        	 position = Integer.parseInt(data[2]);
        	 user_id = data[1];
        	 // Sends the whole days array of the user, not only the changed position.
        	 return request.editPlanification(data[0],data[1],days);
         }
         protected void onProgressUpdate(Void... value) {
        	 
         }

         @Override
         protected void onPostExecute(Boolean response) {
        	
        	 // Unboxing throws if the request returns null.
        	 // On failure the click is undone: a day it set is reset to false and its icon
        	 // collapsed, a day it cleared is set again and its icon shown.
        	 if (!response){
        	 
        	 Animation anim = AnimationUtils.loadAnimation(context, R.anim.collapse);
        	 
        	 days[position] = !days[position];
        	 days_users.put(user_id, days);
        	 // A restored day stops the collapse that the click started and gets back the picture
        	 // captured when the click happened.
        	 if (days[position]) {
        		 cell.clearAnimation();
        		 cell.setImageDrawable(image);
        		 return;
        	 }
           	 anim.setAnimationListener(new Animation.AnimationListener() {
           	          @Override
           	          public void onAnimationEnd(Animation animation) {
           	        	cell.setImageResource(0);
           	        	  
           	          }

           	          @Override
           	          public void onAnimationRepeat(Animation animation) {}

           	          @Override
           	          public void onAnimationStart(Animation animation) {}
           	        });
           	cell.startAnimation(anim);
        	 }
         }
 }
	 
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The player is released here, so it must not be started once the calendar is detached.
		flack.release();
	}

	/**
	 * Shows the user's name as a short toast when the avatar is tapped.
	 */
	public class NameClickListener implements OnClickListener{
		String name;
	   	   public NameClickListener(String name){
	   		   this.name = name;
	   		   
	   	   }

		@Override
		public void onClick(View v) { 
			Toast toast = Toast.makeText(context, name, Toast.LENGTH_SHORT);
			toast.show();
			
		}

	}
	
	/**
	 * There is one listener per cell. It holds the cell's day index and ids, and reads the user's
	 * array from days_users at click time, so it sees the changes made by earlier clicks.
	 */
	public class TaskClickListener implements OnClickListener{
		
		Integer task_image_id,position,task_id;
		String user_id;
	   	   public TaskClickListener(Integer task_image_id,Integer position,String user_id,Integer task_id){
	   		   this.task_image_id = task_image_id;
	   		   this.position = position;
	   		   this.user_id = user_id;
	   		   this.task_id = task_id;
	   		    
	   	   }

		@Override
		public void onClick(View v) {
	
			flack.start();
			Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.scale);
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.collapse);
			 // These two fields must be set before new editPlan() below, whose field initializers
			 // copy them.
			 cell = (ImageView)v;
			 days = days_users.get(user_id);
		
			// A cell counts as empty when a collapse cleared its drawable or addContent tagged it
			// as an unset day; otherwise it currently shows the task.
			if (cell.getDrawable()==null || cell.getTag()=="base"){
				
				cell.setPadding(0, 0, 0, 0);

				cell.setImageResource(task_image_id);
	      	    cell.setTag("task");
	      	    cell.setAlpha(100.0f);
	            // The alpha set above makes the icon visible again after addContent hid unset
	            // cells; the scale animation then plays it in.
	            cell.startAnimation(anim1);
	            
	            // Local state is changed before the server answers; editPlan undoes it on failure.
	            days[position] = true;
	            days_users.put(user_id, days);
	            new editPlan().execute(task_id.toString(),user_id,position.toString());
	            
	  		
				
			}
			else {
	            days[position] = false;
	            days_users.put(user_id, days);
	            
	            new editPlan().execute(task_id.toString(),user_id,position.toString());
	            
	            
	            // The icon is cleared only when the collapse ends, so it stays visible during the
	            // animation.
	            anim.setAnimationListener(new Animation.AnimationListener() {
	          	          @Override
	          	          public void onAnimationEnd(Animation animation) {
	          	        	// Clearing the drawable makes getDrawable() null, which routes the
	          	        	// next click back to the set branch. It is this click's cell, v.
	          	        	((ImageView) v).setImageResource(0);
	          	        	  
	          	          }

	          	          @Override
	          	          public void onAnimationRepeat(Animation animation) {}

	          	          @Override
	          	          public void onAnimationStart(Animation animation) {}
	          	        });
	          	cell.startAnimation(anim);                                
			}
		  
		}

	}


}
