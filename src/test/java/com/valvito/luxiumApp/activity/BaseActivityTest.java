/*
 * Robolectric tests for BaseActivity through an empty subclass. They cover connecting to a lamp
 * while the flash function is selected, sending a read through the service and the broadcasts it
 * yields, and unbinding before the service connects. They also check that the app-close service
 * drops every lamp when the task is removed.
 */
package com.valvito.luxiumApp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valvito.luxiumApp.AppCase;
import com.valvito.luxiumApp.application.CheckAppCloseService;
import com.valvito.luxiumApp.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lamp.LampStandIn;

public class BaseActivityTest extends AppCase {

    /** A screen built on the base screen. */
    public static class LampScreen extends BaseActivity {
    }

    @Test
    public void baseScreenConnectsIdentifiesAndSendsThroughTheLeService() {
        LampStandIn.Lamp lamp = lamp(1);
        home();
        LampScreen screen = Robolectric.buildActivity(LampScreen.class).setup().get();
        screen.bindServiceConnection();
        idle();

        // gFunctionType is static shared state; with FLASH_FUNCTION set before connect, the
        // connection sends Sm00003 and then the flash.
        Global.gFunctionType = Global.FUNCTION_TYPE.FLASH_FUNCTION;
        screen.connect(lamp.getAddress());
        // Seven seconds of looper time let the flash finish; here it has twelve alternating lines,
        // six FF and six zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(screen.isConnected(lamp.getAddress()));
        List<String> expected = new ArrayList<>(Arrays.asList("Sm00003\n", "So0001\n"));
        for (int tick = 0; tick < 12; tick++) {
            expected.add(tick % 2 == 0 ? "S4000000000FF\n" : "S400000000000\n");
        }
        expected.add("So0000\n");
        assertEquals(expected, take(lamp));

        // Broadcasts from connecting are cleared, so only those caused by the send are checked.
        shadowOf(app).clearBroadcastIntents();
        screen.sendCommand(Global.MAIN_CMD_TYPE.GET, Global.SUB_CMD_TYPE.GET_DMX_ADDRESS_CMD_TYPE, lamp.getAddress(), "Gd\n");
        idle();
        assertEquals(Arrays.asList("Gd\n"), take(lamp));
        List<String> heard = new ArrayList<>();
        // Each broadcast must carry the lamp address; action and ASCII payload are joined to check
        // order and content: write completed with Gd, then a read with d001 and CR LF.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(lamp.getAddress(), intent.getStringExtra(Global.EXTRA_ADDRESS));
            heard.add(intent.getAction() + " " + new String(intent.getByteArrayExtra(Global.ACTION_CHARACTERISTIC_DATA), StandardCharsets.US_ASCII));
        }
        assertEquals(Arrays.asList(Global.ACTION_CHARACTERISTIC_WRITE_COMPLETED + " Gd\n",
                Global.ACTION_CHARACTERISTIC_READ + " d001\r\n"), heard);
    }

    @Test
    public void unbindBeforeTheServiceConnectedReleasesBindingAndReceiver() {
        LampScreen screen = Robolectric.buildActivity(LampScreen.class).setup().get();
        // The receiver count is taken after setup, so the check shows bind followed at once by
        // unbind leaves no extra receiver and one unbound connection.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        screen.bindServiceConnection();
        screen.unBindServiceConnection();
        idle();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void appCloseServiceDropsEveryLampWhenTheTaskGoes() {
        LampStandIn.Lamp first = lamp(1);
        LampStandIn.Lamp second = lamp(2);
        openGroup(first, second);
        // Opening the group must have started CheckAppCloseService; its intent is reused to build
        // the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckAppCloseService.class.getName(), started.getComponent().getClassName());
        assertTrue(first.isConnected());

        // The service is created and started, then onTaskRemoved is called as when the task is
        // removed; both lamps and the manager's connected state must drop.
        Robolectric.buildService(CheckAppCloseService.class, started).create().startCommand(0, 1).get().onTaskRemoved(new Intent());
        idle();
        assertFalse(first.isConnected());
        assertFalse(second.isConnected());
        assertFalse(main().getMainApplicationBleManager().isConnectedDevice(first.getAddress()));
    }
}
