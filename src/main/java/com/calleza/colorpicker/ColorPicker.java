/*
 * Draws an HSV colour wheel and keeps the picked colour as an HSV triple. A sweep gradient of hues
 * is overlaid with a radial gradient that fades from white to transparent. Touches set hue from
 * the angle around the centre and saturation from the distance to the centre relative to the
 * radius, and they do so before the touch listeners run. getColor and setColor convert between
 * that triple and an ARGB int. The triple is kept across state saves inside a Bundle, next to the
 * parent view's own state.
 */
package com.calleza.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: hue runs clockwise around the centre from red at the right, saturation grows
 * from white at the centre to the rim. A touch picks the colour under it.
 */
public class ColorPicker extends View {

	/**
	 * Seven stops that start and end with red, so the sweep closes without a seam at angle 0. With
	 * null positions the stops are spread evenly, 60 degrees apart.
	 */
	private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

	/**
	 * Hue in degrees, then saturation 0..1 and value 0..1. It starts as white, with saturation 0
	 * and value 1. Touches change only the first two entries; only setColor and a state restore
	 * change the value.
	 */
	private final float[] mHSV = {0, 0, 1};
	private final Paint mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPicker(Context context) {
		this(context, null);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMarkerPaint.setStyle(Paint.Style.STROKE);
		mMarkerPaint.setStrokeWidth(4);
	}

	/**
	 * Half the shorter side, so the wheel fits inside a view that is not square. It is 0 before
	 * layout, which onSizeChanged and dispatchTouchEvent both check.
	 */
	private float getRadius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float radius = getRadius();
		// Skips building the shaders for a zero-size view, because RadialGradient rejects a radius
		// that is not positive.
		if (radius > 0) {
			Shader hue = new SweepGradient(w / 2f, h / 2f, HUES, null);
			// White at the centre fades to fully transparent white at the rim and is drawn over
			// the hues with SRC_OVER. This gives saturation 0 at the centre and 1 at the rim.
			Shader saturation = new RadialGradient(w / 2f, h / 2f, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
			mWheelPaint.setShader(new ComposeShader(hue, saturation, PorterDuff.Mode.SRC_OVER));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getRadius();
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mWheelPaint);
		// Places the marker by reversing the mapping in dispatchTouchEvent. Screen y grows
		// downward, so hue 90 lies straight below the centre.
		double angle = Math.toRadians(mHSV[0]);
		float x = getWidth() / 2f + (float) (Math.cos(angle) * mHSV[1] * radius);
		float y = getHeight() / 2f + (float) (Math.sin(angle) * mHSV[1] * radius);
		// Uses a black marker on bright colours and a white one on dark colours, so the marker
		// stays visible.
		mMarkerPaint.setColor(mHSV[2] > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(x, y, 10, mMarkerPaint);
	}

	/**
	 * Picks the colour before the touch listeners run, so a listener reads the touched colour.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float radius = getRadius();
		// Only DOWN and MOVE pick a colour. UP and CANCEL leave the last pick in place.
		if (radius > 0 && event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			// atan2 gives -180..180 degrees, and adding 360 then taking mod 360 maps that to
			// 0..360. For example, a point straight above the centre gives -90, which becomes 270.
			mHSV[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
			// Clamped to 1, so a touch outside the rim picks full saturation at that hue.
			mHSV[1] = (float) Math.min(1, Math.hypot(dx, dy) / radius);
			invalidate();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claims every event, so the view keeps receiving MOVE and UP after a DOWN.
		return true;
	}

	public int getColor() {
		return Color.HSVToColor(mHSV);
	}

	public void setColor(int color) {
		Color.colorToHSV(color, mHSV);
		invalidate();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("instanceState", super.onSaveInstanceState());
		// Stores a snapshot, so later picks do not change the saved state.
		state.putFloatArray("color", mHSV.clone());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle from onSaveInstanceState is unpacked; any other state goes straight to the
		// parent.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			float[] hsv = bundle.getFloatArray("color");
			if (hsv != null) {
				// Copies into the existing array, because the field is final.
				System.arraycopy(hsv, 0, mHSV, 0, mHSV.length);
			}
			// Unwraps the parent's own state so that super gets what it saved.
			state = bundle.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
	}
}
