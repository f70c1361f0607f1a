/*
 * Mirrors the chosen channels around 255, changing the passed array in place; it keeps no saved
 * data, and load and save both report success.
 */
package com.jaldanex.dmx.messages.states.modifiers.filters;

import com.jaldanex.dmx.messages.states.State;
import com.jaldanex.programmer.save.Save;

public class InvertFilter extends BaseFilter<Integer> {

	private int[] mInvertedChannels = null;

	protected InvertFilter(final State state, final int... invertedChannels) {
		super(state, 0);
		mInvertedChannels = invertedChannels;
	}

	private int applyChannel(int channel) {
		// Only null turns inversion off; the stored number is otherwise ignored, so the initial 0
		// still inverts and raw 40 becomes 215.
		return (getValue() == null) ? channel : 255 - channel;
	}

	@Override
	public int[] apply(final int[] channels) {
		for (int i : mInvertedChannels) {
			channels[i] = applyChannel(channels[i]);
		}
		return channels;
	}

	@Override
	protected boolean onLoad(final Save save) {
		return true;
	}

	@Override
	protected boolean onSave(final Save save) {
		return true;
	}
}
