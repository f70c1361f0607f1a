/*
 * Creates an intensity filter over the given channel indices and registers it with the State
 * through addFilter.
 */
package com.jaldanex.dmx.messages.states.modifiers.filters;

import com.jaldanex.dmx.messages.states.State;

public class FilterFactory {

	public static IntencityFilter createIntencity(final State state, final int... channels) {
		IntencityFilter filter = new IntencityFilter(state, channels);
		state.addFilter(filter);
		return filter;
	}
}
