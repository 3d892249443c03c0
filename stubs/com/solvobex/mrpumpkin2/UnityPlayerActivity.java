/*
 * Stand-in for the Unity engine's player activity, which is not part of this project: an Activity
 * that shows one plain view where the game would render.
 */
package com.solvobex.mrpumpkin2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Unity player");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(32, 48, 64));
        setContentView(view);
    }
}
