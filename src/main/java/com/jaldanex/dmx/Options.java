/*
 * One shared set of output settings, channel polarity and an amplitude factor, loaded from
 * SharedPreferences and used by Port to turn a float sample into left and right 16-bit values. The
 * two channels always get opposite signs, and inversion swaps them.
 */
package com.jaldanex.dmx;

import android.content.SharedPreferences;

public class Options {
	
	public static final String KEY_POWER = "power";
	
	public static final String KEY_INVERTED = "inverted";

	private static final Options INSTANCE = new Options();

	private static final short MAX_VALUE = 32767;

	private static final float MAX_POWER = 1F;

	private static final float MIN_POWER = 0.2F;

	private static final int STEP_POWER = 4;

	public static final boolean USE_HEADSET = true;
	
	private Options() {}
	
	public static Options getInstance() {
		return INSTANCE;
	}
	
	private boolean mInverse = false;

	private float mPower = MAX_POWER;
	
	/**
	 * Example with power 1 and no inversion: value 1 gives left 32767 and value -1 gives -32767;
	 * getConvertRight gives the negated values.
	 */
	public short getConvertLeft(float pValue) {
		return (short)(getMaxLeft() * (pValue * mPower));
	}

	public short getConvertRight(float pValue) {
		return (short)(getMaxRight() * (pValue * mPower));
	}

	public Short getMaxLeft() {
		return mInverse ? (short)-MAX_VALUE : MAX_VALUE; 
	}
	
	public Short getMaxRight() {
		return mInverse ? MAX_VALUE : (short)-MAX_VALUE; 
	}
	
	public float getPower() {
		return mPower;
	}
		
	public boolean isInverse() {
		return mInverse;
	}
	
	public void load(SharedPreferences pPreferences) {
		mInverse = pPreferences.getBoolean(KEY_INVERTED, false);
		// If the power preference is missing, step 3 is used.
		setPercentPower(pPreferences.getInt(KEY_POWER, 3));
	}
	
	public void setInverse(boolean pInverse) {
		mInverse = pInverse;
	}		
	
	public void setPercentPower(int pPercent) {
		// Maps steps 0 to 4 linearly onto 0.2 to 1.0 and caps the result at 1: step 3 gives 3 *
		// 0.8 / 4 + 0.2 = 0.8, and step 5 would give 1.2, which is capped to 1.
		setPower(Math.min(pPercent *  (MAX_POWER - MIN_POWER) / STEP_POWER + MIN_POWER, 1F));
	}
	
	public void setPower(float pPower) {
		Logger.info("power %s", pPower);
		mPower = pPower;
	}
}
