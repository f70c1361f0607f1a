package com.jaldanex.dmx.messages.states.modifiers;

import com.jaldanex.dmx.messages.states.State;
import com.jaldanex.dmx.messages.states.StateCallback;

/**
 * Every creator registers the new modifier as a state callback before returning it. A modifier
 * built directly with its constructor is not registered and never sees channel changes.
 */
public class ChannelModifierFactory {

	public static AddressChannelModifier createAddress(final State state, final int number) {
		AddressChannelModifier filter = new AddressChannelModifier(state, number);
		onCreateChannel(state, filter);
		return filter;
	}

	public static ColorChannelModifier createColorChannel(final State state, final int number) {
		ColorChannelModifier filter = new ColorChannelModifier(state, number);
		onCreateChannel(state, filter);
		return filter;
	}

	/**
	 * Overload of createColorChannel: adds a separate intensity channel, and the value becomes HSV
	 * instead of a packed colour.
	 */
	public static ColorChannelWithIndensityModifier createColorChannel(final State state, final int channelRed, final int indensity) {
		ColorChannelWithIndensityModifier filter = new ColorChannelWithIndensityModifier(state, channelRed, indensity);
		onCreateChannel(state, filter);
		return filter;
	}

	public static InvertedChannelModifier createInvertedChannel(final State state, final int number) {
		InvertedChannelModifier filter = new InvertedChannelModifier(state, number);
		onCreateChannel(state, filter);
		return filter;
	}

	public static TemperatureChannelModifier createTemperature(final State state) {
		TemperatureChannelModifier filter = new TemperatureChannelModifier(state);
		onCreateChannel(state, filter);
		return filter;
	}

	private static void onCreateChannel(State state, StateCallback callback) {
		state.addCallback(callback);
	}
}
