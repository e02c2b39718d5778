/*
 * A position on a circle, built from a degree that is normalized through CircleUtil. Its x and y
 * are computed for a given radius and cached. isNear uses them to test whether a touch falls close
 * enough to the point.
 */
package com.samsung.srjo.redemption.ringtonecutter;

public class Point {

	private static final byte TYPE_ANGLE_POINT = 32;
	private static final byte TYPE_DEGREE_POINT = 31;

	private float mAngle;
	private int mDegree;
	private byte mType = -1;
	private float x = -1;
	private float y = -1;

	public Point(final int degree) {
		mDegree = CircleUtil.cal360Degree(degree);
		mType = TYPE_DEGREE_POINT;
	}

	// Coordinate is computed once and cached while it is non-negative
	public float getX(final float R) {
		// Once a non-negative x is cached, later calls return it whatever R is passed. A negative
		// result, such as at 180 degrees where cos is -1, is not cached and is computed again on
		// each call.
		if(x < 0) {
			if(mType == TYPE_ANGLE_POINT) {
				x = CircleUtil.calXcoordinate(mAngle, R);
			} else if(mType == TYPE_DEGREE_POINT) {
				x = CircleUtil.calXcoordinate(mDegree, R);
			}
		}
		return x;
	}

	public float getY(final float R) {
		if(y < 0) {
			if(mType == TYPE_ANGLE_POINT) {
				y = CircleUtil.calYcoordinate(mAngle, R);
			} else if(mType == TYPE_DEGREE_POINT) {
				y = CircleUtil.calYcoordinate(mDegree, R);
			}
		}
		return y;
	}
	
	public int getDegree() {
		return mType == TYPE_DEGREE_POINT ? mDegree : CircleUtil.calDegree(mAngle);
	}
	
	public boolean isNear(float x, float y, float threshold, float radius) {
		float xCoord = getX(radius);
		float yCoord = getY(radius);
		// Straight-line distance from the point to (x, y); only a distance strictly below the
		// threshold counts as near.
		double distance = Math.sqrt(Math.pow(xCoord - x, 2) + Math.pow(yCoord - y, 2));
		return distance < threshold;
	}
	
}
