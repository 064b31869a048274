/*
 * Stand-in for the GestureImageView library, which no registry serves: an ImageView that a
 * pinch zooms, between one and four times its size.
 */
package com.polites.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
	private float scale = 1f;
	private final ScaleGestureDetector detector;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		return super.onTouchEvent(event) || detector.isInProgress();
	}

	public boolean isZoomed() {
		return scale > 1f;
	}
}
