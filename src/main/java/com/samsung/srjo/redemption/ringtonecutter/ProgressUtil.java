/*
 * Converts between a percentage of maxProgress and a degree on the circle, offset by a wave shift
 * and normalized by CircleUtil.cal360Degree.
 */
package com.samsung.srjo.redemption.ringtonecutter;

public final class ProgressUtil {
	
	public static float calProgressFromDegree(float prevPercent, float maxProgress, int waveShiftDegree) {
		return (CircleUtil.cal360Degree((int)(prevPercent - waveShiftDegree)) / (float) maxProgress) * 100f;
	}

	public static int calDegreeFromProgress(float currentProgress, float maxProgress, float waveShiftProgress) {
		// Above 100% returns -1. For example, 50% of a max of 360 with a shift of 90 gives 270.
		if (currentProgress > 100f) {
			return -1;
		} else {
			return CircleUtil.cal360Degree((int) ((currentProgress / 100f) * maxProgress + waveShiftProgress));
		}
	}
}
