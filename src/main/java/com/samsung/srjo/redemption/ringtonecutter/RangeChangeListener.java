/*
 * Receives the start and end of the selected range each time the circular range bar reports a
 * change.
 */
package com.samsung.srjo.redemption.ringtonecutter;

public interface RangeChangeListener {

	public void onRangeChanged(float start, float end);
}
