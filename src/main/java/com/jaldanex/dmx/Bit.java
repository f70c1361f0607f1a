/*
 * One signal bit drawn as four identical audio samples: +1 for a one and -1 for a zero, each
 * passed to Port.sendFloat, which scales it per channel.
 */
package com.jaldanex.dmx;

public class Bit implements DMXData {
	
	private static final int COUNT_SAMPLE = 4;
	
	private static final float VALUE = 1F;
	
	private final boolean mIsOne;
	
	/**
	 * Shared instances handed out by DataBuilder.createBit; a Bit holds no mutable state, so they
	 * can be reused.
	 */
	public static final Bit BIT_0 = new Bit(false);
	
	public static final Bit BIT_1 = new Bit(true);
	
	public Bit(boolean pIsOne) {
		mIsOne = pIsOne;
	}
	
	protected float getValue() {
		return mIsOne ? getValue1() : getValue0();
	}
	
	private short getCountSamples() {
		return COUNT_SAMPLE;
	}

	@Override
	public void send(Port pSender) {
		for (int i = 0; i < getCountSamples(); i++) {
			pSender.sendFloat(getValue());
		}
	}
	
	@Override
	public String toString() {
		return mIsOne ? "1" : "0";
	}

	private float getValue0() {
		return -(VALUE);
	}
	
	private float getValue1() {
		return VALUE;
	}	
}
