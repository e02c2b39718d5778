/*
 * Static helpers that convert between degrees, radians and x/y offsets on a circle of radius R.
 * They fold degrees back toward the 0..360 range and shift a start degree forward for a full
 * circle or backward for an arc. Point and ProgressUtil rely on them.
 */
package com.samsung.srjo.redemption.ringtonecutter;

public final class CircleUtil {
	public static final int ZERO_DEGREE = 0;
	public static final int QUARTER_CIRCLE = 90;
	public static final int HALF_CIRCLE = 180;
	public static final int FULL_CIRCLE = 360;

	// Maps a degree so that 90 becomes 0 and the direction is reversed
	public static int getWaveDegree(final int degree) {
		// Examples: 30 gives -60, which becomes 60; 180 gives 90, which becomes 270.
		int ret = degree - QUARTER_CIRCLE;
		if(ret <= 0) {
			ret = Math.abs(ret);
		} else {
			ret = FULL_CIRCLE - ret;
		}
		return ret;
	}

	public static float calXcoordinate(final float angle, final float R) {
		return (float) (Math.cos(angle) * R);
	}

	public static float calXcoordinate(final int degree, final float R) {
		return (float) (Math.cos(calAngle(degree)) * R);
	}
	
	public static double calAngle(final int degree) {
		// Degrees to radians, for example 180 gives PI.
		return degree * (Math.PI / HALF_CIRCLE);
	}
	
	public static float calYcoordinate(final float angle, final float R) {
		return (float) (Math.sin(angle) * R);
	}

	public static float calYcoordinate(final int degree, final float R) {
		return (float) (Math.sin(calAngle(degree)) * R);
	}
	
	public static int calDegree(final float angle) {
		// The angle is read as radians, turned into degrees, cut toward zero and then normalized.
		// For example, PI/2 gives 90.
		return cal360Degree((int)(angle * (HALF_CIRCLE / Math.PI)));
	}
	
	public static int calDegree(final double angle) {
		return cal360Degree((int)(angle * (HALF_CIRCLE / Math.PI)));
	}
	
	public static int cal360Degree(final int degree) {
		int ret = degree;
		// A negative degree gets one full turn added, so -30 becomes 330. A degree above 360 wraps
		// by modulo, so 450 becomes 90. Exactly 360 is returned unchanged.
		if(degree < ZERO_DEGREE) {
			ret = FULL_CIRCLE + degree;
		} else if (degree < ZERO_DEGREE || degree > FULL_CIRCLE) {
			ret = degree % FULL_CIRCLE;
		}	
		return ret;
	}
	
	public static int shiftTheStartDegree(final int beginDegree, final int deltaDegree, final boolean isCirclePlan) {
		// The result stays -1 when either input is negative.
		int ret = -1;
		if(beginDegree >= ZERO_DEGREE && deltaDegree >= ZERO_DEGREE ) {
			if(isCirclePlan) {
				ret = beginDegree + deltaDegree;
				// Circle case: 300 + 90 = 390, which wraps to 30. The arc case subtracts instead:
				// 30 - 90 = -60, which normalizes to 300.
				ret = ret >= FULL_CIRCLE ? ret % FULL_CIRCLE : ret;
			} else {
				ret = cal360Degree(beginDegree - deltaDegree);
			}
		}
		return ret;
	}
	
	public static int convertToArc(final int beginDegree, final int deltaDegree) {
		return shiftTheStartDegree(beginDegree, deltaDegree, false);
	}
	
	public static int convertToCircle(final int beginDegree, final int deltaDegree) {
		return shiftTheStartDegree(beginDegree, deltaDegree, true);
	}
}
