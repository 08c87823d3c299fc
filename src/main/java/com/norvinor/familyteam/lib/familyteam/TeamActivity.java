/*
 * Lists the family's avatars from the JSON cached under "avatars", one tappable row each with its
 * picture and name. A tap opens AvatarDetailActivity with that avatar's id. The new-avatar button
 * opens NewAvatarActivity for a result, and a RESULT_OK result rebuilds the list from the cache.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.HelperMethods;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The family's avatars from the cache; a tap opens one, the button registers a new one.
 */
public class TeamActivity extends ActionBarActivity {

    /**
     * Request code for NewAvatarActivity; only a RESULT_OK answer under it triggers a refresh of
     * the list.
     */
    private static final int NEW_AVATAR = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);

        findViewById(R.id.btn_new_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getApplicationContext(), NewAvatarActivity.class), NEW_AVATAR);
            }
        });
        fillAvatars();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEW_AVATAR && resultCode == RESULT_OK) {
            fillAvatars();
        }
    }

    public void fillAvatars() {
        LinearLayout list = (LinearLayout) findViewById(R.id.avatars_list);
        // The list is cleared first, so rebuilding it after a new avatar does not repeat the rows
        // already shown.
        list.removeAllViews();
        try {
            // With no cached list, or one that does not parse, this throws and the catch leaves
            // the list empty. An entry without a name also ends the loop there, keeping only the
            // rows added before it.
            JSONArray avatars = new JSONArray(new HelperMethods(this).readPreferences("avatars"));
            for (int i = 0; i < avatars.length(); i++) {
                final JSONObject avatar = avatars.getJSONObject(i);
                LinearLayout row = new LinearLayout(this);
                ImageView image = new ImageView(this);
                image.setImageResource(R.drawable.usuario_generico);
                // The generic picture set above stays when the image URI cannot be opened, and a
                // missing image_rotation reads as 0.
                try {
                    image.setImageBitmap(BitmapFactory.decodeStream(
                            getContentResolver().openInputStream(Uri.parse(avatar.getString("image")))));
                    image.setRotation(avatar.optInt("image_rotation"));
                } catch (Exception e) {
                }
                // The picture is a fixed 120 x 120 pixels, not scaled for density.
                row.addView(image, new LinearLayout.LayoutParams(120, 120));
                TextView name = new TextView(this);
                name.setText(avatar.getString("name"));
                name.setTextSize(22);
                row.addView(name);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getApplicationContext(), AvatarDetailActivity.class);
                        i.putExtra("avatar_id", avatar.optString("id"));
                        startActivity(i);
                    }
                });
                list.addView(row);
            }
        } catch (Exception e) {
        }
    }
}
