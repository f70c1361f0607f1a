/*
 * Tests the Controller's audio stream under Robolectric, where the KeptAudioTrack shadow records
 * the written samples and splits them into packages of byte values. Before each test the static
 * switches and the Options singleton are reset, so no mode leaks from one test into the next.
 * After each test the controller is stopped. The cases cover frame order with keep-alives, a quick
 * restart, colour piano mode, the sending switch, and power and inversion loaded from preferences.
 */
package com.jaldanex.dmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldanex.dmx.messages.StaticCommand;
import com.jaldanex.dmx.messages.states.State;

import audio.KeptAudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptAudioTrack.class)
public class ControllerTest {
    private final Controller controller = new Controller();

    @Before
    public void reset() {
        // Drops samples recorded by an earlier test, so the package counts start from zero.
        KeptAudioTrack.SAMPLES.clear();
        Controller.sendSignal = true;
        Controller.deviceCP = false;
        Controller.cpSignal = false;
        Options.getInstance().setInverse(false);
        Options.getInstance().setPower(1f);
    }

    @After
    public void stop() {
        controller.stop();
    }

    /**
     * Starts the worker and polls until at least the requested number of packages exist or 10 s
     * pass. The 100 ms pause after stop lets the last writes land before the packages are read.
     * The list can hold more packages than were asked for.
     */
    private List<List<Integer>> stream(int packages) throws InterruptedException {
        controller.start();
        long end = System.currentTimeMillis() + 10000;
        while (KeptAudioTrack.packages().size() < packages && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        controller.stop();
        Thread.sleep(100);
        return KeptAudioTrack.packages();
    }

    /**
     * One channel per argument, loaded with those values.
     */
    private static State state(int... channels) {
        State state = new State(channels.length);
        state.load(channels);
        return state;
    }

    @Test
    public void streamsTheStateWithKeepAlivesBetweenFrames() throws Exception {
        controller.setState(state(10, 20, 30, 255));
        controller.postMessage(new StaticCommand(0x21, 0x22));
        List<List<Integer>> sent = stream(12);

        // A channel frame is the start byte 0 followed by the four channel values.
        List<Integer> frame = Arrays.asList(0, 10, 20, 30, 255);
        List<Integer> keepAlive = Arrays.asList(0x4B);
        // The posted command is sent first and then a keep-alive. Only after that do the state
        // frames begin.
        assertEquals(Arrays.asList(0x21, 0x22), sent.get(0));
        assertEquals(keepAlive, sent.get(1));
        // then a keep-alive before every sixth package
        for (int i = 2; i < 7; i++) {
            assertEquals(frame, sent.get(i));
        }
        // Five frames after the first keep-alive come the next keep-alive and then more frames.
        assertEquals(keepAlive, sent.get(7));
        assertEquals(frame, sent.get(8));
    }

    @Test
    public void restartedAtOnceKeepsStreaming() throws Exception {
        controller.setState(state(1, 2));
        stream(1);
        controller.start();
        // 3000 queued commands keep the stopped worker writing while the new worker starts.
        StaticCommand[] backlog = new StaticCommand[3000];
        Arrays.fill(backlog, new StaticCommand(0x21));
        // the old worker is still sending the backlog when the new one starts
        controller.postMessages(backlog);
        controller.stop();
        controller.start();
        // Waits for the backlog to drain and then clears what was recorded. Packages that appear
        // in the next 300 ms can only come from the worker that is still running.
        Thread.sleep(1500);
        synchronized (KeptAudioTrack.SAMPLES) {
            KeptAudioTrack.SAMPLES.clear();
        }
        Thread.sleep(300);
        assertFalse(KeptAudioTrack.packages().isEmpty());
    }

    @Test
    public void colourPianoModeSendsOneFrameThenItsCommand() throws Exception {
        Controller.deviceCP = true;
        Controller.cpSignal = true;
        controller.setState(state(7, 8));
        List<List<Integer>> sent = stream(2);

        // In colour piano mode the frame opens with 67 instead of 0, and it is followed by the
        // colour piano command 0x50.
        assertEquals(Arrays.asList(67, 7, 8), sent.get(0));
        assertEquals(Arrays.asList(0x50), sent.get(1));
    }

    @Test
    public void sendsNothingWhileSendingIsOff() throws Exception {
        Controller.sendSignal = false;
        controller.setState(state(1, 2));
        controller.start();
        Thread.sleep(300);
        controller.stop();
        Thread.sleep(100);
        // While sendSignal is false, nothing at all is written, not even a keep-alive.
        assertTrue(KeptAudioTrack.SAMPLES.isEmpty());
    }

    @Test
    public void loadTakesPowerAndInversionFromPreferences() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("dmx", Context.MODE_PRIVATE);
        preferences.edit().putInt(Options.KEY_POWER, 2).putBoolean(Options.KEY_INVERTED, true).commit();
        controller.load(preferences);
        // A stored power level of 2 reads back as 0.6 of full scale.
        assertEquals(0.6f, Options.getInstance().getPower(), 0.0001f);
        assertTrue(Options.getInstance().isInverse());

        controller.setState(state(1));
        stream(1);
        // inverted: a one bit is negative on the left, at 0.6 of full scale
        short oneBitLeft = KeptAudioTrack.SAMPLES.get(22 * 8 + 6);
        // -32767 times 0.6 is -19660.2, and the short cast truncates this to -19660.
        assertEquals((short) (-32767 * 0.6f), oneBitLeft);
    }
}
