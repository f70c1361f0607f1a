package com.valvito.luxiumApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;

import com.valvito.luxiumApp.activity.ColorControlActivity;
import com.valvito.luxiumApp.activity.GroupActivity;
import com.valvito.luxiumApp.application.MainApplication;
import com.valvito.luxiumApp.database.Device;
import com.valvito.luxiumApp.database.Group;
import com.valvito.luxiumApp.utils.Global;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import lamp.LampStandIn;
import start.AppStart;

/**
 * Runs the app as Android would, with Bluetooth LE on and the stand-in lamps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Application app;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.host(app);
        // each test is a fresh process: the app's shared state starts as it is declared
        Global.RED = Global.GREEN = Global.BLUE = Global.WHITE = 0;
        Global.BRIGHT = 100;
        Global.gFunctionType = Global.FUNCTION_TYPE.FLASH_FUNCTION;
        Global.gGetDMXAddress = Global.gGetDMXAddressDone = Global.gFirstTouchColorWheel = false;
    }

    protected LampStandIn.Lamp lamp(int n) {
        // The last byte of the address is n in two hex digits, so lamp(1) advertises
        // 00:11:22:33:44:01 under the name Luxium.
        return LampStandIn.advertise(app, "Luxium", String.format("00:11:22:33:44:%02X", n));
    }

    protected static MainApplication main() {
        return MainApplication.getMainApplicationInstance();
    }

    protected static int group(String name) {
        Group group = new Group();
        // Ids start at 100 and grow by one for each group already stored, so the first group is
        // 100.
        group.groupId = 100 + main().getMainApplicationDBHelper().getAllGroupList().size();
        group.groupName = name;
        main().getMainApplicationDBHelper().insertOrUpdateGroup(group);
        return group.groupId;
    }

    /** Stores the lamp in the group, as adding it on the connect screen does. */
    protected static void file(LampStandIn.Lamp lamp, int groupId) {
        Device device = new Device();
        // The name is "Luxium" followed by the lamp's address.
        device.deviceName = "Luxium" + lamp.getAddress();
        device.deviceAddress = lamp.getAddress();
        device.deviceGroupId = groupId;
        main().getMainApplicationDBHelper().insertOrUpdateDevice(device);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume. idle then runs the work it
        // posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void press(int which) {
        // which is a DialogInterface button constant, applied to the latest shown dialog.
        dialog().getButton(which).performClick();
        idle();
    }

    /** The lines the lamp received since the last call. */
    protected static List<String> take(LampStandIn.Lamp lamp) {
        // Copies the lines before clearing, so the returned list keeps them.
        List<String> lines = new ArrayList<>(lamp.getCommands());
        lamp.getCommands().clear();
        return lines;
    }

    /** The home screen, started as the launcher starts it. */
    protected GroupActivity home() {
        return start(GroupActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** A group of two stand-in lamps, opened from the home screen. */
    protected ColorControlActivity openGroup(LampStandIn.Lamp... lamps) {
        int stage = group("Stage");
        for (LampStandIn.Lamp lamp : lamps) {
            file(lamp, stage);
        }
        GroupActivity home = home();
        // Clicks the group button of the first tile, which is the new group when no other group is
        // stored.
        click(((GridLayout) home.findViewById(R.id.grid_layout)).getChildAt(0).findViewById(R.id.btn_group));
        ColorControlActivity screen = follow(home, ColorControlActivity.class);
        for (LampStandIn.Lamp lamp : lamps) {
            take(lamp);
        }
        return screen;
    }

    /** Starts the screen the activity asked for. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity activity, Class<T> type) {
        // The intent the screen fired. The assertion makes sure it targets the expected activity
        // before that activity is started from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }
}
