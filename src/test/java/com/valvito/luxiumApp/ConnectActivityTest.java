/*
 * Robolectric tests that drive the connect screen, which is reached by tapping scan on the home
 * screen. They cover listing advertised lamps, adding lamps to new or existing groups, editing and
 * deleting groups, flashing a lamp to identify it, and recovering from a dropped link. Each test
 * sets up lamps and groups through the shared base case and acts on views by id. It then checks
 * the database helper, each lamp's connection state and the commands each lamp received. The
 * helpers chain: clickScan taps scan on a home screen, scan follows into the started connect
 * screen, and add taps the first listed lamp and then a group row's add button.
 */
package com.valvito.luxiumApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvito.luxiumApp.activity.ConnectActivity;
import com.valvito.luxiumApp.database.Device;
import com.valvito.luxiumApp.database.Group;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lamp.LampStandIn;

public class ConnectActivityTest extends AppCase {

    /**
     * Depends on clickScan having queued the connect screen's start on the home screen it returns.
     */
    private ConnectActivity scan() {
        return follow(clickScan(), ConnectActivity.class);
    }

    /**
     * Returns the home screen rather than the connect screen, so a test can build the started
     * activity with its own controller.
     */
    private com.valvito.luxiumApp.activity.GroupActivity clickScan() {
        com.valvito.luxiumApp.activity.GroupActivity home = home();
        click(home.findViewById(R.id.btn_scan));
        return home;
    }

    private static ListView list(ConnectActivity screen) {
        return screen.findViewById(R.id.list_devices);
    }

    private static View groupRow(ConnectActivity screen, int i) {
        return ((LinearLayout) screen.findViewById(R.id.lin_groups)).getChildAt(i);
    }

    /** Taps the first found lamp, then Add on the given group row, as fast as a user can. */
    private static void add(ConnectActivity screen, int row) {
        ListView list = list(screen);
        // Builds the view for position 0 and passes it to performItemClick, which runs the list's
        // click listener as a tap would; no idle runs between this and the add click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        groupRow(screen, row).findViewById(R.id.btn_delete_add).performClick();
    }

    private static List<Group> groups() {
        return main().getMainApplicationDBHelper().getAllGroupList();
    }

    @Test
    public void scanListsAdvertisedLamps() {
        lamp(1);
        lamp(2);
        ConnectActivity screen = scan();
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.txt_no_device).getVisibility());
    }

    @Test
    public void scanWithoutLampsShowsEmptyText() {
        ConnectActivity screen = scan();
        assertEquals(0, list(screen).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_no_device).getVisibility());
    }

    @Test
    public void addsLampsToNewThenExistingGroupAndDrivesBoth() {
        LampStandIn.Lamp first = lamp(1);
        LampStandIn.Lamp second = lamp(2);
        ConnectActivity screen = scan();

        // With no group stored, adding on row 0 creates the first group, named New Group 1.
        add(screen, 0);
        assertEquals(1, groups().size());
        assertEquals("New Group 1", groups().get(0).groupName);
        // the second lamp is added while the first one is still binding
        add(screen, 0);
        // The looper is drained only after both adds, so both lamps finish binding here.
        idle();

        int groupId = groups().get(0).groupId;
        List<Device> devices = main().getMainApplicationDBHelper().getDeviceListByGroupId(groupId);
        assertEquals(2, devices.size());
        assertTrue(first.isConnected());
        assertTrue(second.isConnected());

        // The active set is rebuilt from the group before sending, and each of the two filed lamps
        // must get the command once.
        main().getMainApplicationBleManager().initializeActiveDevices();
        main().getMainApplicationBleManager().createActiveGroupDevices(groupId);
        main().getMainApplicationBleManager().sendCommandToActiveDevices(null, null, "Sk0001\n");
        assertEquals(Arrays.asList("Sk0001\n"), take(first));
        assertEquals(Arrays.asList("Sk0001\n"), take(second));
    }

    @Test
    public void addTakesTheTappedLampAfterTheScreenWasAway() {
        lamp(1);
        lamp(2);
        com.valvito.luxiumApp.activity.GroupActivity home = clickScan();
        // Builds the connect activity from the intent the scan tap queued and keeps the
        // controller, so that same instance can be paused, stopped and restarted.
        ActivityController<ConnectActivity> away = Robolectric.buildActivity(ConnectActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        ConnectActivity screen = away.get();
        ListView list = list(screen);
        // Item 1 is tapped while item 0 is later removed, so after the rescan the tapped lamp sits
        // at position 0.
        BluetoothDevice tapped = (BluetoothDevice) list.getAdapter().getItem(1);
        BluetoothDevice off = (BluetoothDevice) list.getAdapter().getItem(0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        away.pause().stop();
        // the other lamp is switched off meanwhile, so the tapped one comes back first
        BluetoothLeScanner scanner = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        // Edits the shadow scanner's stored results through reflection, so the next scan returns
        // only the tapped lamp.
        ReflectionHelpers.<Set<ScanResult>>getField(shadowOf(scanner), "scanResults").removeIf(result -> result.getDevice().equals(off));
        // After restart and resume the list holds one entry, and the add must still store the
        // tapped lamp's address rather than the lamp at the old index.
        away.restart().resume();
        idle();
        assertEquals(1, list.getAdapter().getCount());

        click(groupRow(screen, 0).findViewById(R.id.btn_delete_add));
        assertEquals(tapped.getAddress(), main().getMainApplicationDBHelper().getAllDeviceList().get(0).deviceAddress);
    }

    @Test
    public void newGroupAfterADeleteGetsItsOwnId() {
        lamp(1);
        lamp(2);
        // Two groups are kept and a third is stored and then deleted before the screen opens, so
        // the screen creates its group after a deletion.
        group("Stage");
        int bar = group("Bar");
        main().getMainApplicationDBHelper().deleteGroupById(group("Gone"));
        ConnectActivity screen = scan();

        // Row 2 follows the two stored groups; its add creates a new group.
        add(screen, 2);
        idle();

        List<Group> stored = groups();
        assertEquals(3, stored.size());
        assertEquals("Bar", main().getMainApplicationDBHelper().getGroupByName("Bar").groupName);
        assertEquals(bar, main().getMainApplicationDBHelper().getGroupByName("Bar").groupId);
        Group added = stored.get(2);
        // The lamp must be filed under the id the new group was stored with, while Bar keeps its
        // id.
        assertEquals(added.groupId, main().getMainApplicationDBHelper().getAllDeviceList().get(0).deviceGroupId);
    }

    @Test
    public void editRenamesAndDeletesGroupsAndLamps() {
        LampStandIn.Lamp first = lamp(1);
        LampStandIn.Lamp second = lamp(2);
        int stage = group("Stage");
        int bar = group("Bar");
        file(first, stage);
        file(second, bar);
        ConnectActivity screen = scan();
        TextView edit = screen.findViewById(R.id.btn_edit);

        // The first edit click opens edit mode and the second saves the typed title to the
        // database.
        click(edit);
        ((TextView) groupRow(screen, 0).findViewById(R.id.edt_group_title)).setText("Front");
        click(edit);
        assertEquals("Front", groups().get(0).groupName);

        // In edit mode, the add button of a row deletes that group together with the lamps filed
        // under it.
        click(edit);
        click(groupRow(screen, 1).findViewById(R.id.btn_delete_add));
        assertEquals(1, groups().size());
        assertTrue(main().getMainApplicationDBHelper().getDeviceListByGroupId(bar).isEmpty());

        // After the trash on the remaining row, no lamps and no groups are left.
        click(groupRow(screen, 0).findViewById(R.id.trash));
        assertTrue(main().getMainApplicationDBHelper().getAllDeviceList().isEmpty());
        assertTrue(groups().isEmpty());
    }

    @Test
    public void identifyFlashesTheChosenLampOnly() {
        LampStandIn.Lamp first = lamp(1);
        LampStandIn.Lamp second = lamp(2);
        int stage = group("Stage");
        file(first, stage);
        file(second, stage);
        ConnectActivity screen = scan();
        LinearLayout devices = groupRow(screen, 0).findViewById(R.id.lin_devices);
        View idFirst = devices.getChildAt(0).findViewById(R.id.btn_id);
        View idSecond = devices.getChildAt(1).findViewById(R.id.btn_id);

        // One So0001 line, then seven lines for ticks 0 to 6 alternating from the FF line (four FF
        // lines, three zero lines), then So0000.
        List<String> flash = new ArrayList<>(Arrays.asList("So0001\n"));
        for (int tick = 0; tick < 7; tick++) {
            flash.add(tick % 2 == 0 ? "S4000000000FF\n" : "S400000000000\n");
        }
        flash.add("So0000\n");
        click(idFirst);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(flash, take(first));

        // the second lamp is not linked yet while the first one is
        click(idSecond);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The first lamp gets only So0000 while the second gets the whole flash.
        assertEquals(Arrays.asList("So0000\n"), take(first));
        assertEquals(flash, take(second));

        // a flash stopped half-way starts anew on white
        click(idFirst);
        click(idSecond);
        click(idFirst);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The three taps run with no idle between them: the first lamp's flash is cut after one FF
        // step by So0000, and the last tap replays the full flash.
        List<String> restarted = new ArrayList<>(Arrays.asList("So0001\n", "S4000000000FF\n", "So0000\n"));
        restarted.addAll(flash);
        assertEquals(restarted, take(first));
    }

    @Test
    public void idTappedTwiceAtOnceHoldsOneLinkToTheLamp() {
        LampStandIn.Lamp lamp = lamp(1);
        file(lamp, group("Stage"));
        ConnectActivity screen = scan();
        View id = ((LinearLayout) groupRow(screen, 0).findViewById(R.id.lin_devices)).getChildAt(0).findViewById(R.id.btn_id);
        // The second click arrives before the first connection finishes; only one of the device's
        // GATT links may remain open.
        id.performClick();
        id.performClick();
        idle();
        BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(lamp.getAddress());
        assertEquals(1, shadowOf(device).getBluetoothGatts().stream().filter(gatt -> !shadowOf(gatt).isClosed()).count());
        assertTrue(lamp.isConnected());
    }

    @Test
    public void twentyLampsOfAGroupConnectInOneGo() {
        int stage = group("Stage");
        List<LampStandIn.Lamp> lamps = new ArrayList<>();
        // Twenty lamps are filed under one group, and one connectActiveDevices call followed by
        // one idle must link all of them.
        for (int n = 1; n <= 20; n++) {
            lamps.add(lamp(n));
            file(lamps.get(n - 1), stage);
        }
        home();
        main().getMainApplicationBleManager().initializeActiveDevices();
        main().getMainApplicationBleManager().createActiveGroupDevices(stage);
        main().getMainApplicationBleManager().connectActiveDevices();
        idle();
        main().getMainApplicationBleManager().sendCommandToActiveDevices(null, null, "Sk0001\n");
        for (LampStandIn.Lamp lamp : lamps) {
            // The address is the assertion message, so a failure names the lamp that missed the
            // command.
            assertEquals(lamp.getAddress(), Arrays.asList("Sk0001\n"), take(lamp));
        }
    }

    @Test
    public void droppedLampShowsDialogAndOkReconnects() {
        LampStandIn.Lamp lamp = lamp(1);
        ConnectActivity screen = scan();
        add(screen, 0);
        idle();
        assertTrue(lamp.isConnected());

        // After the drop, the connection-problem dialog must appear, and its positive button
        // reconnects the lamp with no further idle.
        lamp.dropOut();
        idle();
        assertFalse(lamp.isConnected());
        assertEquals(screen.getString(R.string.txt_connection_problem),
                org.robolectric.Shadows.shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lamp.isConnected());
    }
}
