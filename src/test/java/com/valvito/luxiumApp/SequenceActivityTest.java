/*
 * Robolectric tests for the sequence screens. The sequence screen is opened from a group's colour
 * screen, one of its eight tiles is chosen, and the screen is saved and left, with the commands
 * each step sends to the group's lamps checked. The list, edit and edit-colour screens must open,
 * show their title, and close on back.
 */
package com.valvito.luxiumApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridLayout;
import android.widget.TextView;

import com.valvito.luxiumApp.activity.ColorControlActivity;
import com.valvito.luxiumApp.activity.SequenceActivity;
import com.valvito.luxiumApp.activity.SequenceEditActivity;
import com.valvito.luxiumApp.activity.SequenceEditColorActivity;
import com.valvito.luxiumApp.activity.SequenceListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import lamp.LampStandIn;

public class SequenceActivityTest extends AppCase {

    @Test
    public void tilesModeAndSaveReachTheGroup() {
        LampStandIn.Lamp lamp = lamp(1);
        LampStandIn.Lamp other = lamp(2);
        ColorControlActivity control = openGroup(lamp, other);
        click(control.findViewById(R.id.img_right_platte));
        // The palette tap's intent is used to build the activity by hand, so the test holds the
        // controller it later pauses and stops.
        Intent intent = shadowOf(control).getNextStartedActivity();
        assertEquals(SequenceActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SequenceActivity> controller = Robolectric.buildActivity(SequenceActivity.class, intent).setup();
        idle();
        SequenceActivity screen = controller.get();
        assertEquals(Arrays.asList("Sm00002\n"), take(lamp));

        GridLayout tiles = screen.findViewById(R.id.grid_layout);
        assertEquals(8, tiles.getChildCount());
        // Tapping tile 4 sends Ss00005 and greys the tile; tapping tile 1 afterwards returns tile
        // 4 to transparent.
        click(tiles.getChildAt(4).findViewById(R.id.img_sequence));
        assertEquals(Arrays.asList("Ss00005\n"), take(lamp));
        assertEquals(Color.LTGRAY, ((ColorDrawable) tiles.getChildAt(4).findViewById(R.id.img_sequence).getBackground()).getColor());
        click(tiles.getChildAt(1).findViewById(R.id.img_sequence));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) tiles.getChildAt(4).findViewById(R.id.img_sequence).getBackground()).getColor());

        take(lamp);
        click(screen.findViewById(R.id.btn_sequence_save));
        // Save asks for confirmation; after the positive button the lamp gets So0000, Sm00002 and
        // Sp000 in that order.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("So0000\n", "Sm00002\n", "Sp000\n"), take(lamp));

        take(other);
        // Back finishes the screen without starting another, and Sm00003 reaches both lamps once
        // the controller stops the activity.
        click(screen.findViewById(R.id.img_back));
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        controller.pause().stop();
        assertEquals(Arrays.asList("Sm00003\n"), take(lamp));
        assertEquals(Arrays.asList("Sm00003\n"), take(other));
    }

    /**
     * Starts the screen with a plain intent, compares txt_title with the given string resource,
     * and expects txt_back to finish the screen.
     */
    private <T extends Activity> void opensWithTitleAndBackCloses(Class<T> type, int title) {
        T screen = start(type, new Intent(app, type));
        assertEquals(screen.getString(title), ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
        click(screen.findViewById(R.id.txt_back));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listAndEditScreensOpenAndGoBack() {
        opensWithTitleAndBackCloses(SequenceListActivity.class, R.string.activity_sequence_list);
        opensWithTitleAndBackCloses(SequenceEditActivity.class, R.string.activity_sequence_edit);
        // The edit-colour screen is only started, so it passes as long as starting it does not
        // throw.
        start(SequenceEditColorActivity.class, new Intent(app, SequenceEditColorActivity.class));
    }
}
