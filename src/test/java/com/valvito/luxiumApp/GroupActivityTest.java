/*
 * Robolectric tests for the home screen. They check that the launch intent opens it with one grid
 * button per stored group, in storage order. They check that a long press plus confirmation
 * deletes a group with its lamps and drops their links. They also check that standby and restore
 * reach lamps of every group.
 */
package com.valvito.luxiumApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridLayout;

import com.valvito.luxiumApp.activity.ColorControlActivity;
import com.valvito.luxiumApp.activity.GroupActivity;

import org.junit.Test;

import java.util.Arrays;

import lamp.LampStandIn;

public class GroupActivityTest extends AppCase {

    @Test
    public void startsToHomeWithOneButtonPerGroup() {
        group("Stage");
        group("Bar");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher entry resolves to GroupActivity, then starts the screen
        // with that same intent.
        assertEquals(GroupActivity.class.getName(), launch.getComponent().getClassName());

        GroupActivity home = start(GroupActivity.class, launch);

        GridLayout grid = home.findViewById(R.id.grid_layout);
        assertEquals(2, grid.getChildCount());
        assertEquals("Stage", ((Button) grid.getChildAt(0).findViewById(R.id.btn_group)).getText().toString());
        assertEquals("Bar", ((Button) grid.getChildAt(1).findViewById(R.id.btn_group)).getText().toString());
    }

    private static Button groupButton(GroupActivity home, int i) {
        return ((GridLayout) home.findViewById(R.id.grid_layout)).getChildAt(i).findViewById(R.id.btn_group);
    }

    @Test
    public void longPressDeletesGroupWithItsLamps() {
        LampStandIn.Lamp lamp = lamp(1);
        int stage = group("Stage");
        group("Bar");
        file(lamp, stage);
        GroupActivity home = home();
        // Opening the group's colour screen links its lamp, so the later delete has a connected
        // lamp to drop.
        click(groupButton(home, 0));
        follow(home, ColorControlActivity.class);
        assertTrue(lamp.isConnected());

        // A fresh home screen is used so its grid shows both groups before the long press.
        home = home();
        groupButton(home, 0).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, ((GridLayout) home.findViewById(R.id.grid_layout)).getChildCount());
        assertEquals("Bar", groupButton(home, 0).getText().toString());
        assertTrue(main().getMainApplicationDBHelper().getAllDeviceList().isEmpty());
        assertFalse(lamp.isConnected());
    }

    @Test
    public void standbyAndRestoreReachEveryGroup() {
        LampStandIn.Lamp first = lamp(1);
        LampStandIn.Lamp second = lamp(2);
        file(first, group("Stage"));
        file(second, group("Bar"));
        // Each group's colour screen is opened once so both lamps are linked; the takes after the
        // loop discard what the openings sent.
        for (int i = 0; i < 2; i++) {
            GroupActivity home = home();
            click(groupButton(home, i));
            follow(home, ColorControlActivity.class);
        }
        take(first);
        take(second);

        GroupActivity home = home();
        click(home.findViewById(R.id.btn_standby));
        // Standby sends Sk0001 and restore sends Sk0000 to the lamps of both groups.
        assertEquals(Arrays.asList("Sk0001\n"), take(first));
        assertEquals(Arrays.asList("Sk0001\n"), take(second));
        click(home.findViewById(R.id.btn_restore));
        assertEquals(Arrays.asList("Sk0000\n"), take(first));
        assertEquals(Arrays.asList("Sk0000\n"), take(second));
    }
}
