/*
 * Callback a wheel makes when its selected index changes, giving old and new index.
 */
package com.pridero.ehome.wheel;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
