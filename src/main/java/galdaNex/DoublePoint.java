/*
 * Mutable 2D vector with value-returning and in-place arithmetic, dot and cross products, angles,
 * distances and rotation. plus, minus and scale return new points, while add, subtract and
 * multiply change this one.
 */
package galdaNex;

import java.io.Serializable;

public class DoublePoint implements Cloneable, Serializable {
	public double x, y;
	public DoublePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
	public DoublePoint clone(){return new DoublePoint(x,y);}
	public boolean equals(DoublePoint o){
		if(x==o.x && y ==o.y){
			return true;
		}
		else{
			return false;
		}
	}
	
	public double dotProduct(double x, double y){
		return this.x * x + this.y*y;
	}
	
	public double dotProduct(DoublePoint dp){
		double x = dp.x;
		double y = dp.y;
		return dotProduct(x,y);
	}
	
	/**
	 * Gives the unsigned angle in [0, π] between the two vectors. A zero-length vector divides by
	 * zero and gives NaN.
	 */
	public double getAngleTo(DoublePoint dp) {
		double dot = dotProduct(dp);
		return Math.acos(dot/(dp.magnitude() * this.magnitude()));
	}
	
	/**
	 * Measures the direction from this point to dp, counterclockwise from the +x axis, in [0, 2π).
	 * For this=(0,0) and dp=(0,-1), acos(0)=π/2 and negative y makes it 3π/2.
	 */
	public double getAngleFromRightTo(DoublePoint dp) {
		DoublePoint right = new DoublePoint(1,0);
		DoublePoint toPoint = dp.minus(this);
		double dot = right.dotProduct(toPoint);
		double theta = Math.acos(dot/(toPoint.magnitude()));
		if(toPoint.y <0){
			theta = 2 * Math.PI - theta;
		}
		return theta;
	}
	
	/**
	 * Gives the z part of the 3D cross product, which is positive when (x,y) lies counterclockwise
	 * of this vector.
	 */
	public double crossProduct(double x, double y){
		return this.x * y - this.y*x;
	}
	
	public double crossProduct(DoublePoint dp){
		double x = dp.x;
		double y = dp.y;
		
		return crossProduct(x,y);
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
		x*=f;
		y*=f;
	}
	public DoublePoint minus(DoublePoint dp) {
		return new DoublePoint(x - dp.x, y - dp.y);
	}
	public DoublePoint scale(double d){
		return new DoublePoint(x * d, y * d);
	}
	
	/**
	 * Standard rotation matrix. (1,0) rotated by π/2 gives about (0,1).
	 */
	public DoublePoint rotate(double angle){
		return new DoublePoint(x  * Math.cos(angle) - y * Math.sin(angle),
				x * Math.sin(angle) + y * Math.cos(angle));
	}
	public double distanceTo(DoublePoint dp) {
		return Math.sqrt((dp.x-x)*(dp.x-x) + (dp.y-y)*(dp.y-y));
	}
	public double distanceTo(ShortPoint dp) {
		return Math.sqrt((dp.x-x)*(dp.x-x) + (dp.y-y)*(dp.y-y));
	}
	
	/**
	 * A null point gives 0, the same as an identical point.
	 */
	public double squaredDistance(DoublePoint dp){
		if(dp == null) return 0;
		return (dp.x-x)*(dp.x-x) + (dp.y-y)*(dp.y-y);
	}
	public double distanceTo(double x, double y) {
		return Math.sqrt((x-this.x)*(x-this.x) + (y-this.y)*(y-this.y));
	}
	
	public double squaredDistance(double x, double y) {
		return (x-this.x)*(x-this.x) + (y-this.y)*(y-this.y);
	}
	
	public double magnitude(){
		return Math.sqrt(x*x + y*y);
	}
	/**
	 * A zero vector returns (0,0) instead of dividing by zero.
	 */
	public DoublePoint normalized(){
		double mag = magnitude();
		if(mag == 0) return new DoublePoint(0,0);
		double x = this.x/mag;
		double y = this.y/mag;
		return new DoublePoint(x,y);
	}
	
	/**
	 * Perpendicular turned 90° counterclockwise, so (1,0) becomes (0,1).
	 */
	public DoublePoint normal(){
		return new DoublePoint(-y,x);
	}
	public String toString() {
		return String.format("(%3.3f,%3.3f)", x,y);
	}
	public static DoublePoint getORIGIN(){
		return new DoublePoint(0,0);
	}
	
	
}
