/*
 * Exposes one DMX channel mirrored around 255 in both directions, so raw 0 reads as 255 and a
 * value of 55 writes raw 200.
 */
package com.jaldanex.dmx.messages.states.modifiers;

import com.jaldanex.dmx.messages.states.State;

public class InvertedChannelModifier extends ChannelModifier {

	public InvertedChannelModifier(final State state, final int number) {
		super(state, number);
	}

	@Override
	public Integer convert(final int... channels) {
		return 255 - super.convert(channels);
	}

	@Override
	public void onSetValue(final Integer value, final Object sender) {
		super.onSetValue(255 - value, sender);
	}
}
