/*
 * Exposes three consecutive DMX channels, starting at mChannelRed, as one packed Android color,
 * which is white before any channel data arrives.
 */
package com.jaldanex.dmx.messages.states.modifiers;

import android.graphics.Color;

import com.jaldanex.dmx.messages.states.State;

public class ColorChannelModifier extends BaseChannelModifier<Integer> {

	private static final int CHANNEL_BLUE = 2;

	private static final int CHANNEL_GREEN = 1;

	private static final int CHANNEL_RED = 0;

	private final int mChannelRed;

	public ColorChannelModifier(final State state, final int channelRed) {
		super(state, Color.WHITE);
		mChannelRed = channelRed;
	}

	@Override
	protected Integer convert(final int... channels) {
		// Reads offsets 0, 1 and 2 from mChannelRed; with mChannelRed 4, channels 4, 5 and 6
		// become red, green and blue.
		return Color.rgb(channels[mChannelRed + CHANNEL_RED], channels[mChannelRed + CHANNEL_GREEN], channels[mChannelRed + CHANNEL_BLUE]);
	}

	@Override
	public boolean isWillCalled(final int dmxOffset, final int... channels) {
		// The non-short-circuit | runs all three checks even after one returns true.
		return State.checkChannel(mChannelRed+ CHANNEL_RED - dmxOffset, channels)
				| State.checkChannel(mChannelRed + CHANNEL_GREEN - dmxOffset, channels)
				| State.checkChannel(mChannelRed + CHANNEL_BLUE - dmxOffset, channels);
	}

	@Override
	public void onSetValue(final Integer value, final Object sender) {
		// Alpha is dropped; only the three color components are written, starting at mChannelRed.
		mState.setChannels(sender, mChannelRed, Color.red(value), Color.green(value), Color.blue(value));
	}
}
