/*
 * Mutable 2D vector of doubles serving as a point or a direction. plus, minus, scale, rotate,
 * normalized and normal return new objects; add, subtract and multiply change this one in place.
 */
package dorlaNor;

import java.io.Serializable;

public class DoublePoint implements Cloneable, Serializable {
	public double x;
	public double y;
	public DoublePoint(double x, double y) {
		super();
		this.x = x;
		this.y = y;
	}
	@Override
	public DoublePoint clone() {
		return new DoublePoint(x, y);
	}
	/**
	 * Exact coordinate match; the DoublePoint parameter makes this an overload chosen at compile
	 * time, not an override of Object.equals.
	 */
	public boolean equals(DoublePoint o) {
		if (x == o.x && y == o.y) {
			return true;
		} else {
			return false;
		}
	}
	public double dotProduct(double x2, double y2) {
		return x * x2 + y * y2;
	}
	public double dotProduct(DoublePoint dp) {
		double x2 = dp.x;
		double y2 = dp.y;
		return x * x2 + y * y2;
	}
	public double getAngleTo(DoublePoint dp) {
		double dot = dotProduct(dp);
		return Math.acos(dot / (dp.magnitude() * this.magnitude()));
	}
	/**
	 * Angle of the vector from this point to dp, measured from the positive x axis, in [0, 2π):
	 * from (0,0) to (0,-1), acos gives π/2 and the negative y turns it into 3π/2.
	 */
	public double getAngleFromRightTo(DoublePoint dp) {
		DoublePoint right = new DoublePoint(1,0);
		DoublePoint toPoint = dp.minus(this);
		double dot = right.dotProduct(toPoint);
		double theta = Math.acos(dot / toPoint.magnitude());
		if (toPoint.y < 0) {
			return 2 * Math.PI - theta;
		} else {
			return theta;
		}
	}
	/**
	 * The z part of the 3D cross product; its sign tells on which side of this vector (x2, y2)
	 * lies.
	 */
	public double crossProduct(double x2, double y2) {
		return x * y2 - y * x2;
	}
	public double crossProduct(DoublePoint dp) {
		double x2 = dp.x;
		double y2 = dp.y;
		return x * y2 - y * x2;
	}
	public DoublePoint plus(DoublePoint dp) {
		return new DoublePoint(x + dp.x, y + dp.y);
	}
	public void add(DoublePoint dp) {
		x += dp.x;
		y += dp.y;
	}
	public void subtract(DoublePoint dp) {
		x -= dp.x;
		y -= dp.y;
	}
	public void multiply(double f) {
		x *= f;
		y *= f;
	}
	public DoublePoint minus(DoublePoint dp) {
		return new DoublePoint(x - dp.x, y - dp.y);
	}
	public DoublePoint scale(double d) {
		return new DoublePoint(x * d, y * d);
	}
	/**
	 * Rotation by angle in radians: (1,0) rotated by π/2 gives (0,1) up to rounding.
	 */
	public DoublePoint rotate(double angle) {
		return new DoublePoint(x * Math.cos(angle) - y * Math.sin(angle),
				x * Math.sin(angle) + y * Math.cos(angle));
	}
	public double distanceTo(DoublePoint dp) {
		return Math.sqrt((dp.x - x) * (dp.x - x) + (dp.y - y) * (dp.y - y));
	}
	public double distanceTo(ShortPoint dp) {
		return Math.sqrt((dp.x - x) * (dp.x - x) + (dp.y - y) * (dp.y - y));
	}
	public double squaredDistance(DoublePoint dp) {
		// A null point counts as distance 0.
		if (dp == null) {
			return 0;
		}
		return ((dp.x - x) * (dp.x - x) + (dp.y - y) * (dp.y - y));
	}
	public double distanceTo(double x2, double y2) {
		return Math.sqrt((x2 - x) * (x2 - x) + (y2 - y) * (y2 - y));
	}
	public double squaredDistance(double x2, double y2) {
		return ((x2 - x) * (x2 - x) + (y2 - y) * (y2 - y));
	}
	public double magnitude() {
		return Math.sqrt(x * x + y * y);
	}
	public DoublePoint normalized() {
		double mag = magnitude();
		// A zero vector has no direction, so it comes back as (0,0).
		if (mag == 0) {
			return new DoublePoint(0,0);
		} else {
			double x2 =  x / mag;
			double y2 = y / mag;
			return new DoublePoint(x2, y2);
		}
	}
	/**
	 * Perpendicular vector a quarter turn away: (1,0) gives (0,1).
	 */
	public DoublePoint normal() {
		return new DoublePoint(-y, x);
	}
	public String toString() {
		return String.format("(%3.3f,%3.3f)", x, y);
	}
	public static DoublePoint getORIGIN() {
		return new DoublePoint(0,0);
	}
	
}
