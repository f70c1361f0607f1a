/*
 * Base for filters that are also modifiers: setting a value makes the State refresh instead of
 * writing channels, and load and save delegate to subclass hooks.
 */
package com.jaldanex.dmx.messages.states.modifiers.filters;

import com.jaldanex.dmx.messages.states.State;
import com.jaldanex.dmx.messages.states.modifiers.BaseModifier;
import com.jaldanex.programmer.save.Save;

public abstract class BaseFilter<T> extends BaseModifier<T> implements Filter {

	private State mState = null;

	public BaseFilter(State state, T init) {
		super(init);
		mState = state;
	}

	@Override
	public final boolean load(final Save save) {
		boolean result = onLoad(save);
		if (result) {
			// After a successful load the listener is told of the loaded value, with false passed
			// as the sender.
			onUpdateData(getValue(), false);
			return true;
		}
		return false;
	}

	protected abstract boolean onLoad(final Save save);

	protected abstract boolean onSave(Save save);

	@Override
	protected void onSetValue(T data, Object sender) {
		mState.update();
	}

	@Override
	public final boolean save(final Save save) {
		if (onSave(save)) {
			return true;
		}
		return false;
	}

}
