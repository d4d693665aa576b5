/*
 * A 2D vector of doubles. Some operations return a new point and leave this one unchanged, while
 * others change this point in place, so callers must know which kind they call.
 */
package zenroZo.copy;

import java.io.Serializable;

public class DoublePoint implements Cloneable, Serializable {
	public double x, y;

	public DoublePoint(double x, double y) {
		super();
		this.x = x;
		this.y = y;
	}

	public DoublePoint clone(){
		return new DoublePoint(x,y);
	}
	
	public boolean equals(DoublePoint o) {
		if (x == o.x && y == o.y)
			return true;
		else
			return false;
	}
	public double dotProduct(double x2, double y2) {
		return (this.x * x2 + this.y * y2);
	}
	
	public double dotProduct(DoublePoint dp){
		double x2 = dp.x;
		double y2 = dp.y;
		return (this.x * x2 + this.y * y2);
	}

	public double getAngleTo(DoublePoint dp) {
		double dot = this.dotProduct(dp);
		// Angle between the two vectors from the origin, in the range 0..π, taken as the acos of
		// the dot product divided by both magnitudes.
		return Math.acos((dot) / (dp.magnitude() * this.magnitude()));
	}

	/**
	 * Direction from this point to dp, measured from the positive x axis in the range 0..2π. For
	 * this point at (0,0) and dp at (0,-1), theta is π/2, and because y < 0 the result is 3π/2.
	 */
	public double getAngleFromRightTo(DoublePoint dp) {
		DoublePoint right = new DoublePoint(1, 0);
		DoublePoint toPoint = dp.minus(this);
		double dot = right.dotProduct(toPoint);
		double theta = Math.acos((dot)
				/ (toPoint.magnitude()));
		if (toPoint.y < 0)
			return 2 * Math.PI - theta;
		else
			return theta;
	}

	public double crossProduct(double x2, double y2) {
		// Z component of the 3D cross product. It is positive when (x2,y2) lies counterclockwise
		// from this vector.
		return ((this.x * y2 - this.y * x2));
	}
	
	public double crossProduct(DoublePoint dp){
		double x2 = dp.x;
		double y2 = dp.y;
		return ((this.x * y2 - this.y * x2));
	}

	public DoublePoint plus(DoublePoint dp) {
		return new DoublePoint(this.x + dp.x, this.y + dp.y);
	}

	public void add(DoublePoint dp) {
		this.x += dp.x;
		this.y += dp.y;
	}

	public void subtract(DoublePoint dp) {
		this.x -= dp.x;
		this.y -= dp.y;
	}

	public void multiply(double f) {
		this.x *= f;
		this.y *= f;
	}

	public DoublePoint minus(DoublePoint dp) {
		return new DoublePoint(x - dp.x, y - dp.y);
	}

	public DoublePoint scale(double d) {
		return new DoublePoint(x * d, y * d);
	}

	/**
	 * Rotates about the origin by angle radians, counterclockwise when y points up: (1,0) rotated
	 * by π/2 gives (0,1), up to rounding.
	 */
	public DoublePoint rotate(double angle) {
		return new DoublePoint(x * Math.cos(angle) - y * Math.sin(angle), x
				* Math.sin(angle) + y * Math.cos(angle));
	}

	public double distanceTo(DoublePoint dp) {
		return Math.sqrt((dp.x - x) * (dp.x - x) + (dp.y - y) * (dp.y - y));
	}
	public double distanceTo(ShortPoint dp) {
		return Math.sqrt((dp.x - x) * (dp.x - x) + (dp.y - y) * (dp.y - y));
	}
	public double squaredDistance(DoublePoint dp){
		// A null point counts as distance zero.
		if (dp==null)
			return 0;
		else
			return (dp.x - x) * (dp.x - x) + (dp.y - y) * (dp.y - y);
	}
	public double distanceTo(double x2, double y2) {
		return Math.sqrt((x2 - x) * (x2 - x) + (y2 - y) * (y2 - y));
	}
	public double squaredDistance(double x2, double y2) {
		return (x2 - x) * (x2 - x) + (y2 - y) * (y2 - y);
	}
	public double magnitude() {
		return Math.sqrt(x * x + y * y);
	}

	public DoublePoint normalized() {
		double mag = magnitude();

		// A zero vector stays zero instead of dividing by a zero magnitude.
		if (mag == 0)
			return new DoublePoint(0, 0);

		double x2 = x / mag;
		double y2 = y / mag;
		return new DoublePoint(x2, y2);
	}

	public DoublePoint normal() {
		// Rotates by +90 degrees: (1,0) becomes (0,1).
		return new DoublePoint(-y, x);
	}
	
	public String toString(){
		// Uses the default locale, so the decimal separator can differ from CellStatistics output.
		return String.format("(%3.3f,%3.3f)", x,y);
	}
	
	public static DoublePoint getORIGIN() {
		return new DoublePoint(0,0);
	}

}
