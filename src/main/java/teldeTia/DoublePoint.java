/*
 * Two-dimensional double vector used both as a point and as a direction. plus, minus, scale,
 * rotate, normalized and normal return new points, while add, subtract and multiply change this
 * point in place.
 */
package teldeTia;

import java.io.Serializable;

public class DoublePoint implements Cloneable,Serializable {
	public double x;
	public double y;
	
	public DoublePoint(double x,double y){
		this.x=x;this.y=y;
	}
	public DoublePoint clone(){
		return new DoublePoint(x,y);
	}
	/**
	 * Compares coordinates exactly; being an overload taking DoublePoint, calls through
	 * equals(Object) still use identity.
	 */
	public boolean equals(DoublePoint o){
		if(x==o.x&&y==o.y)
			return true;
		else
			return false;
	}
	public double dotProduct(double x2,double y2){
		return x*x2+y*y2;
	}
	public double dotProduct(DoublePoint dp){
		double x2=dp.x;
		double y2=dp.y;
		return x*x2+y*y2;
	}
	/**
	 * acos of the normalized dot product gives an angle in [0, π], with no sign of direction.
	 */
	public double getAngleTo(DoublePoint dp){
		double dot=dotProduct(dp);
		return Math.acos(dot/(dp.magnitude()*magnitude()));
	}
	/**
	 * Angle of the vector from this point to dp, measured from +x. For dp-this = (0,-1), acos
	 * gives π/2, and since y<0 the result is 3π/2, so the range is [0, 2π).
	 */
	public double getAngleFromRightTo(DoublePoint dp){
		DoublePoint right=new DoublePoint(1,0);
		DoublePoint toPoint=dp.minus(this);
		double dot=right.dotProduct(toPoint);
		double theta=Math.acos(dot/(toPoint.magnitude()));
		if(toPoint.y<0){
			theta=Math.PI*2-theta;
		}
		return theta;
	}
	/**
	 * z component of the 3D cross product; it is positive when the argument lies counterclockwise
	 * from this vector in y-up axes.
	 */
	public double crossProduct(double x2, double y2){
		return x*y2-y*x2;
	}
	public double crossProduct(DoublePoint dp){
		double x2=dp.x;
		double y2=dp.y;
		return x*y2-y*x2;
	}
	public DoublePoint plus(DoublePoint dp){
		return new DoublePoint(x+dp.x,y+dp.y);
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
		x*=f;
		y*=f;
	}
	public DoublePoint minus(DoublePoint dp){
		return new DoublePoint(x-dp.x,y-dp.y);
	}
	public DoublePoint scale(double d){
		return new DoublePoint(x*d,y*d);
	}
	/**
	 * Rotates about the origin by angle radians: (1,0) by π/2 gives (0,1) up to rounding.
	 */
	public DoublePoint rotate(double angle){
		return new DoublePoint(x*Math.cos(angle)-y*Math.sin(angle),x*Math.sin(angle)+y*Math.cos(angle));
	}
	public double distanceTo(DoublePoint dp){
		return Math.sqrt((dp.x-x)*(dp.x-x)+(dp.y-y)*(dp.y-y));
	}
	public double distanceTo(ShortPoint dp){
		return Math.sqrt((dp.x-x)*(dp.x-x)+(dp.y-y)*(dp.y-y));
	}
	/**
	 * A null argument yields 0 instead of throwing.
	 */
	public double squaredDistance(DoublePoint dp){
		if(dp==null){
		return 0;
		}
		return (dp.x-x)*(dp.x-x)+(dp.y-y)*(dp.y-y);
	}
	public double distanceTo(double x2,double y2){
		return Math.sqrt((x2-x)*(x2-x)+(y2-y)*(y2-y));
	}
	public double squaredDistance(double x2,double y2){
		return (x2-x)*(x2-x)+(y2-y)*(y2-y);
	}

	public double magnitude(){
		return Math.sqrt(x*x+y*y);
	}
	public DoublePoint normalized(){
		double mag=this.magnitude();
		// The zero vector returns (0,0) rather than dividing by zero.
		if(mag==0){
			return new DoublePoint(0,0);
		}
		double x2=x/mag;
		double y2=y/mag;
		return new DoublePoint(x2,y2);
	}
	/**
	 * (-y,x) is a +90° rotation: (1,0) becomes (0,1).
	 */
	public DoublePoint normal(){
		return new DoublePoint(-y,x);
	}
	public String toString(){
		return String.format("(%3.3f,%3.3f)",x,y);
	}
	public static DoublePoint getORIGIN() {
		return new DoublePoint(0,0);
	}
	
	

}
