/*
 * Builds each kind of channel modifier and registers it with its State through addCallback, so the
 * modifier can receive onChangeChannels calls as soon as it is returned. The two
 * createColorChannel overloads differ by argument count: a single index gives a plain RGB
 * modifier, while a red index plus an intensity index gives the HSV one.
 */
package com.jaldanex.dmx.messages.states.modifiers;

import com.jaldanex.dmx.messages.states.State;
import com.jaldanex.dmx.messages.states.StateCallback;

public class ChannelModifierFactory {

	public static AddressChannelModifier createAddress(final State state, final int number) {
		AddressChannelModifier modifier = new AddressChannelModifier(state, number);
		onCreateChannel(state, modifier);
		return modifier;
	}

	public static ColorChannelModifier createColorChannel(final State state, final int number) {
		ColorChannelModifier modifier = new ColorChannelModifier(state, number);
		onCreateChannel(state, modifier);
		return modifier;
	}

	public static ColorChannelWithIndensityModifier createColorChannel(final State state, final int channelRed, final int indensity) {
		ColorChannelWithIndensityModifier modifier = new ColorChannelWithIndensityModifier(state, channelRed, indensity);
		onCreateChannel(state, modifier);
		return modifier;
	}

	public static InvertedChannelModifier createInvertedChannel(final State state, final int number) {
		InvertedChannelModifier modifier = new InvertedChannelModifier(state, number);
		onCreateChannel(state, modifier);
		return modifier;
	}

	public static TemperatureChannelModifier createTemperature(final State state) {
		TemperatureChannelModifier modifier = new TemperatureChannelModifier(state);
		onCreateChannel(state, modifier);
		return modifier;
	}

	/**
	 * Shared by every create method, so registration happens after construction and before the
	 * caller gets the modifier.
	 */
	private static void onCreateChannel(State state, StateCallback callback) {
		state.addCallback(callback);
	}
}
