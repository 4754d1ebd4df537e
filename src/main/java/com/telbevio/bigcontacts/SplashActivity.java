/*
 * Starts ActivityMain at launch with no transition animation, then finishes itself, so back
 * navigation skips this screen.
 */
package com.telbevio.bigcontacts;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent(this, ActivityMain.class);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }

}
