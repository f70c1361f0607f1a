/*
 * Exposes one DMX channel as its raw value, read from the array State passes in and written back
 * through State.setChannels.
 */
package com.jaldanex.dmx.messages.states.modifiers;

import com.jaldanex.dmx.messages.states.State;

public class ChannelModifier extends BaseChannelModifier<Integer> {

	private final int mNumber;

	public ChannelModifier(final State state, final int number) {
		super(state, 0);
		mNumber = number;
	}

	@Override
	public Integer convert(final int... channels) {
		return channels[mNumber];
	}

	@Override
	public boolean isWillCalled(final int dmxOffset, final int... channels) {
		// The channel index is shifted by dmxOffset before State.checkChannel sees it.
		return State.checkChannel(mNumber - dmxOffset, channels);
	}

	@Override
	public void onSetValue(final Integer value, final Object sender) {
		mState.setChannels(sender, mNumber, value);
	}

}
