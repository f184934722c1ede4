/*
 * Callbacks a wheel makes once as a drag or fling starts, and once as it settles.
 */
package com.pridero.ehome.wheel;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
