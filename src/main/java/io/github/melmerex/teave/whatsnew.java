/*
 * Shows the introduction and records it as seen as soon as it is created, so the flag is set even
 * if the user leaves without tapping close; close only finishes the screen.
 */
package io.github.melmerex.teave;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Introduces the app. Once shown, it sets "fvalue" in the "WFirstTime" preferences, so later app
 * list loads no longer open it.
 */
public class whatsnew extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsnew);
        // apply writes to disk in the background, but readers of these preferences see true at
        // once.
        getSharedPreferences("WFirstTime", MODE_PRIVATE).edit().putBoolean("fvalue", true).apply();
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
