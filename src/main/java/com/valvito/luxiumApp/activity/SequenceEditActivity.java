/*
 * Shows the sequence edit screen: onCreate inflates its layout, then initUI hides the status bar,
 * sets the back label and title text from string resources, and registers this activity as the
 * click listener of the back image and back text. Tapping either of those two views closes the
 * activity. initUI must run after setContentView because its findViewById calls search that
 * layout.
 */
package com.valvito.luxiumApp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvito.luxiumApp.R;
import com.valvito.luxiumApp.utils.Global;

/**
 * @brief 序列编辑页
 */
public class SequenceEditActivity extends Activity implements View.OnClickListener {

    private final String TAG = "SequenceEditActivity";

    private ImageView imgViewBack;
    private TextView txtViewBack;
    private TextView txtViewTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sequence_edit);

        initUI();
    }


    @Override
    public void onClick(View view) {
        // Both back ids share one branch, so the arrow and its label close the screen the same
        // way; any other id falls to default and is ignored.
        switch (view.getId()) {
            case R.id.img_back:
            case R.id.txt_back:
                SequenceEditActivity.this.finish();
                break;
            default:
                break;
        }
    }

    private void initUI() {
        Global.hideStatusbar(SequenceEditActivity.this);
        imgViewBack = (ImageView) findViewById(R.id.img_back);
        imgViewBack.setOnClickListener(this);
        txtViewBack = (TextView) findViewById(R.id.txt_back);
        txtViewBack.setText(R.string.txt_move_to_sequence);
        txtViewBack.setOnClickListener(this);
        txtViewTitle = (TextView) findViewById(R.id.txt_title);
        txtViewTitle.setText(R.string.activity_sequence_edit);
    }
}
