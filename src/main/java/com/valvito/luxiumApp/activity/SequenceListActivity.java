/*
 * Shows the sequence list screen with the same flow as the edit screen: onCreate inflates
 * activity_sequence_list, then initUI hides the status bar, sets the back label and title from
 * string resources and makes this activity the listener for both back views. A tap on the back
 * image or the back text finishes the activity.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.utils.Global;

public class SequenceListActivity extends Activity implements View.OnClickListener {

    private final String TAG = "SequenceListActivity";

    private ImageView imgViewBack;
    private TextView txtViewBack;
    private TextView txtViewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sequence_list);

        initUI();
    }

    @Override
    public void onClick(View view) {
        // The image and the text act as one back control, so both ids reach finish; clicks from
        // any other view do nothing.
        switch (view.getId()) {
            case R.id.img_back:
            case R.id.txt_back:
                SequenceListActivity.this.finish();
                break;
            default:
                break;
        }
    }

    private void initUI() {
        Global.hideStatusbar(SequenceListActivity.this);
        imgViewBack = (ImageView) findViewById(R.id.img_back);
        imgViewBack.setOnClickListener(this);
        txtViewBack = (TextView) findViewById(R.id.txt_back);
        txtViewBack.setText(R.string.txt_move_to_sequence);
        txtViewBack.setOnClickListener(this);
        txtViewTitle = (TextView) findViewById(R.id.txt_title);
        txtViewTitle.setText(R.string.activity_sequence_list);
    }
}
