/*
 * Subclasses ColorPicker only to pass the three standard view constructors through unchanged. This
 * lets the colour control screen inflate the wheel under this package's name.
 */
package com.valvito.luxiumApp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.calleza.colorpicker.ColorPicker;

/**
 * The colour wheel of the colour control screen.
 */
public class ColorPickerView extends ColorPicker {

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
