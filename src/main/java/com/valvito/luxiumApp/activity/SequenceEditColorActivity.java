/*
 * Displays the sequence color editing layout and nothing else: no views are looked up, no
 * listeners are registered and no state is kept.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.valvito.luxiumApp.R;

public class SequenceEditColorActivity extends Activity {

    private final String TAG = "SequenceEditColorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sequence_edit_color);
    }
}
