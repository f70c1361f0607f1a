/*
 * Exposes three RGB channels and a separate intensity channel as one HSV triple. Reading turns the
 * RGB into hue and saturation and takes the value from the intensity channel. Writing sends hue
 * and saturation at full value to the RGB channels and the value alone to the intensity channel.
 * Triples within ACCURACY on every component count as equal, so float noise does not notify the
 * listener.
 */
package com.jaldanex.dmx.messages.states.modifiers;

import android.graphics.Color;

import com.jaldanex.dmx.messages.states.State;

public class ColorChannelWithIndensityModifier extends BaseChannelModifier<float[]> {

	private static final float ACCURACY = 0.0001f;
	private static final int CHANNEL_BLUE = 2;
	private static final int CHANNEL_GREEN = 1;
	private static final int CHANNEL_RED = 0;
	private final int mChannelIntencity;
	private final int mChannelRed;
	/**
	 * When true, intensity is stored inverted: raw 0 reads as value 1 and raw 255 as value 0.
	 */
	private boolean mInverse = true;

	public ColorChannelWithIndensityModifier(final State state, final int channelRed, final int channelIndensity) {
		super(state, new float[] { 0f, 0f, 1f });
		mChannelRed = channelRed;
		mChannelIntencity = channelIndensity;
	}

	private boolean compareChannel(float ch0, float ch1) {
		return Math.abs(ch0 - ch1) < ACCURACY;
	}

	@Override
	protected float[] convert(final int... channels) {
		float hsv[] = new float[3];
		Color.RGBToHSV(channels[mChannelRed + CHANNEL_RED], channels[mChannelRed + CHANNEL_GREEN], channels[mChannelRed + CHANNEL_BLUE], hsv);
		// If the intensity index lies beyond the array, the value stays as RGBToHSV computed it
		// from the RGB channels.
		if (mChannelIntencity < channels.length) {
			hsv[2] = channels[mChannelIntencity] / 255f;
			if (mInverse) {
				hsv[2] = 1f - hsv[2];
			}
		}
		return hsv;
	}

	@Override
	protected boolean equalsData(float[] oldData, float[] newData) {
		return compareChannel(oldData[0], newData[0]) && compareChannel(oldData[1], newData[1]) && compareChannel(oldData[2], newData[2]);
	}

	@Override
	public boolean isWillCalled(final int dmxOffset, final int... channels) {
		return State.checkChannel(mChannelRed + CHANNEL_RED - dmxOffset, channels)
				| State.checkChannel(mChannelRed + CHANNEL_GREEN - dmxOffset, channels)
				| State.checkChannel(mChannelRed + CHANNEL_BLUE - dmxOffset, channels)
				| State.checkChannel(mChannelIntencity - dmxOffset, channels);
	}

	@Override
	public void onSetValue(final float[] value, final Object sender) {
		// The value is forced to 1 so brightness lives only in the intensity channel and is not
		// scaled into the RGB channels.
		int color = Color.HSVToColor(new float[] { value[0], value[1], 1f });
		mState.setChannels(sender, mChannelRed, Color.red(color), Color.green(color), Color.blue(color));
		float f;
		if (mInverse) {
			f = 1f - value[2];
		} else {
			f = value[2];
		}
		// Rounded, so a value read and written back keeps its step: raw 64 reads as about 0.749
		// and is written as 64 again.
		mState.setChannel(mChannelIntencity, Math.round(f*255), sender);
	}
}
