/*
 * Checks that an InvertFilter on channel 1 leaves the stored channels as loaded. After update, the
 * sent frame carries the start byte 0, then 10 unchanged and 255 - 20 = 235 for the inverted
 * channel.
 */
package com.jaldanex.dmx.messages.states.modifiers.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import audio.KeptAudioTrack;
import com.jaldanex.dmx.messages.states.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptAudioTrack.class)
public class InvertFilterTest {

    @Test
    public void invertsOnlyWhatIsSent() {
        State state = new State(2);
        state.load(10, 20);
        state.addFilter(new InvertFilter(state, 1));
        assertArrayEquals(new int[] {10, 20}, state.getChannels());
        state.update();
        assertEquals(Arrays.asList(0, 10, 235), KeptAudioTrack.sent(state));
    }
}
