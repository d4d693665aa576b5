/*
 * A mutable 2-D vector/point type with arithmetic, dot and cross products, angles, distances and
 * rotation.
 */
package velbeRel;

import java.io.Serializable;

/**
 * add, subtract and multiply change this instance in place, while plus, minus, scale, rotate,
 * normalized and normal return new points.
 */
public class DoublePoint implements Cloneable, Serializable{
        public double x,y;
        public DoublePoint(double x, double y){this.x = x;this.y = y;}

        @Override
        public DoublePoint clone(){
            return new DoublePoint(x,y);
        }
        /**
         * This overloads Object.equals instead of overriding it, so hash sets and lists that call
         * equals(Object) still compare by identity. It uses exact double comparison.
         */
        public boolean equals(DoublePoint o){
            if (x == o.x && y == o.y)
                return true;

            return false;
        }

        public double dotProduct (double x2, double y2){
            return x*x2+y*y2;
        }        
        
        public double dotProduct (DoublePoint dp){
            double x2 = dp.x;
            double y2 = dp.y;
            
            return x*x2+y*y2;
        }

        public double getAngleTo(DoublePoint dp){
            // via dot product
            double dot = dotProduct(dp);
            
            // acos of the cosine gives an unsigned angle in [0, π]. The result is NaN if either
            // vector has zero length.
            return Math.acos(dot/(dp.magnitude()*magnitude()));
        }

        /**
         * Gives the angle in [0, 2π) from the +x axis to the vector from this point to dp. For
         * example, from (0,0) to (0,-1): acos(0) = π/2, and since y < 0 the result is 2π − π/2 =
         * 3π/2. Equal points give NaN.
         */
        public double getAngleFromRightTo(DoublePoint dp){
            DoublePoint right = new DoublePoint(1,0);
            DoublePoint toPoint = dp.minus(this);
            double dot = right.dotProduct(toPoint);
            double theta = Math.acos(dot/toPoint.magnitude());

            if (toPoint.y < 0) return 2*Math.PI - theta;
            return theta;
        }

        /**
         * This is the z part of the 3-D cross product. It is positive when the argument lies
         * counterclockwise of this vector, with y up.
         */
        public double crossProduct (double x2, double y2){
            return x*y2-y*x2;
        }

        public double crossProduct (DoublePoint dp){
            double x2 = dp.x;
            double y2 = dp.y;
            
            return x*y2-y*x2;
        }
        
        public DoublePoint plus(DoublePoint dp){return new DoublePoint(x+dp.x,y+dp.y);}
        public void add(DoublePoint dp){x +=dp.x; y+=dp.y;}
        public void subtract(DoublePoint dp){x -=dp.x; y-=dp.y;}
        public void multiply(double f){x *= f; y *= f;}
        public DoublePoint minus(DoublePoint dp){return new DoublePoint(x-dp.x,y-dp.y);}
        public DoublePoint scale(double d){return new DoublePoint(x*d,y*d);}
        /**
         * Rotates by angle radians about the origin, counterclockwise with y up. For example,
         * (1,0) by π/2 gives about (0,1).
         */
        public DoublePoint rotate(double angle){return new DoublePoint(x*Math.cos(angle)-y*Math.sin(angle),x*Math.sin(angle)+y*Math.cos(angle));}
        public double distanceTo(DoublePoint dp){return Math.sqrt((dp.x-x )*(dp.x-x)+(dp.y-y)*(dp.y-y));}
        public double distanceTo(ShortPoint dp){return Math.sqrt((dp.x-x )*(dp.x-x)+(dp.y-y)*(dp.y-y));}
        /**
         * A null argument gives 0 rather than throwing.
         */
        public double squaredDistance(DoublePoint dp){if (dp==null) return 0; return (dp.x-x )*(dp.x-x)+(dp.y-y)*(dp.y-y);}
        public double distanceTo(double x2,double y2){return Math.sqrt((x2-x )*(x2-x)+(y2-y)*(y2-y));}
        public double squaredDistance(double x2,double y2){return (x2-x )*(x2-x)+(y2-y)*(y2-y);}
        public double magnitude() {return Math.sqrt(x*x+y*y);}
        public DoublePoint normalized () {
            double mag = magnitude();
            
            // A zero vector has no direction, so the origin is returned instead of dividing by
            // zero.
            if (mag == 0){
                return new DoublePoint(0,0);
            }

            double x2 = x/mag;
            double y2 = y/mag;
            
            return new DoublePoint(x2,y2);
        }
        /**
         * Rotates a quarter turn, so (1,0) becomes (0,1).
         */
        public DoublePoint normal(){
            return new DoublePoint(-y,x);
        }
        
        @Override
        public String toString(){return String.format("(%3.3f,%3.3f)",x,y);}

        /**
         * Returns a new instance on each call, because the in-place methods would otherwise change
         * a shared origin.
         */
        static public DoublePoint getORIGIN() {return new DoublePoint(0,0);}


    }
