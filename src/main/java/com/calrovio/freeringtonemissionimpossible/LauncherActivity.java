/*
 * Shows the launcher layout. On a click it starts Audio373083 when the clicked view is
 * open_soundboard, and Gallery165077 for any other view.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/** The app's start: opens the soundboard or the gallery. */
public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
    }

    public void onClick(View view) {
        startActivity(new Intent(this, view.getId() == R.id.open_soundboard ? Audio373083.class : Gallery165077.class));
    }
}
