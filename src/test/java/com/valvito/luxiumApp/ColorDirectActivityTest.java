package com.valvito.luxiumApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import com.calleza.colorpicker.ColorPicker;
import com.valvito.luxiumApp.activity.ColorControlActivity;
import com.valvito.luxiumApp.activity.ColorDirectActivity;
import com.valvito.luxiumApp.activity.WhiteStaticActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import lamp.LampStandIn;

public class ColorDirectActivityTest extends AppCase {
    private LampStandIn.Lamp lamp, other;
    /**
     * Kept so the back test can feed the result into the screen that opened colour direct.
     */
    private ColorControlActivity control;

    /** Colour direct, opened from the colour control screen's left palette, for a group of two. */
    private ColorDirectActivity direct() {
        lamp = lamp(1);
        other = lamp(2);
        control = openGroup(lamp, other);
        click(control.findViewById(R.id.img_left_platte));
        ColorDirectActivity screen = follow(control, ColorDirectActivity.class);
        take(lamp);
        take(other);
        return screen;
    }

    /** Clicks the header back arrow: the screen finishes and starts none. */
    private static void back(android.app.Activity screen) {
        click(screen.findViewById(R.id.img_back));
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static void type(ColorDirectActivity screen, int field, String value) {
        EditText edit = screen.findViewById(field);
        edit.setText(value);
        // The done action triggers the field's editor listener, which applies the typed value.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Returns the newest line the first lamp received. take also clears the list.
     */
    private String last() {
        List<String> lines = take(lamp);
        return lines.get(lines.size() - 1);
    }

    private static int progress(ColorDirectActivity screen, int slider) {
        return ((SeekBar) screen.findViewById(slider)).getProgress();
    }

    @Test
    public void slidersAndTypedValuesSendTheColour() {
        ColorDirectActivity screen = direct();
        // the wheel started white: 255, 255, 255, white 0
        SeekBar white = screen.findViewById(R.id.vt_white);
        white.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        // A touch at the slider's origin sends white FF and leaves the white colour from the wheel
        // unchanged.
        assertEquals("S4000FFFFFFFF\n", last());

        type(screen, R.id.txt_green, "16");
        // Typing 16 sets green to 0x10 and moves its slider to 16.
        assertEquals("S4000FF10FFFF\n", last());
        assertEquals(16, progress(screen, R.id.vt_green));

        type(screen, R.id.txt_blue, "300");
        assertEquals("Please Input Correct Number", ShadowToast.getTextOfLatestToast());
        // 300 is rejected with a toast, and no line is sent.
        assertEquals(Arrays.asList(), take(lamp));
    }

    @Test
    public void presetSendsItsColourAndMovesTheSliders() {
        ColorDirectActivity screen = direct();
        click(screen.findViewById(R.id.btn_direct_color_9));
        // Preset 9 sends red 01, green 86, blue C9 and white 00, and the sliders follow these
        // values.
        assertEquals(Arrays.asList("So0001\n", "S40000186C900\n"), take(lamp));
        assertEquals(0x01, progress(screen, R.id.vt_red));
        assertEquals(0x86, progress(screen, R.id.vt_green));
        assertEquals(0xC9, progress(screen, R.id.vt_blue));
    }

    @Test
    public void userSlotStoresRecallsAndResets() {
        ColorDirectActivity screen = direct();
        type(screen, R.id.txt_red, "18");
        take(lamp);
        Button slot = screen.findViewById(R.id.btn_direct_color_19);
        // a real long press on the empty slot, then No: the slot stays empty
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        slot.dispatchTouchEvent(down);
        // Advances the main looper by the long press timeout plus 100 ms, so the long press fires
        // while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        slot.dispatchTouchEvent(MotionEvent.obtain(down.getDownTime(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(screen.getString(R.string.btn_set), slot.getText().toString());
        click(slot);
        assertEquals("", slot.getText().toString());
        assertEquals(Arrays.asList(), take(lamp));

        // Preset 4 changes the colour, so the recall that follows can be told apart.
        click(screen.findViewById(R.id.btn_direct_color_4));
        take(lamp);
        click(slot);
        List<String> recalled = take(lamp);
        assertEquals("So0001\n", recalled.get(recalled.size() - 1));
        // The recall sends red 0x12 = 18, the value typed before the slot was first clicked, and
        // then the So0001 line.
        assertEquals("S400012FFFF00\n", recalled.get(recalled.size() - 2));

        slot.performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Long press followed by Yes returns the slot to its set label.
        assertEquals(screen.getString(R.string.btn_set), slot.getText().toString());
    }

    @Test
    public void saveSendsThePowerUpColourLines() {
        ColorDirectActivity screen = direct();
        click(screen.findViewById(R.id.btn_direct_color_save));
        press(DialogInterface.BUTTON_POSITIVE);
        // The lines and their order match the save on the colour control screen.
        assertEquals(Arrays.asList("So0001\n", "Su00017\n", "Sm00003\n", "Sp000\n"), take(lamp));
    }

    @Test
    public void backHandsTheColourToTheColourControlScreen() {
        ColorDirectActivity screen = direct();
        click(screen.findViewById(R.id.btn_direct_color_9));
        // The white typed here does not appear in the line sent after going back, which ends in
        // white 00.
        type(screen, R.id.txt_white, "255");
        take(lamp);
        take(other);
        back(screen);
        // Robolectric does not deliver activity results on its own, so the result is handed to the
        // colour control screen by hand.
        shadowOf(control).receiveResult(shadowOf(control).peekNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // The wheel takes over the preset 9 colour, rgb(0x01, 0x86, 0xC9).
        assertEquals(Color.rgb(0x01, 0x86, 0xC9), ((ColorPicker) control.findViewById(R.id.colorMulti)).getColor());
        assertEquals("S40000186C900\n", last());
        List<String> others = take(other);
        assertEquals("S40000186C900\n", others.get(others.size() - 1));
    }

    @Test
    public void whiteStaticPresetsBrightnessAndSave() {
        ColorDirectActivity direct = direct();
        click(direct.findViewById(R.id.btn_direct_color_13));
        WhiteStaticActivity screen = follow(direct, WhiteStaticActivity.class);

        click(screen.findViewById(R.id.btn_whitestatic_color_12));
        // White static preset 12 ends in 0C, and preset 2 ends in 02, matching each preset's
        // number in hex.
        assertEquals(Arrays.asList("Sm0000A\n", "Sm0000A\n", "Sm0000A\n", "Sw0000C \n", "Sw0000C \n"), take(lamp));
        click(screen.findViewById(R.id.btn_whitestatic_color_2));
        assertEquals(Arrays.asList("Sw00002 \n", "Sw00002 \n"), take(lamp));

        ((SeekBar) screen.findViewById(R.id.seekbar_brightness)).setProgress(200);
        idle();
        // Brightness progress 200 is sent as C8.
        assertEquals(Arrays.asList("Sg000C8 \n"), take(lamp));

        click(screen.findViewById(R.id.btn_whitestatic_save));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Sp000\n"), take(lamp));

        back(screen);
        take(other);
        click(direct.findViewById(R.id.btn_direct_color_9));
        assertEquals(Arrays.asList("So0001\n", "S40000186C900\n"), take(lamp));
        // Back on colour direct, a preset again reaches both lamps with the same two lines.
        assertEquals(Arrays.asList("So0001\n", "S40000186C900\n"), take(other));
    }
}
