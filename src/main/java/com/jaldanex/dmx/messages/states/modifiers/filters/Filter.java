/*
 * Contract for saveable objects that rewrite an array of channel values.
 */
package com.jaldanex.dmx.messages.states.modifiers.filters;

import com.jaldanex.programmer.save.SavedObject;

public interface Filter extends SavedObject {

	public int[] apply(final int[] channels);
}
