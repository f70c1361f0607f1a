/*
 * Caps the chosen channels at a saved intensity level, which starts at 255 and so changes nothing
 * until it is lowered.
 */
package com.jaldanex.dmx.messages.states.modifiers.filters;

import com.jaldanex.dmx.messages.states.SaveConsts;
import com.jaldanex.dmx.messages.states.State;
import com.jaldanex.programmer.save.Save;

public class IntencityFilter extends BaseFilter<Integer> {

	private int[] mColorChannels = null;

	protected IntencityFilter(final State state, final int... colorChannels) {
		super(state, 255);
		mColorChannels = colorChannels;
	}

	private int applyIntensity(int channel) {
		if (getValue() == null) {
			return channel;
		}
		return Math.min(channel, getValue());
	}

	@Override
	public int[] apply(final int[] channels) {
		for (int i : mColorChannels) {
			// Changes the passed array in place and returns it; with a value of 100, raw 180
			// becomes 100 and raw 60 stays 60.
			channels[i] = applyIntensity(channels[i]);
		}
		return channels;
	}

	@Override
	protected boolean onLoad(final Save save) {
		if (save.has(SaveConsts.KEY_INTENCITY)) {
			// setValue triggers a State update through BaseFilter.onSetValue, and the current
			// value is the fallback.
			setValue(save.getInt(SaveConsts.KEY_INTENCITY, getValue()), this);
			return true;
		}
		return false;
	}

	@Override
	protected boolean onSave(final Save save) {
		save.putInt(SaveConsts.KEY_INTENCITY, getValue());
		return true;
	}

}
