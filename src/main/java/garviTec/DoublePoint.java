package garviTec;

import java.io.Serializable;

/**
 * a class for using / measuring point locations in space
 *
 */
public class DoublePoint implements Cloneable, Serializable
{
	public double x,y;
	/**
	 * @param x the x coord
	 * @param y the y coord
	 */
	public DoublePoint(double x, double y) {
		this.x=x;
		this.y=y;
	}
	
	@Override
	public DoublePoint clone() {
		return new DoublePoint(x,y);
	}
	
	/**
	 * This overloads rather than overrides Object.equals, and hashCode is not overridden.
	 * Collections and equals(Object) therefore still compare by reference. Coordinates must match
	 * exactly.
	 */
	public boolean equals(DoublePoint o) {
		if (x==o.x&&y==o.y) {
			return true;
		}
		return false;
	}
	
	public double dotProduct(double x2, double y2) {
		return x*x2+y*y2;
	}
	
	public double dotProduct(DoublePoint dp) {
		double x2=dp.x,y2=dp.y;
		return x*x2+y*y2;
	}
	
	/**@param dp
	 * @return the angle between this and another DoublePoint [radians]
	 */
	public double getAngleTo(DoublePoint dp) {
		double dot=this.dotProduct(dp);//this is like cos(theta) except that you need to account for the magnitude of dp and this
		// The result is in 0..pi. A zero-length vector on either side gives NaN.
		return Math.acos(dot/(dp.magnitude()*this.magnitude()));
	}
	
	/** 
	 * the angle defined from the plus x-axis to this DoublePoint (radians), increasing CCW
	 * @param dp
	 * @return
	 */
	public double getAngleFromRightTo(DoublePoint dp) {
		DoublePoint right=new DoublePoint(1,0);//going counterclockwise
		// The angle is measured from this point to dp, in 0..2pi. For example, this at (0,0) and
		// dp at (0,-1) gives acos(0)=pi/2, which the y<0 branch turns into 3pi/2. If dp equals
		// this, the result is NaN.
		dp=dp.minus(this);
		double dot=right.dotProduct(dp);//this is like cos(theta) except that you need to account for the magnitude of dp and right is 1
		double theta=Math.acos(dot/dp.magnitude());
		if (dp.y<0)
			theta=2*Math.PI-theta;
		return theta;
	}
	
	/**
	 * This is the z part of the 2D cross product. It is positive when the other vector lies
	 * counterclockwise of this one.
	 */
	public double crossProduct(double x2, double y2) {
		return x*y2-y*x2;
	}
	public double crossProduct(DoublePoint dp) {
		double x2=dp.x,y2=dp.y;
		return x*y2-y*x2;
	}
	
	public DoublePoint plus(DoublePoint dp) {
		return new DoublePoint(x+dp.x,y+dp.y);
	}
	/**
	 * add, subtract and multiply change this point in place. plus, minus and scale return a new
	 * point instead.
	 */
	public void add(DoublePoint dp) {
		x+=dp.x;
		y+=dp.y;
	}
	public void subtract(DoublePoint dp) {
		x-=dp.x;
		y-=dp.y;
	}
	public void multiply(double f) {
		x*=f;
		y*=f;
	}
	
	public DoublePoint minus(DoublePoint dp) {
		return new DoublePoint(x-dp.x,y-dp.y);
	}
	
	public DoublePoint scale(double d) {
		return new DoublePoint(d*x,d*y);
	}
	
	/**
	 * counterclockwise rotation about the origin
	 * @param angle
	 * @return
	 */
	public DoublePoint rotate(double angle) {
		return new DoublePoint(x*Math.cos(angle)-y*Math.sin(angle),x*Math.sin(angle)+y*Math.cos(angle));
	}
	
	/**
	 * @param dp
	 * @return the distance from this DoublePoint to the other one
	 */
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
		// A null argument counts as distance 0.
		if (dp==null) return 0;
		return (dp.x-x)*(dp.x-x)+(dp.y-y)*(dp.y-y);
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @return the distance to a set of x,y coordinates
	 */
	public double distanceTo(double x, double y) {
		return Math.sqrt((x-this.x)*(x-this.x)+(y-this.y)*(y-this.y));
	}
	/**
	 * 
	 * @param x
	 * @param y
	 * @return the squared distance to a set of x,y coordinates (much quicker to calculate)
	 */
	public double squaredDistance(double x, double y) {
		return (x-this.x)*(x-this.x)+(y-this.y)*(y-this.y);
	}
	
	/** The magnitude of this DoublePoint as a vector from the origin
	 * @return the magnitude (magnitude) of the DoublePoint as a vector
	 */
	public double magnitude() {
		return Math.sqrt(x*x+y*y);
	}
	
	public DoublePoint normalized() {
		double mag=magnitude();
		// A zero vector returns the origin instead of dividing by zero.
		if (mag==0) return new DoublePoint(0,0);
		double x=this.x/mag,y=this.y/mag;
		return new DoublePoint(x,y);
	}
	
	/**
	 * gets the vector perpendicular to the one described by this DP
	 * i.e. 1,0 returns 0,1
	 * @return
	 */
	public DoublePoint normal() {
		// This rotates the vector 90 degrees counterclockwise.
		return new DoublePoint(-y,x);
	}

	/**
	 * toString function formatted like (x,y)
	 */
	@Override
	public String toString() {
		return String.format("(%3.3f,%3.3f)",x,y);
	}
	
	public static DoublePoint getORIGIN() {
		// Each call returns a new instance, so callers may modify it freely.
		return new DoublePoint(0,0);
	}
}
