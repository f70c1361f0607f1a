/*
 * Base for modifiers fed by State: raw channel arrays arrive through onChangeChannels, the
 * subclass converts them, and BaseModifier decides whether the listener hears of the result.
 */
package com.jaldanex.dmx.messages.states.modifiers;

import com.jaldanex.dmx.messages.states.State;
import com.jaldanex.dmx.messages.states.StateCallback;

public abstract class BaseChannelModifier<T> extends BaseModifier<T> implements StateCallback {


	protected final State mState;

	public BaseChannelModifier(State state, T initData) {
		super(initData);
		mState = state;
	}

	protected abstract T convert(int... channels);

	@Override
	public void onChangeChannels(final Object sender, int... channels) {
		updateData(convert(channels), sender);
	}
}
