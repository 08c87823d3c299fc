/*
 * Shows one screen whose background, when tapped, opens the app's Google Play listing through
 * whatever handles ACTION_VIEW for that link, and reports the activity's start and stop to
 * EasyTracker analytics only in builds that are not debuggable.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvinor.familyteam.lib.R;

public class AddsActivity extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adds);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// The listener is attached here because onCreate has already built the view tree with
		// setContentView, so findViewById can find the layout.
		RelativeLayout background = (RelativeLayout)findViewById(R.id.back_my_week);
		background.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norvinor.familyteam")); 
                startActivity(browserIntent); 
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.adds, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without doing anything.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	  public void onStart() {
	    super.onStart();
	    // A set FLAG_DEBUGGABLE bit marks a debug build, so the empty branch skips tracking; only
	    // release builds report the activity start.
	    if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {

	    } else {
	      EasyTracker.getInstance(this).activityStart(this);
	    }    
	  }
	  
	  @Override
	  public void onStop() {
	    super.onStop();
	    // Uses the same test as onStart, so every tracked start is paired with a tracked stop.
	    if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
	    	
	    } else {
	      EasyTracker.getInstance(this).activityStop(this);
	    }
	  }
}
