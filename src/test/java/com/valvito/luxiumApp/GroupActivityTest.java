package com.valvito.luxiumApp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridLayout;

import com.valvito.luxiumApp.activity.GroupActivity;

import org.junit.Test;

public class GroupActivityTest extends AppCase {

    @Test
    public void startsToHomeWithOneButtonPerGroup() {
        group("Stage");
        group("Bar");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GroupActivity.class.getName(), launch.getComponent().getClassName());

        GroupActivity home = start(GroupActivity.class, launch);

        GridLayout grid = home.findViewById(R.id.grid_layout);
        assertEquals(2, grid.getChildCount());
        assertEquals("Stage", ((Button) grid.getChildAt(0).findViewById(R.id.btn_group)).getText().toString());
        assertEquals("Bar", ((Button) grid.getChildAt(1).findViewById(R.id.btn_group)).getText().toString());
    }
}
