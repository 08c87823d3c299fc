/*
 * Builds a read-only weekly calendar as a table, one row per user map, with one cell per entry of
 * the user's Integer days array. Each cell's background, full or empty, depends on its 1-based
 * position, today's weekday and the user's date. Cells coded 1 or 2 get a task icon. Tapping an
 * icon opens a transparent popup showing the task image and the user's points and name; its cancel
 * button dismisses the popup.
 */
package com.norvinor.familyteam.lib.helpers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvinor.familyteam.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class UserCalendar extends TableLayout{

	private Context context;
    int heightPixels;
    /**
     * base_id and base_done are the full and empty calendar backgrounds that addContent chooses
     * between for each cell.
     */
    private int base_id = R.drawable.ft_calendar_full;
    private int base_done = R.drawable.ft_calendar_empty; 
    int widthPixels;
    private boolean ten_inch;
    /**
     * The popup of the task tapped last; each tap replaces it.
     */
    private Dialog task_popup;
	 
	public UserCalendar(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context  = context;
		
        
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm =  (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        widthPixels = metrics.widthPixels;
	    heightPixels = metrics.heightPixels;
		
		     float scaleFactor = metrics.density;
			
		     float widthDp = widthPixels / scaleFactor;
		     float heightDp = heightPixels / scaleFactor;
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
	
	public UserCalendar(Context context,boolean ten_inch) {
		
		// The screen's size is read as for an inflated calendar.
		this(context, null);
	   this.ten_inch = ten_inch;
	   
	}

	/**
	 * Each user map holds days as Integer[], name and points as Strings and date as an Integer.
	 * date must not be null, since comparing it with count_days unboxes it.
	 */
	public  void addContent(int task_id,int task_image_id,int task_image_select_id,int image_id_pressed,ArrayList<HashMap> users){
		
		for (HashMap user : users) {
		
			Integer[] days = (Integer[]) user.get("days");
			String name = (String) user.get("name");
			String points = (String) user.get("points");
			Integer  date = (Integer) user.get("date");
		  
	
			TableRow tableRow =new TableRow(context);
           
			TableLayout.LayoutParams params =
		    new TableLayout.LayoutParams(widthPixels*12/100, widthPixels*12/100, 1.0f);

			int count_days=1;
			Calendar calendar = Calendar.getInstance();
			// Calendar counts Sunday as 1, so this runs from 0 on Sunday to 6 on Saturday and is
			// compared with the 1-based count_days.
			int day_of_the_week = calendar.get(Calendar.DAY_OF_WEEK)-1;
			
			for (Integer day : days) {
				
				 ImageView pImg = new ImageView(context);
				 pImg.setLayoutParams(new TableLayout.LayoutParams(widthPixels*10/100,widthPixels*10/100));
				 
				    // Example: on a Wednesday day_of_the_week is 3, and with date 5 the cells get
				    // full, full, empty, empty, full, empty, empty. Cells before today and the
				    // cell equal to date get base_id; the rest get base_done.
				    if (count_days>=day_of_the_week && date != count_days)  
				    	pImg.setBackgroundResource(base_done);
						else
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
					
					task.setPadding(0, 0, 0, 0);
					
					// Code 1 shows either the task icon or the pressed icon, chosen by the same
					// test as the background. Code 2 shows the selected icon. Any other code
					// leaves the cell blank and not clickable.
					if (day == 1 ){
						
						
						if (count_days>=day_of_the_week && date != count_days)  
					    task.setImageResource(task_image_id);
						else
						task.setImageResource(image_id_pressed);
						// Both codes open the popup with task_image_id, not with the icon shown in
						// the cell.
						task.setOnClickListener(new TaskClickListener(points,name,task_image_id));
			        }
					else if (day == 2)
					{
						task.setImageResource(task_image_select_id);
						task.setOnClickListener(new TaskClickListener(points,name,task_image_id));
					}
				
				
				 r.addView(pImg);  
				 r.addView(task);   
				 
				 tableRow.addView(r);
				
				 count_days++;
			}

		    addView(tableRow,params);
		 
		}}
	
	
  /**
   * Holds one cell's points, name and image for the popup that the cell opens.
   */
  public class TaskClickListener implements OnClickListener{
		
		int image_id;
		String points,name;
	   	   public TaskClickListener(String points,String name,int image_id){
	   		   this.image_id = image_id;
	   		   this.points = points;
	   		   this.name = name;
	   		   
	   	   }
	   	   

		@Override
		public void onClick(View v) {
	
			CreateTaskDialog(points,name,image_id);
		}
		
		public  void CreateTaskDialog(String points, String name, int image_id ){
	       // The font is loaded from assets on every tap.
	       Typeface myTypeface=Typeface.createFromAsset(context.getAssets(), "fonts/HVDComicSerifPro.otf"); 
		// Stored in the field so that the cancel button below can dismiss it; the next tap points
		// the field at a new dialog.
		task_popup = new Dialog(context);
		task_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		task_popup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		task_popup.setContentView(R.layout.popup_task);
		
		ImageView task_image = (ImageView) task_popup.findViewById(R.id.task_image);
		task_image.setImageResource(image_id);
		
		ImageButton dialog_btn2 = (ImageButton) task_popup.findViewById(R.id.buttonCancel);

			dialog_btn2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					task_popup.dismiss();
				}
		    });         
		      TextView t_points = (TextView)task_popup.findViewById(R.id.points);
		      TextView t_name = (TextView)task_popup.findViewById(R.id.title);
		      
		      t_points.setTypeface(myTypeface);
		      t_points.setText(points);
		      t_name.setTypeface(myTypeface);
		      t_name.setText(name);
		      task_popup.show();
		}

	}


}
