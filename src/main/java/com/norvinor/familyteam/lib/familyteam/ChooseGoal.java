/*
 * Lists the prizes kept in preferences, one row per prize, and lets the user pick one as the goal
 * of the avatar named by the launching intent's "avatar_id" extra. onPostCreate resolves that
 * avatar and wires the new-prize button, then fillPrizes reads the stored JSON array and hands
 * each prize to fillLine, which builds the row in code. A row's choose button shows a pressed
 * image for half a second and then runs selectGoal, which sends the choice and the row's checkbox
 * state over HTTP off the UI thread and, on success, finishes with RESULT_OK. The pop sound and
 * helpers are created in onPostCreate and released in onDestroy.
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
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.Avatar;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.Prize;
import com.norvinor.familyteam.lib.helpers.RoundedImageView;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

public class ChooseGoal extends ActionBarActivity {

	/**
	 * Created in onPostCreate; fillPrizes and fillLine depend on it, so they must not run before
	 * then.
	 */
	HelperMethods helper;
	Typeface myTypeface;

	/**
	 * Reassigned on every fillLine call to the same content_layout view that the rows are appended
	 * to.
	 */
	LinearLayout container;

	/**
	 * Short sound played on each button tap; created in onPostCreate and released in onDestroy.
	 */
	MediaPlayer pop;

	/**
	 * Avatar whose goal is being chosen; fillLine compares its current prize with each row's
	 * prize, and selectGoal sends it with the request.
	 */
	Avatar avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_goal);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		// Home clears the activities above an existing HomeActivity; exit only starts
		// LoginActivity and leaves the back stack as it is.
		if (item.getItemId() == R.id.settings) {
			Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.help) {
			Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.exit) {
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.home) {
			Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		helper = new HelperMethods(this);
		myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/HVDComicSerifPro.otf");

		pop = MediaPlayer.create(getApplicationContext(), R.raw.pop);

		String avatar_id;
		// On first creation the id comes from the intent extras and stays null when there are no
		// extras.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				avatar_id = null;
			} else {
				avatar_id = extras.getString("avatar_id");
			}
		} else {
			// After recreation the id comes from the state that onSaveInstanceState kept.
			avatar_id = (String) savedInstanceState.getSerializable("avatar_id");
		}
		avatar = helper.getAvatarById(avatar_id);

		ImageView new_prize = (ImageView) findViewById(R.id.new_prize);
		// The click listener needs a final copy because avatar_id is assigned in several branches.
		final String avatarIdCopy = avatar_id;
		new_prize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pop.start();

				Intent i = new Intent(getApplicationContext(), NewPrize.class);
				i.putExtra("fromAvatar", true);
				i.putExtra("avatar_id", avatarIdCopy);
				startActivity(i);
			}
		});

		// Runs after avatar is set, because fillLine reads the avatar's current prize for each
		// row.
		fillPrizes();
	}

	public void fillPrizes() {

		try {
			// Each stored item supplies only its "id", and getPrizeById supplies the full prize.
			// Any parse or lookup failure is logged and ends the loop, so rows already added stay
			// and later prizes are not shown.
			JSONArray prizes_json = new JSONArray(helper.readPreferences("items"));

			for (int i = 0; i < prizes_json.length(); i++) {
				Prize prize = helper.getPrizeById(prizes_json.getJSONObject(i).getString("id"));

				fillLine(prize);
			}
		} catch (Exception eep) {
			Log.e("Prizes", eep.toString());
		}
	}

	/**
	 * Builds one row in its own RelativeLayout: a round prize image on the left, the name, the
	 * points with a star, a checkbox, a choose button on the right and a divider at the bottom,
	 * then appends the row to content_layout.
	 */
	public void fillLine(Prize prize) {

		boolean ten_inch = false;

		// Widht de la aplicacion
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;

		// Converts pixels to dp to size the screen: 1200x1920 px at density 2.0 gives 600x960 dp
		// and a smallest width of 600.
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;
		float smallestWidth = Math.min(widthDp, heightDp);

		// Only a smallest width above 720 dp sets ten_inch, so 7-inch tablets and phones share the
		// smaller text sizes; 600 dp, as above, stays false.
		if (smallestWidth > 720) {
			// tablets de 10
			ten_inch = true;
		} else if (smallestWidth > 600) {
			// tablets de 7
			ten_inch = false;
		} else {
			// smartphones
		}

		container = (LinearLayout) findViewById(R.id.content_layout);

		RelativeLayout relativeLayout = new RelativeLayout(this);
		// Each row is 20% of the screen height tall; a 1920 px height gives 384 px.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (heightPixels * 20) / 100);

		RoundedImageView goal_round;

		// The stored image string picks the source: a value containing "null" uses the default
		// prize drawable, an integer names a bundled base_itemN drawable, and anything else is
		// opened as a content URI.
		Uri image_uri = Uri.parse(prize.getImage());
		if (image_uri == null || image_uri.toString().contains("null")) {
			goal_round = new RoundedImageView(this, ten_inch, true);
			// The fixed ids let the texts and checkbox anchor RIGHT_OF the image; rows reuse them,
			// and each row's rules resolve inside that row's own RelativeLayout.
			goal_round.setId(6666);
			goal_round.setImageResource(R.drawable.base_prize_simple);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((widthPixels * 20) / 100, (widthPixels * 20) / 100);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The image is a square 20% of the width, centred vertically in the row: on 1080x1920
			// it is 216 px in a 384 px row, with a top margin of (384-216)/2 = 84.
			lp.setMargins(0, (((heightPixels * 20) / 100) - ((widthPixels * 20) / 100)) / 2, 0, 20);

			goal_round.setLayoutParams(lp);

			relativeLayout.addView(goal_round);
		} else if (helper.isInteger(image_uri.toString())) {

			goal_round = new RoundedImageView(this, ten_inch, true);
			goal_round.setId(9999);
			// The integer is parsed before it is joined to the name, so "3" and "03" both resolve
			// to base_item3.
			goal_round.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("base_item" + Integer.parseInt(image_uri.toString()), "drawable", getPackageName())));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((widthPixels * 20) / 100, (widthPixels * 20) / 100);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.setMargins(0, (((heightPixels * 20) / 100) - ((widthPixels * 20) / 100)) / 2, 0, 20);

			goal_round.setLayoutParams(lp);

			relativeLayout.addView(goal_round);

		} else {

			goal_round = new RoundedImageView(this, ten_inch, true);

			try {
				// Only this path applies the prize's stored rotation. If the stream cannot be
				// opened, the IOException branch falls back to the default drawable.
				InputStream input = getApplicationContext().getContentResolver().openInputStream(image_uri);
				Bitmap bmp = BitmapFactory.decodeStream(input);
				input.close();

				goal_round.setImageBitmap(bmp);
				goal_round.setId(9999);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((widthPixels * 20) / 100, (widthPixels * 20) / 100);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.setMargins(0, (((heightPixels * 20) / 100) - ((widthPixels * 20) / 100)) / 2, 0, 20);

				goal_round.setLayoutParams(lp);

				relativeLayout.addView(goal_round);
				goal_round.setRotation(prize.getImage_rotation());

			} catch (IOException eee) {
				goal_round.setImageResource(R.drawable.base_prize_simple);
				goal_round.setId(6666);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((widthPixels * 20) / 100, (widthPixels * 20) / 100);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.setMargins(0, (((heightPixels * 20) / 100) - ((widthPixels * 20) / 100)) / 2, 0, 20);

				goal_round.setLayoutParams(lp);

				relativeLayout.addView(goal_round);

			}

		}

		TextView txt_name = new TextView(this);
		txt_name.setText(prize.getName());
		txt_name.setTypeface(myTypeface);
		txt_name.setTextSize(ten_inch ? 22 : 18);
		txt_name.setGravity(Gravity.LEFT);
		txt_name.setId(8888);
		txt_name.setTextColor(getResources().getColor(R.color.grey_title));
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The name aligns with the image top, the points sit below the name, and the star is
		// stretched to the points line's height.
		lp3.addRule(RelativeLayout.RIGHT_OF, goal_round.getId());
		lp3.addRule(RelativeLayout.ALIGN_TOP, goal_round.getId());
		lp3.setMargins(30, 0, 0, 0);
		txt_name.setLayoutParams(lp3);
		relativeLayout.addView(txt_name);

		TextView txt_prize = new TextView(this);
		txt_prize.setText(prize.getPoints() + "");
		txt_prize.setTypeface(myTypeface);
		txt_prize.setTextSize(ten_inch ? 22 : 18);
		txt_prize.setId(7777);
		txt_prize.setGravity(Gravity.LEFT);
		txt_prize.setTextColor(getResources().getColor(R.color.orange));
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp4.addRule(RelativeLayout.RIGHT_OF, goal_round.getId());
		lp4.addRule(RelativeLayout.BELOW, txt_name.getId());
		lp4.setMargins(30, 10, 0, 0);
		txt_prize.setLayoutParams(lp4);
		relativeLayout.addView(txt_prize);

		ImageView image_star = new ImageView(this);
		image_star.setImageDrawable(getResources().getDrawable(R.drawable.ft_puntos_estrella));

		// Fixed 15x15 px star placed just right of the points text.
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(15, 15);
		lp5.addRule(RelativeLayout.ALIGN_TOP, txt_prize.getId());
		lp5.addRule(RelativeLayout.ALIGN_BOTTOM, txt_prize.getId());
		lp5.addRule(RelativeLayout.RIGHT_OF, txt_prize.getId());
		lp5.setMargins(10, 0, 0, 0);
		image_star.setLayoutParams(lp5);
		relativeLayout.addView(image_star);

		final CheckBox toggle_behavior = new CheckBox(this);
		toggle_behavior.setText(R.string.good_behavior);
		toggle_behavior.setTypeface(myTypeface);
		toggle_behavior.setTextColor(getResources().getColor(R.color.grey_title));
		// Starts checked; its state at the moment the delayed request starts is what gets sent.
		toggle_behavior.setChecked(true);

		RelativeLayout.LayoutParams lp_behavior = new RelativeLayout.LayoutParams(500, 50);
		lp_behavior.addRule(RelativeLayout.RIGHT_OF, goal_round.getId());
		lp_behavior.addRule(RelativeLayout.BELOW, txt_prize.getId());
		lp_behavior.setMargins(22, 0, 0, 0);
		toggle_behavior.setLayoutParams(lp_behavior);

		relativeLayout.addView(toggle_behavior);

		ImageView btn = new ImageView(this);
		// The avatar's current goal gets the selected image and no listener, so it cannot be
		// chosen again; every other row gets a clickable button.
		if (avatar.getPrize() != null && avatar.getPrize().getId().equalsIgnoreCase(prize.getId())) {
			btn.setImageResource(R.drawable.ft_choose_selected);
		} else {
			btn.setImageResource(R.drawable.ft_choose);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pop.start();
					final ImageView img = (ImageView) v;
					img.setImageResource(R.drawable.ft_choose_pressed);

					// The Handler posts to the UI thread, so after 500 ms the image is reset and
					// the request is started there, leaving the pressed image visible for a
					// moment.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							img.setImageResource(R.drawable.ft_choose);

							new selectGoal(prize.getId(), toggle_behavior.isChecked()).execute("");

						}
					}, 500); //delay half a second

				}
			});
		}

		// The button is 30% of the width wide and a third of the row tall, centred vertically: a
		// 384 px row gives 128 px and a top margin of (384-128)/2 = 128.
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams((widthPixels * 30) / 100,
				((heightPixels * 20) / 100) / 3);
		lp6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp6.setMargins(0, (((heightPixels * 20) / 100) - (((heightPixels * 20) / 100) / 3)) / 2, 0, 0);
		btn.setLayoutParams(lp6);
		relativeLayout.addView(btn);

		ImageView image_barra = new ImageView(this);
		image_barra.setImageDrawable(getResources().getDrawable(R.drawable.ft_ficha_barra));
		// A 4 px divider stretched between the row's left and right edges at its bottom.
		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 4);
		lp7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp7.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		image_barra.setLayoutParams(lp7);
		relativeLayout.addView(image_barra);

		// Passing rlp gives the row its 20%-of-height size in the container.
		container.addView(relativeLayout, rlp);
	}

	@SuppressWarnings("unchecked")
	private class selectGoal extends AsyncTask<String, Void, Boolean> {
		ProgressDialog dialog;
		HelperHttpRequest request;
		String prize_id;
		boolean behavior;

		public selectGoal(String prize_id, boolean behavior) {
			this.prize_id = prize_id;
			this.behavior = behavior;
		}

		@Override
		protected void onPreExecute() {

			request = new HelperHttpRequest(getApplicationContext());

			dialog = ProgressDialog.show(ChooseGoal.this, getResources().getString(R.string.loading),
					getResources().getString(R.string.selecting_goal), true);
		}

		@Override
		protected Boolean doInBackground(String... map) {

			// The string passed to execute is ignored; all inputs come from the fields and the
			// outer avatar.
			return request.choosePrize(avatar, prize_id, behavior);
		}

		@Override
		protected void onProgressUpdate(Void... obj) {

		}

		@Override
		protected void onPostExecute(Boolean result) {

			// On false the activity stays open with its rows, so the user can choose again.
			if (result) {
				Intent i = new Intent();

				// The result intent carries no data; the caller learns only that a goal was
				// chosen.
				setResult(RESULT_OK, i);
				finish();
			}

			dialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the id from the launching intent under the same key that the restore path in
		// onPostCreate reads.
		outState.putString("avatar_id", getIntent().getStringExtra("avatar_id"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Frees the player created in onPostCreate; the nulls drop the references this activity
		// holds.
		pop.release();
		helper = null;
		myTypeface = null;
		container = null;
		avatar = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Same debug-build test as in AddsActivity: debuggable builds skip analytics.
		if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {

		} else {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {

		} else {
			EasyTracker.getInstance(this).activityStop(this);
		}
	}
}
