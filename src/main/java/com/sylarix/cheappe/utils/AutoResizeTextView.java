/*
 * Shrinks its text after each layout, one pixel at a time, until the text's measured width fits
 * the content width or the size reaches the floor.
 */
package com.sylarix.cheappe.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its width.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_PX = 8;

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The content width excludes compound padding, which is padding plus any compound
		// drawables.
		int ancho = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		float tamano = getTextSize();
		// As a worked case, at 20 px with text measuring 130 px in a 100 px width, the size drops
		// step by step and stops at the first size whose text fits, or at 8 px. A zero or negative
		// width skips the loop, and the size never grows back.
		while (ancho > 0 && tamano > MIN_TEXT_SIZE_PX
				&& getPaint().measureText(getText().toString()) > ancho) {
			tamano--;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, tamano);
		}
	}
}
