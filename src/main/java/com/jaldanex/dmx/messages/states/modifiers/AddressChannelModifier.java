/*
 * Exposes one DMX channel as a step index, 15 raw values per step.
 */
package com.jaldanex.dmx.messages.states.modifiers;

import com.jaldanex.dmx.messages.states.State;

public class AddressChannelModifier extends BaseChannelModifier<Integer> {

	private final int mNumber;

	public AddressChannelModifier(final State state, final int number) {
		super(state, 0);
		mNumber = number;
	}

	@Override
	public Integer convert(final int... channels) {
		// Raw 16 to 30 give 1, and raw 0 to 15 give 0 because integer division truncates toward
		// zero.
		return (channels[mNumber]-1) / 15;
	}

	@Override
	public boolean isWillCalled(final int dmxOffset, final int... channels) {
		return State.checkChannel(mNumber - dmxOffset, channels);
	}

	@Override
	public void onSetValue(final Integer value, final Object sender) {
		// Step 1 writes raw 16, the first raw value of its step, which convert reads back as 1.
		mState.setChannels(sender, mNumber, value*15+1);
	}
}
