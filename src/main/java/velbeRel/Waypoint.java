/*
 * A straight movement from (x1,y1) at time start to (x2,y2) at time end, interpolated linearly in
 * between.
 */
package velbeRel;

public class Waypoint {
    int start;
    int end;
    int x1,x2,y1, y2;
    public Waypoint(int start,int end,int x1, int y1, int x2, int y2){
        this.start = start; this.end = end;
        this.x1 = x1; this.x2 = x2; this.y1 = y1; this.y2 = y2;
        
    }

    public DoublePoint getPoint(int t){
        // Both ends are inclusive. Outside the range the result is null.
        if (t< start || t >end) return null;

        // With a single time step the slope would divide by zero, so the start point is returned.
        if (start==end) return new DoublePoint(x1,y1);

        double dx = (double)(x2 - x1)/ (end - start);
        double dy = (double)(y2 - y1)/ (end - start);

        // For example, start 0, end 10, x from 0 to 20: dx = 2, so t = 5 gives x = 10.
        return new DoublePoint(x1+dx*(t-start),y1+ dy*(t-start));

    }

    public boolean contains(int t) {
        if (t < start || t > end) return false;
        return true;
    }

    /**
     * Gives the squared distance, not the plain distance, from the click to the interpolated
     * point.
     */
    public double clickDistance(int x, int y, int t) {
        DoublePoint clickPoint = getPoint(t);
        
        if (clickPoint != null){
            double d=clickPoint.squaredDistance(x, y);
            return d;
        }
        else return 999999999;
    }

}
