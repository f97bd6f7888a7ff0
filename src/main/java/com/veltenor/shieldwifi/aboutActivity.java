/*
 * Shows the about layout and nothing more; it reads no intent extras and keeps no state of its
 * own.
 */
package com.veltenor.shieldwifi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// About screen, started from MainActivity's toolbar > About
public class aboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
