/*
 * A mutable 2D vector of doubles, used both as a point and as a direction. plus, minus, scale,
 * rotate, normal and normalized return new instances, while add, subtract and multiply change this
 * instance in place, so every holder of a shared instance sees those changes.
 */
package ralreVo;

import java.io.Serializable;

public class DoublePoint implements Cloneable,Serializable {
	
	public double x;
	public double y;
	
	public DoublePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	
	public DoublePoint clone()
	{
		return new DoublePoint(x,y);
	}

	/**
	 * Compares coordinates exactly; the parameter type makes this an overload, so calls through an
	 * Object reference use Object.equals instead.
	 */
	public boolean equals(DoublePoint o) {
		if(x == o.x && y == o.y)
			return true;
		else
			return false;
	}
	
	public double dotProduct(double x2, double y2)
	{
		return (x*x2+y*y2);
	}
	
	public double dotProduct(DoublePoint dp)
	{
		double x2 = dp.x;
		double y2 = dp.y;
		return x*x2+y*y2;
	}
	
	//R: Returns the angle between this vector and dp
	public double getAngleTo(DoublePoint dp)
	{
		double dot = this.dotProduct(dp);
		// The result lies in 0..pi, e.g. (1,0) and (0,1) give acos(0) = pi/2; a zero-length vector
		// makes the division yield NaN.
		return Math.acos(dot/(dp.magnitude()*this.magnitude()));
	}
	
	//R: Returns the angle to dp from the vector pointing right
	public double getAngleFromRightTo(DoublePoint dp)
	{
		//A vector pointing to the right
		DoublePoint right = new DoublePoint(1,0);
		// Measured from this point toward dp; e.g. this (0,0) and dp (0,-1) give theta pi/2, then
		// 3pi/2. Coincident points give NaN.
		DoublePoint toPoint = dp.minus(this);
		
		double dot = right.dotProduct(toPoint);
		double theta = Math.acos(dot / toPoint.magnitude());
		//acos only covers 0..pi, so mirror the angle when
		//toPoint has a negative y component.
		if (toPoint.y < 0) return (2*Math.PI) - theta;
		return theta;
	}
	
	public double crossProduct(double x2, double y2)
	{
		// The z component of the 3D cross product: (1,0) crossed with (0,1) gives 1, and the sign
		// shows which side the other vector lies on.
		return (x*y2-y*x2);
	}
	
	public double crossProduct(DoublePoint dp)
	{
		double x2 = dp.x;
		double y2 = dp.y;
		return x*y2-y*x2;
	}
	
	public DoublePoint plus(DoublePoint dp) {
		return new DoublePoint(x+dp.x, y+dp.y);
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
		return new DoublePoint(x-dp.x, y-dp.y);
	}
	
	public DoublePoint scale(double d)
	{
		return new DoublePoint(x*d,y*d);
	}
	
	public DoublePoint rotate(double angle)
	{
		// A standard rotation by angle radians: (1,0) rotated by pi/2 gives about (0,1).
		return new DoublePoint(x*Math.cos(angle)-y*Math.sin(angle), x*Math.sin(angle)+y*Math.cos(angle));
	}
	
	public double distanceTo(DoublePoint dp)
	{
		return Math.sqrt((dp.x-x)*(dp.x-x)+(dp.y-y)*(dp.y-y));
	}
	
	public double distanceTo(ShortPoint dp)
	{
		return Math.sqrt((dp.x-x)*(dp.x-x)+(dp.y-y)*(dp.y-y));
	}
	
	public double squaredDistance(DoublePoint dp)
	{
		// A null point counts as distance 0, i.e. as coinciding with this one.
		if(dp == null) return 0;
		return (dp.x-x)*(dp.x-x)+(dp.y-y)*(dp.y-y);
	}
	
	public double distanceTo(double x2, double y2)
	{
		return Math.sqrt((x2-x)*(x2-x)+(y2-y)*(y2-y));
	}
	
	public double squaredDistance(double x2, double y2)
	{
		return (x2-x)*(x2-x)+(y2-y)*(y2-y);
	}
	
	public double magnitude()
	{
		return Math.sqrt(x*x+y*y);
	}
	
	public DoublePoint normalized()
	{
		double mag = magnitude();
		// A zero vector returns (0,0) rather than dividing by zero into NaN.
		if(mag == 0) return new DoublePoint(0,0);
		double x2 = x/mag;
		double y2 = y/mag;
		return new DoublePoint(x2,y2);
	}
	
	public DoublePoint normal()
	{
		// Rotates by +90 degrees without scaling, e.g. (1,0) becomes (0,1).
		return new DoublePoint(-y,x);
	}
	
	//Returns a string representation of this point
	public String toString()
	{
		return String.format("(%3.3f,%3.3f)",this.x,this.y);
	}
	
	public static DoublePoint getORIGIN()
	{
		return new DoublePoint(0,0);
	}
}
