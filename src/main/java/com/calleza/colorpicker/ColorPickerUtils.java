/*
 * Reads and writes a ColorPicker's HSV colour through its saved-state Bundle under the "color"
 * key, and redraws the picker after a write.
 */
package com.calleza.colorpicker;

import android.os.Bundle;
import android.os.Parcelable;

public class ColorPickerUtils {
	
	public static float[] getHSV(ColorPicker picker) {
		Parcelable parcelable = picker.onSaveInstanceState();
		if (parcelable instanceof Bundle) {
			return ((Bundle) parcelable).getFloatArray("color");
		}
		// Falls back to hue 0, saturation 0, value 1 when the saved state is not a Bundle.
		return new float[] {0, 0 ,1};
	}
	
	public static void setHSV(ColorPicker picker, float[] hsv) {
		Bundle bundle = new Bundle();
		bundle.putFloatArray("color", hsv);
		picker.onRestoreInstanceState(bundle);
		picker.invalidate();
	}
}
