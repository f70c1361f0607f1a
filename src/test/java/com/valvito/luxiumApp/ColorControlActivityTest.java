package com.valvito.luxiumApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.AbsSavedState;
import android.view.MotionEvent;
import android.view.View;

import com.calleza.colorpicker.ColorPicker;
import com.calleza.colorpicker.ColorPickerUtils;
import com.valvito.luxiumApp.activity.ColorControlActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import lamp.LampStandIn;

public class ColorControlActivityTest extends AppCase {
    private LampStandIn.Lamp first, second;

    /**
     * Sets the lamp fields that assertBoth reads.
     */
    private ColorControlActivity control() {
        first = lamp(1);
        second = lamp(2);
        return openGroup(first, second);
    }

    private static void touch(View view, int action, float x, float y) {
        // Uses down time 0 and no meta state. Going through dispatchTouchEvent lets ColorPicker
        // pick before the screen's listeners run.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        idle();
    }

    /** Drags a slider from its left end to the given share of its track. */
    private static void drag(View slider, float share) {
        // Adds the share of the track width without padding to the left padding. For example,
        // width 200, padding 10 on each side and share 0.5 give 10 + 180 * 0.5 = 100.
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * share;
        // The drag starts at x 0, which lies in the left padding.
        touch(slider, MotionEvent.ACTION_DOWN, 0, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_MOVE, x, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f);
    }

    private void assertBoth(List<String> expected) {
        assertEquals(expected, take(first));
        assertEquals(expected, take(second));
    }

    @Test
    public void touchOnTheWheelSendsThatColourToTheGroup() throws Exception {
        ColorControlActivity screen = control();
        View wheel = screen.findViewById(R.id.colorMulti);
        // the right edge of the wheel is full red, the bottom edge (hue 90) yellow-green
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f + Math.min(wheel.getWidth(), wheel.getHeight()) / 2f, wheel.getHeight() / 2f);
        // The first colour write also sends three setup lines before the colour. The red pick
        // gives FF 00 00 with white 00.
        assertBoth(Arrays.asList("Sc00017\n", "Sm00003\n", "So0001\n", "S4000FF000000\n"));
        Thread.sleep(250); // colour writes from the wheel are throttled to one in 200 ms of wall time
        touch(wheel, MotionEvent.ACTION_MOVE, wheel.getWidth() / 2f, wheel.getHeight() / 2f);
        // The centre of the wheel is saturation 0, so this line is white FFFFFF.
        assertBoth(Arrays.asList("S4000FFFFFF00\n"));

        // a quick move back to red and lift: the lift sends the colour the wheel ends on
        float right = wheel.getWidth() / 2f + Math.min(wheel.getWidth(), wheel.getHeight()) / 2f;
        touch(wheel, MotionEvent.ACTION_MOVE, right, wheel.getHeight() / 2f);
        touch(wheel, MotionEvent.ACTION_UP, right, wheel.getHeight() / 2f);
        // The MOVE falls inside the 200 ms throttle, so only one line arrives: the one sent for
        // the lift.
        assertBoth(Arrays.asList("S4000FF000000\n"));
    }

    @Test
    public void whiteAndBrightnessSlidersSendTheirLines() {
        ColorControlActivity screen = control();
        drag(screen.findViewById(R.id.seekbar_weight), 0.5f);
        List<String> white = take(first);
        assertEquals(Arrays.asList("Sc00017\n", "Sm00003\n", "So0001\n"), white.subList(0, 3));
        String last = white.get(white.size() - 1);
        // The expected white byte is the shown percentage times 255 / 100 in upper-case hex. For
        // example, 50% gives 127, which is 7F.
        assertEquals(last, "S3000" + Integer.toHexString(Integer.parseInt(
                ((android.widget.TextView) screen.findViewById(R.id.txt_weight)).getText().toString().replace("%", "")) * 255 / 100).toUpperCase() + "\n");

        drag(screen.findViewById(R.id.seekbar_bright), 0f);
        List<String> bright = take(first);
        // substring(5, length - 1) takes the two white digits after "S3000", so brightness 0 sends
        // colour 000000 and keeps the white byte.
        assertEquals("S4000000000" + last.substring(5, last.length() - 1) + "\n", bright.get(bright.size() - 1));

        drag(screen.findViewById(R.id.seekbar_weight), 0.04f);
        assertEquals("4%", ((android.widget.TextView) screen.findViewById(R.id.txt_weight)).getText().toString());
        white = take(second);
        // 4% gives 4 * 255 / 100 = 10, which is sent padded as 0A to the second lamp as well.
        assertEquals("S30000A\n", white.get(white.size() - 1));

        // cyan on the wheel's left edge, then brightness at 40%
        View wheel = screen.findViewById(R.id.colorMulti);
        // The left edge of the wheel is hue 180, which is cyan.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f - Math.min(wheel.getWidth(), wheel.getHeight()) / 2f, wheel.getHeight() / 2f);
        drag(screen.findViewById(R.id.seekbar_bright), 0.4f);
        assertEquals("40%", ((android.widget.TextView) screen.findViewById(R.id.txt_bright)).getText().toString());
        bright = take(second);
        // Cyan at 40% gives 255 * 0.4 = 102, which is 0x66, on green and blue with red and white
        // at 00.
        assertEquals("S400000666600\n", bright.get(bright.size() - 1));
    }

    @Test
    public void oneDroppedLampOfTheGroupShowsOneDialogAndOkReconnectsIt() {
        ColorControlActivity screen = control();
        first.dropOut();
        idle();
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
        // Only one lamp dropped, and exactly one dialog is shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(screen.getString(R.string.txt_connection_problem), shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(first.isConnected());
        assertTrue(second.isConnected());
    }

    @Test
    public void saveSendsThePowerUpColourLines() {
        ColorControlActivity screen = control();
        click(screen.findViewById(R.id.btn_color_save));
        press(DialogInterface.BUTTON_POSITIVE);
        // Saving sends these four lines, in this order, to every lamp of the group.
        assertBoth(Arrays.asList("So0001\n", "Su00017\n", "Sm00003\n", "Sp000\n"));
    }

    @Test
    public void pickerUtilsReadAndSetTheHsvColour() {
        ColorPicker picker = new ColorPicker(app);
        ColorPickerUtils.setHSV(picker, new float[] {120, 1, 1});
        assertEquals(Color.GREEN, picker.getColor());
        // Reading back after setting gives the same HSV triple.
        assertArrayEquals(new float[] {120, 1, 1}, ColorPickerUtils.getHSV(picker), 0.001f);

        // This picker's saved state is not a Bundle, and the test expects getHSV to return the
        // default {0, 0, 1}.
        ColorPicker stateless = new ColorPicker(app) {
            @Override
            public Parcelable onSaveInstanceState() {
                return AbsSavedState.EMPTY_STATE;
            }
        };
        assertArrayEquals(new float[] {0, 0, 1}, ColorPickerUtils.getHSV(stateless), 0f);
    }
}
