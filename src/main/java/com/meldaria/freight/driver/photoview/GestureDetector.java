/*
 * Feeds touch events in, reports scale or drag state, and notifies a gesture listener.
 */
package com.meldaria.freight.driver.photoview;

import android.view.MotionEvent;

public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);

	boolean isScaling();

	boolean isDragging();

	void setOnGestureListener(OnGestureListener listener);
}
