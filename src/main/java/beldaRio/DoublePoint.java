/*
 * A two-dimensional vector of doubles with public, mutable coordinates. plus, minus, scale,
 * rotate, normalized and normal return new points, while add, subtract and multiply change this
 * point in place.
 */
package beldaRio;

import java.io.Serializable;

public class DoublePoint implements Cloneable, Serializable{

	public DoublePoint(double x, double y){
		this.x = x;
		this.y = y;
	}
	
	public double x,y;
	
	public DoublePoint clone(){
		return new DoublePoint(x,y);
	}

	/**
	 * Because the parameter is a DoublePoint, this overloads rather than overrides Object.equals,
	 * and it is used only when the argument's static type is DoublePoint.
	 */
	public boolean equals(DoublePoint o){
		if(this.x == o.x && this.y == o.y)
			return true;
		else
			return false;
	}
	
	public double dotProduct(double x2, double y2){
		return x*x2 + y*y2;
	}
	
	public double dotProduct(DoublePoint dp){
		double x2 = dp.x;
		double y2 = dp.y;
		return x*x2 + y*y2;
	}
	
	public double getAngleTo(DoublePoint dp){
		double dot = dotProduct(dp);
		// Gives the angle between the two vectors in radians, from 0 to π. It is NaN if either
		// vector has zero length, since 0/0 reaches acos.
		return Math.acos(dot / (dp.magnitude() * this.magnitude()));
	}

	/**
	 * Returns the direction from this point to dp, measured from the positive x axis, in the range
	 * 0 to 2π. For this=(0,0) and dp=(0,-1), theta is acos(0)=π/2, and because y<0 the result is
	 * 3π/2.
	 */
	public double getAngleFromRightTo(DoublePoint dp){
		DoublePoint right = new DoublePoint(1,0);
		DoublePoint toPoint = dp.minus(this);
		double dot = right.dotProduct(toPoint);
		double theta = Math.acos(dot/toPoint.magnitude());
		if(toPoint.y < 0)
			return 2*Math.PI - theta;
		else
			return theta;
	}
	
	
	/**
	 * The z part of the 3D cross product. It is positive when (x2,y2) lies counterclockwise of
	 * this vector with y pointing up.
	 */
	public double crossProduct(double x2, double y2){
		return x*y2 - y*x2; 
	}
	
	public double crossProduct(DoublePoint dp){
		double x2 = dp.x;
		double y2 = dp.y;
		return x*y2 - y*x2; 
	}
	
	public DoublePoint plus(DoublePoint dp){
		return new DoublePoint(x + dp.x, y + dp.y);
	}
	
	public void add(DoublePoint dp){
		x+=dp.x;
		y+=dp.y;
	}
	
	public void subtract(DoublePoint dp){
		x-=dp.x;
		y-=dp.y;
	}
	
	public void multiply(double f){
		x*= f;
		y*= f;
	}
	
	public DoublePoint minus(DoublePoint dp){
		return new DoublePoint(x - dp.x, y - dp.y);
	}
	
	public DoublePoint scale(double d){
		return new DoublePoint(x*d,y*d);
	}
	
	/**
	 * Rotates about the origin by angle radians, counterclockwise with y up: (1,0) turned by π/2
	 * gives (0,1).
	 */
	public DoublePoint rotate(double angle){
		return new DoublePoint(x * Math.cos(angle)  - y * Math.sin(angle), x * Math.sin(angle) + y * Math.cos(angle));
	}
	
	public double distanceTo(DoublePoint dp){
		return Math.sqrt((dp.x - x)*(dp.x-x) + (dp.y - y)*(dp.y - y));
	}
	public double distanceTo(ShortPoint dp){
		return Math.sqrt((dp.x - x)*(dp.x-x) + (dp.y - y)*(dp.y - y));
	}
	
	public double squaredDistance(DoublePoint dp){
		// A null point counts as distance 0, the same as a coincident point.
		if(dp == null)
			return 0;
		return (dp.x - x)*(dp.x-x) + (dp.y - y)*(dp.y - y);
	}
	
	public double distanceTo(double x2, double y2){
		return Math.sqrt((x2 - x)*(x2-x) + (y2 - y)*(y2 - y));
	}
	
	public double squaredDistance(double x2, double y2){
		return (x2 - x)*(x2-x) + (y2 - y)*(y2 - y);
	}
	
	public double magnitude(){
		return Math.sqrt(x*x + y*y);
	}
	
	public DoublePoint normalized(){
		double mag = magnitude();
		// A zero vector returns (0,0) instead of dividing by zero.
		if(mag == 0)
			return new DoublePoint(0,0);
		double x2 = x/mag;
		double y2 = y/mag;
		return new DoublePoint(x2,y2);
	}
	
	/**
	 * Turns the vector 90° counterclockwise: (1,0) becomes (0,1).
	 */
	public DoublePoint normal(){
		return new DoublePoint(-y,x);
	}
	
	public String toString(){
		return String.format("(%3.3f,%3.3f)", x, y);
	}
	
	public static DoublePoint getORIGIN(){
		return new DoublePoint(0,0);
	}
}
