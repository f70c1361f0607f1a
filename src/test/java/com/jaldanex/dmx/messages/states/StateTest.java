/*
 * Tests State together with its channel modifiers, filters, presets and save round trip. A
 * modifier writes its value onto one or more channels. When the state is loaded, the modifier
 * reads its value back and notifies its listener. Filters change only what KeptAudioTrack.sent
 * reports for the state and leave getChannels as loaded. Presets write channel values and report
 * whether given channels match them.
 */
package com.jaldanex.dmx.messages.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import audio.KeptAudioTrack;
import com.jaldanex.dmx.messages.states.modifiers.AddressChannelModifier;
import com.jaldanex.dmx.messages.states.modifiers.ChannelModifier;
import com.jaldanex.dmx.messages.states.modifiers.ChannelModifierFactory;
import com.jaldanex.dmx.messages.states.modifiers.ColorChannelModifier;
import com.jaldanex.dmx.messages.states.modifiers.ColorChannelWithIndensityModifier;
import com.jaldanex.dmx.messages.states.modifiers.TemperatureChannelModifier;
import com.jaldanex.dmx.messages.states.modifiers.filters.FilterFactory;
import com.jaldanex.dmx.messages.states.modifiers.filters.IntencityFilter;
import com.jaldanex.programmer.save.Save;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptAudioTrack.class)
public class StateTest {

    @Test
    public void modifiersMapTheirValueOntoChannelsAndBack() {
        State state = new State(8);
        ChannelModifier raw = state.createChannel(7);
        ChannelModifier inverted = ChannelModifierFactory.createInvertedChannel(state, 6);
        AddressChannelModifier address = ChannelModifierFactory.createAddress(state, 5);
        ColorChannelModifier colour = ChannelModifierFactory.createColorChannel(state, 0);
        TemperatureChannelModifier temperature = ChannelModifierFactory.createTemperature(state);

        raw.setValue(99, this);
        inverted.setValue(200, this);
        address.setValue(2, this);
        colour.setValue(Color.rgb(1, 2, 3), this);
        // The colour fills channels 0..2 with RGB. The inverted modifier stores 255 - 200 = 55 on
        // channel 6, and the raw modifier stores 99 on channel 7.
        assertArrayEquals(new int[] {1, 2, 3, 0, 0, 31, 55, 99}, state.getChannels());

        temperature.setValue(64, this);
        // Temperature 64 is split into 255 - 64 = 191 and 64, the same split as
        // DeviceConfigs.Dw.convertToTemperature.
        assertArrayEquals(new int[] {191, 64}, Arrays.copyOf(state.getChannels(), 2));

        List<Object> heard = new ArrayList<>();
        address.setListener((value, sender) -> heard.add(value));
        inverted.setListener((value, sender) -> heard.add(value));
        temperature.setListener((value, sender) -> heard.add(value));
        // Clears the list so that only notifications caused by the next load are counted.
        heard.clear();
        state.load(10, 10, 3, 0, 0, 46, 0, 99);
        assertEquals(3, (int) address.getValue());
        // Channel 6 at 0 reads back as 255 through the inverted modifier.
        assertEquals(255, (int) inverted.getValue());
        assertEquals(Color.rgb(10, 10, 3), (int) colour.getValue());
        // Channels 10 and 10 give 10 * 255 / 20 = 127.5, which rounds to 128.
        assertEquals(128, (int) temperature.getValue());
        // Each of the three listeners hears the load once.
        assertEquals(3, heard.size());

        // a raw channel made on a loaded state starts at its channel's value
        heard.clear();
        ChannelModifier late = state.createChannel(7);
        late.setListener((value, sender) -> heard.add(value));
        assertEquals(Arrays.asList(99), heard);
    }

    @Test
    public void colourWithIntensityKeepsBrightnessOnItsOwnChannel() {
        State state = new State(4);
        ColorChannelWithIndensityModifier colour = ChannelModifierFactory.createColorChannel(state, 0, 3);
        colour.setValue(new float[] {240, 1, 0.25f}, this);
        // Value 0.25 leaves the intensity channel at (1 - 0.25) * 255 = 191.25, stored as 191,
        // while pure blue stays at 255 on the colour channels.
        assertArrayEquals(new int[] {0, 0, 255, 191}, state.getChannels());

        state.load(255, 0, 0, 64);
        // Intensity channel 64 reads back as value 1 - 64/255, about 0.749.
        assertArrayEquals(new float[] {0, 1, 1 - 64 / 255f}, colour.getValue(), 0.0001f);
        // writing the value read back keeps the raw intensity
        colour.setValue(colour.getValue(), this);
        assertArrayEquals(new int[] {255, 0, 0, 64}, state.getChannels());
    }

    @Test
    public void intensityFilterCapsOnlyWhatIsSent() {
        State state = new State(3);
        state.load(200, 100, 250);
        IntencityFilter filter = FilterFactory.createIntencity(state, 0, 2);
        // Caps the sent channels at 128, so 200 and 250 are sent as 128 while 100 passes
        // unchanged. The leading 0 in the sent list is the start byte.
        filter.setValue(128, this);

        assertArrayEquals(new int[] {200, 100, 250}, state.getChannels());
        assertEquals(Arrays.asList(0, 128, 100, 128), KeptAudioTrack.sent(state));
    }

    @Test
    public void presetsApplyAndReportSelected() {
        State state = new State(4);
        // The full preset sets channels 0 and 2. The channels preset sets channel 3 to 77, as the
        // applied result shows.
        Preset full = FullPreset.createBuilder(Preset.FLAG_SELECTED).set(0, 255).set(2, 9).build();
        Preset channels = new ChannelsPreset(0, 0, Preset.FLAG_SELECTED, 3, 77);
        Preset unflagged = new ChannelsPreset(0, 0, Preset.FLAG_NONE, 3, 77);

        assertFalse(full.isSelected(state.getChannels()));
        new GroupPreset(0, 0, full, channels).apply(state);
        assertArrayEquals(new int[] {255, 0, 9, 77}, state.getChannels());
        // The full preset compares only the channels it sets, so the 42 on channel 1 does not
        // matter.
        assertTrue(full.isSelected(255, 42, 9, 77));
        assertTrue(new GroupPreset(0, 0, full, channels).isSelected(state.getChannels()));
        // A preset without the selected flag never reports selected, even when its channels match.
        // A group containing such a preset is not selected either.
        assertFalse(unflagged.isSelected(state.getChannels()));
        assertFalse(new GroupPreset(0, 0, full, unflagged).isSelected(state.getChannels()));
        assertFalse(channels.isSelected(1, 2, 3));
    }

    @Test
    public void saveAndLoadCarryChannelsAndFilters() {
        State state = new State(3);
        state.load(5, 6, 7);
        FilterFactory.createIntencity(state, 0).setValue(40, this);
        Save save = new Save();
        assertTrue(state.save(save));
        // Overwriting the channels after the save shows that the save keeps its own values.
        state.load(1, 1, 1);

        State restored = new State(3);
        // The filter exists before the load, so the load can restore its value of 40.
        IntencityFilter filter = FilterFactory.createIntencity(restored, 0);
        assertTrue(restored.load(save));
        assertArrayEquals(new int[] {5, 6, 7}, restored.getChannels());
        assertEquals(40, (int) filter.getValue());

        Save empty = new Save();
        // A save that has an empty filter section but no channel data fails to load.
        empty.putSave(SaveConsts.KEY_FILTERS, empty.createSave());
        assertFalse(new State(3).load(empty));
    }
}
