/*
 * Exposes the first two DMX channels, fixed at indices 0 and 1, as one integer, converting through
 * DeviceConfigs.Dw in both directions.
 */
package com.jaldanex.dmx.messages.states.modifiers;

import com.jaldanex.dmx.messages.states.State;
import com.jaldanex.programmer.DeviceConfigs;

public class TemperatureChannelModifier extends BaseChannelModifier<Integer> {

	private static final int CHANNEL_CH0 = 0;
	private static final int CHANNEL_CH1 = 1;

	public TemperatureChannelModifier(final State state) {
		super(state, 0);
	}

	@Override
	protected Integer convert(final int... channels) {
		return DeviceConfigs.Dw.convertFromTemperature(new int[] { channels[CHANNEL_CH0], channels[CHANNEL_CH1] });
	}

	@Override
	public boolean isWillCalled(final int dmxOffset, final int... channels) {
		// dmxOffset is subtracted from the fixed indices, and | evaluates both checks.
		return State.checkChannel(CHANNEL_CH0 - dmxOffset, channels) |
				State.checkChannel(CHANNEL_CH1 - dmxOffset, channels);
	}

	@Override
	public void onSetValue(final Integer value, final Object sender) {
		final int[] channels = DeviceConfigs.Dw.convertToTemperature(value);
		// The returned array is written from index 0 on, so its length decides how many channels
		// change.
		mState.setChannels(sender, CHANNEL_CH0, channels);
	}
}
