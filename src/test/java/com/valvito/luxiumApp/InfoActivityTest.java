/*
 * Robolectric tests for a lamp's info screen, opened from the first group row of the connect
 * screen. They cover reading the lamp's DMX address on open and setting it through nine bit
 * toggles or typed digits. They also cover the range checks with their dialogs and the unpair
 * command. info() stores the first lamp in a field, so each test can read what that lamp received.
 */
package com.valvito.luxiumApp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.valvito.luxiumApp.activity.ConnectActivity;
import com.valvito.luxiumApp.activity.GroupActivity;
import com.valvito.luxiumApp.activity.InfoActivity;

import org.junit.Test;

import java.util.Arrays;

import lamp.LampStandIn;

public class InfoActivityTest extends AppCase {
    /**
     * Set by info(); only this lamp's commands are checked, while lamp(2) completes the group of
     * two.
     */
    private LampStandIn.Lamp lamp;

    /** Opens the info screen of a lamp in a group of two, both linked, from the connect screen. */
    private InfoActivity info() {
        lamp = lamp(1);
        // Both lamps are linked before the connect screen opens, so the info screen can talk to
        // lamp 1 at once.
        openGroup(lamp, lamp(2));
        GroupActivity home = home();
        click(home.findViewById(R.id.btn_scan));
        ConnectActivity connect = follow(home, ConnectActivity.class);
        click(((LinearLayout) connect.findViewById(R.id.lin_groups)).getChildAt(0).findViewById(R.id.btn_info));
        return follow(connect, InfoActivity.class);
    }

    private static String address(InfoActivity screen) {
        return ((EditText) screen.findViewById(R.id.edt_dmx_address)).getText().toString();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void opensWithTheLampsAddressRead() {
        // A preference is stored for the first lamp's address, yet on open the screen sends Gd and
        // shows 001.
        com.valvito.luxiumApp.database.CustomSharedPreferences.setPreferences("00:11:22:33:44:01", 5);
        InfoActivity screen = info();
        assertEquals(Arrays.asList("Gd\n"), take(lamp));
        assertEquals("001", address(screen));
    }

    @Test
    public void bitTogglesSetTheAddressAndGetReadsItBack() {
        InfoActivity screen = info();
        int[] bits = {R.id.btn_dmx_bit_4, R.id.btn_dmx_bit_9};
        for (int bit : bits) {
            click(screen.findViewById(bit));
        }
        // 1 + 0b000100001 = 34
        assertEquals("034", address(screen));
        take(lamp);
        // Set sends the address as a six-digit zero-padded Sd line and confirms with a dialog
        // naming it in three digits.
        click(screen.findViewById(R.id.btn_dmx_set));
        assertEquals(Arrays.asList("Sd000034\n"), take(lamp));
        assertEquals(screen.getString(R.string.txt_dmxaddress_saved) + " 034.", message());
        press(DialogInterface.BUTTON_POSITIVE);

        ((EditText) screen.findViewById(R.id.edt_dmx_address)).setText("100");
        // Get replaces the typed 100 with the lamp's 034 and re-checks the matching toggles, shown
        // for bit 4.
        click(screen.findViewById(R.id.btn_dmx_get));
        assertEquals("034", address(screen));
        assertEquals(true, ((ToggleButton) screen.findViewById(R.id.btn_dmx_bit_4)).isChecked());
    }

    @Test
    public void setTakesAddressesFromOneTo512() {
        InfoActivity screen = info();
        take(lamp);
        // With all nine toggles on, the field shows 512, the highest value Set sends.
        int[] bits = {R.id.btn_dmx_bit_1, R.id.btn_dmx_bit_2, R.id.btn_dmx_bit_3, R.id.btn_dmx_bit_4,
                R.id.btn_dmx_bit_5, R.id.btn_dmx_bit_6, R.id.btn_dmx_bit_7, R.id.btn_dmx_bit_8, R.id.btn_dmx_bit_9};
        for (int bit : bits) {
            click(screen.findViewById(bit));
        }
        assertEquals("512", address(screen));
        click(screen.findViewById(R.id.btn_dmx_set));
        assertEquals(Arrays.asList("Sd000512\n"), take(lamp));
        press(DialogInterface.BUTTON_POSITIVE);

        ((EditText) screen.findViewById(R.id.edt_dmx_address)).setText("513");
        // 513 is refused with the out-of-range dialog and nothing reaches the lamp.
        click(screen.findViewById(R.id.btn_dmx_set));
        assertEquals(screen.getString(R.string.txt_dmxaddress_outvalue), message());
        assertEquals(Arrays.asList(), take(lamp));
        press(DialogInterface.BUTTON_POSITIVE);

        // 0 clears the toggles and is raised to 1 after a warning
        ((EditText) screen.findViewById(R.id.edt_dmx_address)).setText("000");
        assertEquals(false, ((ToggleButton) screen.findViewById(R.id.btn_dmx_bit_1)).isChecked());
        // 000 first raises the low-value warning; the Sd000001 line is sent only after its
        // positive button.
        click(screen.findViewById(R.id.btn_dmx_set));
        assertEquals(screen.getString(R.string.txt_dmxaddress_lowvalue), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Sd000001\n"), take(lamp));
    }

    @Test
    public void unpairResetsTheRadio() {
        InfoActivity screen = info();
        // Discards what opening sent, so only the unpair command is compared.
        take(lamp);
        click(screen.findViewById(R.id.btn_unpair));
        assertEquals(Arrays.asList("Sx000\n"), take(lamp));
    }
}
