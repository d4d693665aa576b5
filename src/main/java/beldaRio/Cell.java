package beldaRio;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

public class Cell implements Cloneable{
    
    //points for each frame
    HashMap<Integer,ArrayList<DoublePoint>> points = new HashMap<Integer,ArrayList<DoublePoint>>();
            int window = 10;
    double avgArea = 0;
    ArrayList<DoublePoint> vs = new ArrayList(); //current speeds of the contour points
    HashMap<Integer,CellStatistics> stats = new HashMap<Integer,CellStatistics>();
    ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
           Tracker track = null;
    /**
     * Fate and entry frames use -1 for "not set".
     */
    int Tdiv=-1,Tdie=-1,Tgone=-1,Tbirth=-1,Tenter=-1;
    int id,gen=0;
    int motherId=-1;
    /**
     * These sentinels let the first recorded frame set both bounds.
     */
    int Tmin=999999,Tmax=0;
            int iterations=0;
            double expectedArea=50;
    private static final int pcount=10;
     boolean debug = false; //to debug points and mapping contour
    private static final int searchRadius = 10;
    private static final int gradientRadius = 10;
            
    /**
     * One optimization cycle
     * 
     * @param field Static field image output
     * @param nearby Other amoebae (for colision avoidance)
     * @param index Frame to optimize
     * @param to DoublePoint to be attracted to
     * @param strength Strength of the attraction
     * @return -1 if the force became NaN, 0 if converged, 1 if more optimization cycles needed 
     */
    public int iterate( int[][] field, Collection<Cell> nearby, int index, DoublePoint to, double strength ) {
        iterations++;
        DoublePoint center = getCenter(index);
        
        boolean changing = false;
        // This is the radius of a circle with the average area. For example, an area of 314 gives
        // a radius of about 10.
        double expectedRadius = Math.sqrt(avgArea/3.14159);
        double currentArea = getArea(index);
        int scount;
        
        double squaredSearch = (searchRadius*searchRadius); //squared for speed, pixels(^2)
        // Only the first pcount points are moved. The frame must hold at least that many points,
        // and vs must hold pcount velocities.
        for(int p=0;p<pcount;p++){
            DoublePoint dp = points.get(index).get(p);
            DoublePoint force = DoublePoint.getORIGIN(); //the main variable
            scount = 0;
            // The square spans a literal ±10. The disc test below keeps offsets with i²+j² ≤
            // squaredSearch, so it only matches searchRadius while that is 10.
            for(int i=-10;i<=10;i++)
                for(int j=-10;j<=10;j++){
                    DoublePoint delta = new DoublePoint(i,j);
                    if(delta.squaredDistance(0., 0.)>squaredSearch)
                        continue;
                    try{
                        force.add(delta.normalized().scale( field[(int)(dp.x+delta.x)][(int)(dp.y+delta.y)]/(1.+delta.squaredDistance(0., 0.))));
                        scount += 1;
                    }catch (Exception e){
                        // Offsets that fall off the field array throw, and are then counted as if
                        // the field there were 10000. That pulls the point strongly toward the
                        // edge it overhangs.
                        force.add(delta.normalized().scale( 10000./(1.+delta.squaredDistance(0., 0.))));
                        scount += 1;
                    }
                }
            
            // The field term is scaled down by the number of sampled offsets. With a radius of 10
            // the disc holds 317 lattice offsets, so the sum is divided by about 317001.
            force.multiply(1/(1. + scount*1000));
            //area stuff
            DoublePoint dcenter = center.minus(dp);
            double currentRadius = dcenter.magnitude();
            double factor = 0.4;
            if(currentArea < avgArea*0.8 || currentRadius < expectedRadius*0.8){
                force.add(dcenter.normalized().scale(-factor));
            } else if(currentArea > avgArea*2.0 || currentRadius > expectedRadius*2.0){ 
                force.add(dcenter.normalized().scale( factor));
            }
            // This outward push is added on every call, so with the two terms above the radial
            // force is 0.8 outward when the cell is too small, 0.4 outward in range, and zero when
            // too large.
            force.add(dcenter.normalized().scale(-factor)); //adhesion force
            //pressure force
            int left = p-1;
            // Neighbour indices wrap around, so the contour is treated as closed. The left
            // neighbour of point 0 is the last point.
            if(left<0) left = points.get(index).size()-1;
            int right = (p+1)%points.get(index).size();
            DoublePoint dp2 = points.get(index).get(left);
            double d = dp.distanceTo(dp2);
            double theta = Math.PI/4.;
            
            // This is the rest length between neighbouring contour points, about 0.293 ×
            // expectedRadius. For a radius of 10 it is about 2.93 px. The *.5/.5 leaves the value
            // unchanged.
            double l = expectedRadius*(-Math.cos(theta)+1.)*.5/.5; 
            double ddl = Math.pow(d-l,2);
            double kpoint = 0.3;
            // The spring force grows with the square of the stretch. A stretched link pulls the
            // point toward its neighbour, and a compressed one pushes it away.
            if(d-l>0){
                force.add(dp2.minus(dp).normalized().scale(kpoint*ddl));
            }else{
                force.add(dp2.minus(dp).normalized().scale(-kpoint*ddl));
            }
            dp2 = points.get(index).get(right);
            d = dp.distanceTo(dp2);
            double ddr = Math.pow(d-l,2);
            if(d-l>0){
                force.add(dp2.minus(dp).normalized().scale(kpoint*ddr));
            }else{
                force.add(dp2.minus(dp).normalized().scale(-kpoint*ddr));
            }
            if(to!=null){
                // The attraction is measured from the cell centre, not from this point, so every
                // contour point gets the same shift. Its size grows with the cube of the distance.
                force.add(to.minus(center).scale(0.05*strength*to.squaredDistance(center)));
            }
            // Every nearby cell with another id must have contour points at this frame, or this
            // loop throws.
            if(nearby!=null)
                for(Cell a : nearby) //repulsion from the other cells
                    if(a.id!=id){
                        DoublePoint acenter = a.getCenter(index);
                        for(DoublePoint d2p:a.points.get(index)){
                            DoublePoint vector = dp.minus(d2p);
                            double dist = vector.magnitude();
                            double dd = dist*dist;
                            // Short-range repulsion from each foreign contour point falls off as
                            // 1/(1+d⁴), and a weaker tail falls off as 1/(1+d²).
                            force.add(vector.normalized().scale(5./(1+dd*dd)));
                            force.add(vector.normalized().scale(0.2/(1+dd)));
                        }
                        force.add(center.minus(acenter).normalized().scale(5./(1+acenter.squaredDistance(center))));
                    }
            // Returning here leaves this point unmoved, but points earlier in the loop have
            // already moved during this call.
            if(Double.isNaN(force.x) || Double.isNaN(force.y)){
                return -1; //bail out
            }
            vs.get(p).add(force);
            // Friction grows with the iteration count: on the first call the factor is 20/20 =
            // 1.0, and by the 21st call it is 20/40 = 0.5, so the contour settles even if forces
            // persist.
            vs.get(p).multiply(20./(19+iterations)); //friction expressed as multiplier
            // Speed is capped at 0.5 px per iteration.
            if(vs.get(p).magnitude()>0.5)
                vs.get(p).multiply(0.5/vs.get(p).magnitude()); //speed limit
            dp.add(vs.get(p));//new position
            
            // The call reports convergence only when every point moved at most 0.1 px.
            if (vs.get(p).magnitude()>0.1)  changing = true;
            
            if (debug) System.err.println(p+"="+dp.toString()+":"+vs.get(p).toString()+":"+force.toString()+" currentR "+dp.distanceTo(center));
        }
        if (changing) return 1; //need to continue
        else return 0; //has converged
    }
    
     /**
     * Prepares for optimization.<br>
     * Computes the average area over the previous frames, places the contour on the best spot near the point of interest,
     * updates the average area and clears the point velocities.
     * 
     * @param index Frame to optimize
     * @param gradient Static field image output
     * @param clusteredSpots Array of spots: every point that is a maximum in a square of side 2k
     * @param pointOfInterest Search near this point
     * @param precise If high precision is expected
     */
    public void prepareOptimization(int index,int[][] gradient,boolean[][][] clusteredSpots,DoublePoint pointOfInterest,boolean precise) { 
        ArrayList<DoublePoint> list = new ArrayList();
        synchronized(list){
           
            int last_frame = lastFrame(index-1);
            
            iterations = 0;
            int counts = 0; //instead of dividing by window divide by actual the arrays we are summing
            
            if (index != Tbirth){
                avgArea = 0;
                
                // This averages the areas of last_frame and the 9 frames before it. Missing frames
                // give NaN, which fails the > 0 test and is skipped. With none found, avgArea
                // stays 0.
                for(int i=0;i<window;i++){
                    double a = getArea(last_frame-i);
                    if(a>0){
                        counts++;
                        avgArea += a;
                    }
                }         
                if(counts>0)
                    avgArea=avgArea/(double)counts;
            }
            else {
                Cell mother = track.getCellById(motherId);
                // A newborn cell starts from a third of its mother's last area before the division
                // frame. The mother must be findable through track.
                avgArea = (mother.getArea(mother.lastFrame(index-1)))/3.0;
            }
           
            // An average area of 314 gives avgR 10. A precise search then tries radii 9 to 13, and
            // a normal search tries 10 to 12.
            int avgR = (int) Math.round(Math.sqrt(avgArea/3.14159));
            if (avgR == 0) avgR = 1;
            if (precise){
                //because of the gaps between points, area may not be an accurate measure of desired radius
                jumpToBestSpotNearby(gradient,clusteredSpots, (int)Math.round(pointOfInterest.x), (int)Math.round(pointOfInterest.y), 10,index,avgR-1,avgR+3);
            }
            else{
                jumpToBestSpotNearby(gradient,clusteredSpots, (int)Math.round(pointOfInterest.x), (int)Math.round(pointOfInterest.y), 10,index,avgR,avgR+2);   
            }
            expectedArea = getArea(index);
            // The target area is the mean of the history and the area of the circle just placed.
            avgArea = (avgArea + expectedArea)/2;
         
            // vs ends up holding exactly pcount zero velocities, one for each point that iterate
            // moves.
            vs.clear();
            if (vs.size() == pcount){ //recycle
                for(int i=0;i<pcount;i++){
                    vs.get(i).x=0; //clear velocities
                    vs.get(i).y=0;
                }                 
            }
            else{
                for(int i=0;i<pcount;i++)
                     vs.add(DoublePoint.getORIGIN()); //clear velocities
            }
            
        }
    }
    
    /**
     * Checks a square area on an image for the best initial associated contour.<br>
     * Scores each of the spots and puts a circle around the best-scoring one into the points list of the Cell for specified frame.
     * @param gradient Gradient image
     * @param hotspots Array of spots: every point that is a maximum in a square of side 2k
     * @param x Near this x
     * @param y Near this y
     * @param radius Search this many pixels
     * @param index Frame to search in 
     * @param minR Minimum (grid) radius for cell
     * @param maxR Maximum radius for cell
     */
    public void jumpToBestSpotNearby(int [][]gradient,boolean[][][] hotspots,int x,int y,int radius,int index,int minR,int maxR){
        // Negative coordinates are mirrored to positive before searching.
        x = Math.abs(x);
        y = Math.abs(y);
        ArrayList<CircleCandidate> goodCandidates = new ArrayList(); //candidates passing the high gradient thresholds
        ArrayList<CircleCandidate> badCandidates = new ArrayList(); //candidates passing only the lower gradient thresholds
        // hotspots is indexed by radius first. circlePoints is offset by one, so radius r uses
        // entry r-1.
        for (int r = Math.max(2,minR);r<=Math.min(hotspots.length-1,maxR);r++){ //search for good initial contours with highest edge average near center
            LinkedList <ShortPoint> circlePoints = track.circlePoints.get(r-1);
            // The search window is [x-radius, x+radius), clipped to the array bounds minus one.
            for(int i=Math.max(0,x-radius);i<Math.min(hotspots[r].length-1,x+radius);i++){
                for(int j=Math.max(0,y-radius);j<Math.min(hotspots[r][i].length-1,y+radius);j++) {
                    try{
                        
                        if (hotspots[r][i][j]) {   //check only spots!
                            ArrayList<Integer> gradients = new ArrayList();
                            for(ShortPoint sp : circlePoints){
                                try{
                                    // Circle points outside the gradient image throw and are
                                    // skipped, so the list can be short. If it is empty, the
                                    // quartile lookup throws and the outer catch drops the
                                    // candidate.
                                    int edgeness = gradient[sp.x+i][sp.y+j];
                                    int ind = 0;
                                    for(; ind<gradients.size();ind++)
                                        if(gradients.get(ind)>edgeness)
                                            break;     
                                    gradients.add(ind,edgeness);
                                }catch(Exception e){}
                            }
                            DoublePoint vector = new DoublePoint(x, y);
                            // This takes the lower-quartile gradient, for example index 10 of 40
                            // sorted values.
                            double grad1 = gradients.get(gradients.size()/4); //lower quartile, sorted from smallest to largest
                            double grad3 = gradients.get(gradients.size()-1); //largest
                            if (debug) System.err.println("Candidate with r = "+ r + " grad1 = " +grad1 +" grad3="+grad3); //debug  
                            if (grad1 > 15000 && grad3 > 60000){
                                // The score favours large circles near (x,y). For example, r=5,
                                // grad1=20000 at squared distance 9 gives 25·20000/10 = 50000.
                                double score = r*r*grad1/(1+vector.squaredDistance(i,j)); 
                                //the r*r is an approximation of area ensuring bigger circles preferred                               
                                int ind = 0;
                                //insert sorted
                                for(; ind<goodCandidates.size();ind++)
                                    if (goodCandidates.get(ind).score > score)
                                        break;
                                // The candidate lists stay sorted in ascending order, and a new
                                // entry goes after equal scores. The last entry is therefore the
                                // best, and among ties the one found latest wins.
                                goodCandidates.add(ind,new CircleCandidate(i,j,r,score));                           
                            }
                            else if (grad1 > 8000 && grad3 > 40000){
                                //add to back-up list, which is used only if good list is empty
                                double score = r*r*grad1/(1+vector.squaredDistance(i,j));
                                int ind =0;
                                //insert sorted
                                for(; ind<badCandidates.size();ind++)
                                    if (badCandidates.get(ind).score > score)
                                        break;
                                badCandidates.add(ind,new CircleCandidate(i,j,r,score));
                            }
                        }
                    }catch(Exception e){
                    }
                }
            }
        }
        //if all else fails, then just return the original point!
        if (goodCandidates.size()==0) //bad candidates as backup
            goodCandidates.addAll(badCandidates);
        // With no candidate, a circle of radius minR is placed at (x,y).
        if (goodCandidates.size()==0) //original point as last resort
            goodCandidates.add(new CircleCandidate(x,y,minR,0.));
        ArrayList<DoublePoint> list = new ArrayList();
        CircleCandidate cc = goodCandidates.get(goodCandidates.size()-1); //here we have best scoring
        cc.r = (int)(cc.r + 0.5);
        // Steps of 0.2π place points about 36° apart. This replaces any contour already stored for
        // the frame.
        for(double theta=0;theta<Math.PI*2;theta+=0.1*Math.PI*2){
            list.add(new DoublePoint(cc.x+cc.r*Math.cos(theta),cc.y+cc.r*Math.sin(theta)));
        }        
        points.put(index,list);
    }

    /**
     * COM for any frame
     * @param index 
     */
    public DoublePoint getCOM( int index) {
        ArrayList<DoublePoint> pixs = points.get(index);
        // This returns null when the frame has no contour.
        if (pixs == null) return null;
        else
            return getCOMPixels(pixs);
    }
    
    /**
     * The cell is treated as a disc reaching its farthest point. Any failure, such as a missing
     * frame, gives false.
     */
    public boolean insideSimple(double x,double y,int index){
        try{
            double max_radius = 0;
            DoublePoint center = getCenter(index);
            for(DoublePoint dp:points.get(index)){
                double r = dp.squaredDistance(center);
                if(r>max_radius)
                    max_radius = r;
            }
            if(center.squaredDistance(x, y)<=max_radius)
                return true;
            else
                return false;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Determine if the point is inside the cell at the given frame. 
     * @param x X coordinate of point to test
     * @param y Y coordinate of point to test
     * @param index Frame to test at
     */
    public boolean inside( double x, double y, int index){
        if(points.get(index)!=null){
            int left=0,right=0;
            for(int i=0;i<points.get(index).size()-1;i++){   
                int result = intersect(points.get(index).get(i).x,points.get(index).get(i).y,points.get(index).get(i+1).x,points.get(index).get(i+1).y,x,y);
                if(result == -1) left++;
                else if(result==1) right++;
                else if(result==0) return true;
            }
            int result = intersect(points.get(index).get(points.get(index).size()-1).x,points.get(index).get(points.get(index).size()-1).y,points.get(index).get(0).x,points.get(index).get(0).y,x,y);
            if(result == -1) left++;
            else if(result == 1) right++;
            else if(result == 0) return true;
            // The point counts as inside when a horizontal line through it crosses the contour an
            // odd number of times on each side. Touching an edge counts as inside.
            if(left%2==1&&right%2==1){
                return true;
            }else
                return false;
        }else
            return false;        
    }
    
    /**
     * The result is -1 for a crossing left of x, 1 for right, 0 for on the edge and -3 for no
     * crossing. Horizontal edges never count as a crossing.
     */
    private int intersect(double x1,double y1,double x2,double y2,double x,double y){
        if(x2==x1||y2==y1){
            if(x2==x1){
                if(y<=Math.max(y1,y2)&&y>=Math.min(y1, y2)){
                    if(x1<x) return -1;
                    else if(x1>x) return 1;
                    else if(x1==x) return 0;
                }else{
                    return -3;
                }
            }else if(y1==y2){
                if(y!=y1||!(x<=Math.max(x1, x2)&&x>=Math.min(x1, x2))){ 
                    //check that the point is within the bounding box of the edge. 
                    return -3;
                }else{
                    return 0;
                }
            }
        }else{
            double m = (y2-y1)/(x2-x1);
            double b = y1-m*x1;
            double yint = y;
            double xint = (yint-b)/m;
            if(!(xint>=Math.min(x2,x1))||!(xint<=Math.max(x2,x1))){
                return -3;
            }else{
                if(xint<x){
                    return -1;
                }else if(xint>x){
                    return 1;  
                }
            }
        }
        return 0;
    }
    
    //gets center of mass of points in pixels
    private synchronized DoublePoint getCOMPixels( ArrayList<DoublePoint> pts) {
        double x = 0, y = 0;
        synchronized(pts){
            for(DoublePoint dp:pts){
                x += dp.x;
                y += dp.y;
            }
        }
        // An empty list gives NaN coordinates.
        return new DoublePoint(x/pts.size(), y/pts.size());
    }
    
    public CellStatistics getStats( int index) {
        if (stats.get(index) != null)
            return stats.get(index);
        else return null;
    }
    
    public Cell(Tracker track, int[][] gradient,boolean[][][] hotspots,int index, int id,int x, int y){
        this.track = track;
        Tenter = index;
        this.id = id;
        jumpToBestSpotNearby(gradient,hotspots,x,y,10,index, 2, 10);
    }

    public Cell(Tracker track, int[][] gradient,boolean[][][] hotspots,int index, int id,int x, int y, int radius){
        this.track = track;
        Tenter = index;
        this.id = id;

        jumpToBestSpotNearby(gradient,hotspots,x,y,10,index,radius,radius);
    }

    public Cell(int index, int id,int x,int y,Cell mother){
        this.track = mother.track;
        this.Tbirth = index;
        mother.Tdiv = index; //mother divides here
        this.id = id;
        this.motherId = mother.id;
        if (mother.gen>-1)
            this.gen = mother.gen + 1;
        else
            this.gen=-1; // prevention from initial cells spreading generations
        // The newborn starts with a single-frame waypoint at (x,y) and no contour. Creating it
        // marks the mother as divided here.
        waypoints.add(new Waypoint(index,index,x,y,x,y));
    }

    public Cell(Tracker track, Scanner s){
        this.track = track;
        try {
            // The header order must match saveSelf: id, Tdiv, Tdie, Tgone, Tbirth, Tenter, gen,
            // motherId.
            String [] header = s.nextLine().split(",");
            id = Integer.parseInt(header[0]);
            Tdiv = Integer.parseInt(header[1]);
            Tdie = Integer.parseInt(header[2]);
            Tgone = Integer.parseInt(header[3]);
            Tbirth = Integer.parseInt(header[4]);
            Tenter = Integer.parseInt(header[5]);
            gen = Integer.parseInt(header[6]);
            motherId = Integer.parseInt(header[7]);
            String line = s.nextLine();
            while(line.compareTo("PIXELS")!=0){ //parse lines
                // The blank line that saveSelf writes after the stats is skipped here.
                if (line.length() > 0) {
                    String[] split = line.split(",");
                    int index = Integer.parseInt(split[0]);
                    stats.put(index, new CellStatistics(Float.parseFloat(split[1]),Short.parseShort(split[2]),Float.parseFloat(split[4]),Float.parseFloat(split[3]),Short.parseShort(split[5]),Short.parseShort(split[6]),Short.parseShort(split[7]),Float.parseFloat(split[8])));
                    if (index > Tmax) Tmax  = index;
                    if (index < Tmin) Tmin  = index;
                }
                line =s.nextLine();
            }
            line =s.nextLine();
            while(line.compareTo("WAYPOINTS")!=0&&line.compareTo("END CELL")!=0){ //parse lines
                String[] split = line.split(",");
                ArrayList<DoublePoint> list = new ArrayList();
                // Each contour line is the frame followed by x,y pairs.
                for(int i=1;i<split.length-1;i+=2){
                    list.add(new DoublePoint(Double.parseDouble(split[i]),Double.parseDouble(split[i+1])));
                }
                points.put(Integer.parseInt(split[0]),list);
                line =s.nextLine();
            }
            if(line.compareTo("WAYPOINTS")==0){
                line =s.nextLine();
                while(line.compareTo("END CELL")!=0){ //parse lines
                    String[] split = line.split(",");
                    //note the order of arguments
                    Waypoint w = new Waypoint(Integer.parseInt(split[0]),Integer.parseInt(split[1]),Integer.parseInt(split[2]),Integer.parseInt(split[3]),Integer.parseInt(split[4]),Integer.parseInt(split[5]));
                    waypoints.add(w);
                    line =s.nextLine();
                }
            }
        } catch (Exception e) {
          // A read error leaves the cell with whatever was parsed so far.
          System.err.println("Error when reading a cell from file: " + e.getMessage());
        } 
    }
    public void removeWaypoint( int t) {
        int insert =0;
        while(insert<waypoints.size()){
            if (waypoints.get(insert).contains(t)){
                if (insert > 0 && insert < waypoints.size()-1){ //can average
                    Waypoint before = waypoints.get(insert-1);
                    Waypoint after = waypoints.get(insert+1);
                    // The neighbours are joined at the midpoint of their facing ends in both
                    // position and time. For example, ends at frames 10 and 20 both become 15.
                    int x = (before.x2 + after.x1)/2; //make both ends same point!
                    int y = (before.y2 + after.y1)/2;
                    int newt = (before.end + after.start)/2;
                    after.x1 = x;
                    before.x2= x;
                    after.y1 = y;
                    before.y2 = y;
                    after.start = newt;
                    before.end = newt;
                    waypoints.remove(insert);
                }else //cannot average at beginning or end
                    waypoints.remove(insert);
                break;
            }
            insert++;
        }
    }
    public void addWaypoint( int t, int x, int y) {
        if (waypoints.size()>0){
           int mint = waypoints.get(0).start;
           int maxt = waypoints.get(waypoints.size()-1).end;
           if (mint > t){ //before existing waypoints!
                    //start is where this ends
                    Waypoint first = waypoints.get(0);
               waypoints.add(0,new Waypoint(t,first.start,x,y,first.x1,first.y1)); 
           }
           else if (maxt < t){ //after the end of last grid
               Waypoint last = waypoints.get(waypoints.size()-1);
               waypoints.add(new Waypoint(last.end,t,last.x2,last.y2,x,y));
           }
           else{ //must be somewhere in the middle
               for (int insert =0; insert< waypoints.size() ;insert++){
                    if (waypoints.get(insert).contains(t)){ //find exact waypoint containing
                        Waypoint replaced = waypoints.get(insert);
                        Waypoint newpoint1 = new Waypoint(replaced.start,t,replaced.x1,replaced.y1,x,y);
                        waypoints.remove(insert);
                        Waypoint newpoint2 = new Waypoint(t,replaced.end,x,y,replaced.x2,replaced.y2);//this gets inserted first !
                        //skip empty waypoints
                        if (newpoint2.end!=newpoint2.start) waypoints.add(insert,newpoint2);
                        if (newpoint1.end!=newpoint1.start) waypoints.add(insert,newpoint1);
                    }
                }
           }
        }
        else {
            int last = lastFrame(t);
            // The first waypoint holds the cell still at (x,y) from its last known frame up to t.
            waypoints.add(new Waypoint(last,t, x,y,x, y));
        }
    }
    public DoublePoint getWaypointPosition( int t) {  //doesnt extrapolate!
        for( Waypoint w: waypoints){ //order doesn't matter!
            if (w.contains(t)){
                return w.getPoint(t);
            }
        }
        return null;
    }
    public Waypoint getWaypointAt( int t) {  //doesnt extrapolate!
        for( Waypoint w: waypoints){ //order doesn't matter!
            if (w.contains(t)){
                return w;
            }
        }
        return null;
    }
    
    public boolean exists(int index){
        if(points.get(index)!=null){
            return true;
        }else
            return false;
    }
    public int lifeSpan(int index){
        int temp = Math.max(Tdiv,Math.max(Tgone,Tdie));
        if(temp==-1)
            temp = index;
        // The span runs from entry to leave frame, or to index while the cell has not left.
        return temp-Math.max(Tenter, Tbirth); 
    }
    public int lifeSpan(){
        // This counts only frames that have a contour.
        return points.size(); 
    }
  
    
    public int lastFrame(int index){
        int leaveTime = Math.max(Tdiv,Math.max(Tdie,Tgone)); //when it leaves this id
        // The search is limited to index, and to the leave frame when that comes earlier.
        if (leaveTime == -1 || leaveTime > index) leaveTime = index; //it extends to index
        int enterTime = Math.max(Tenter,Tbirth);   //when it enters this id
        if (enterTime == -1) enterTime = 0; //was already here when tracking started
        for(int t=leaveTime;t>=enterTime;t--)
            if(getWaypointPosition(t)!=null)
                return t;
        // If no frame is covered by a waypoint, the entry frame is returned, or 0 when the cell
        // was present from the start.
        return enterTime;
    }
    
    
    public int lastPointFrame(int index){ //return the last frame including points
        int leaveTime = Math.max(Tdiv,Math.max(Tdie,Tgone)); //when it leaves this id
        // Unlike lastFrame, the leave frame is not clamped to index, and 0 is returned when
        // nothing is found.
        if (leaveTime == -1) leaveTime = index;
        int enterTime = Math.max(Tenter,Tbirth);   //when it enters this id
        if (enterTime == -1) enterTime = 0; //was already here when this started
        for(int t=leaveTime;t>=enterTime;t--)
            if(points.get(t)!=null)
                return t;
        return 0;
    }
    
    /**
     * Calculates the area at any frame
     * @param index
     * @return 
     */
    public double getArea(int index){ //shoelace formula over the contour points
        ArrayList<DoublePoint> pts = points.get(index);
        if(pts != null){
            double sum = 0;
            for(int i = 0;i < pts.size()-1;i++){
                sum += pts.get(i).x*pts.get(i+1).y-pts.get(i).y*pts.get(i+1).x;
            }
            sum += pts.get(pts.size()-1).x*pts.get(0).y-pts.get(pts.size()-1).y*pts.get(0).x;
            return Math.abs(0.5*sum);
        }else
            return Double.NaN;
    }
    
        
    /**
     * Center
     * @param index frame
     * @return Center.
     */
    public DoublePoint getCenter(int index){
        double x = 0;
        double y = 0;
        for(DoublePoint dp:points.get(index)){
            x += dp.x;
            y += dp.y;
        }
        if(points.get(index).size()>0)
            return new DoublePoint(x, y).scale(1./points.get(index).size());
        else
            return DoublePoint.getORIGIN();
    }
    
    /**
     * Reorders the points of a frame into a closed contour.
     * @param index
     */
    public void circularize(int index) {
        ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();
        ArrayList <DoublePoint> pts = points.get(index);
        /*
         * Check each point against each other point
         */
        ArrayList<ShortPoint> sortedConnections = new ArrayList<ShortPoint>();
        ArrayList<Double> distances = new ArrayList<Double>();
        double d;
        for(int i=0;i<pts.size();i++)
            for(int j=i+1;j<pts.size();j++){
                //find the best place to insert it
                d = pts.get(i).squaredDistance(pts.get(j));
                int ind = 0;
                for(; ind<sortedConnections.size();ind++){
                    if(!(distances.get(ind)<d))
                        break;
                }
                sortedConnections.add(ind,new ShortPoint(i,j));
                distances.add(ind,d);
            }
        //now sorted connections are shortest first.
        int[] ecounts = new int[pts.size()]; //assume to be initialized as all zeros as default
        HashMap<Integer,ShortPoint> directions = new HashMap<Integer,ShortPoint>();
        ArrayList<ShortPoint> edges = new ArrayList<ShortPoint>();
        while(sortedConnections.size()>0){
            ShortPoint next = sortedConnections.remove(0);
            if(ecounts[next.x]<2&&ecounts[next.y]<2){ //if it creates a branch, link does not exist
                ecounts[next.x]++;
                ecounts[next.y]++;
                if (directions.get((int)next.x) != null) {
                    directions.put((int)next.x,new ShortPoint(directions.get((int)next.x).x,next.y));
                }
                else{
                    directions.put((int)next.x,new ShortPoint(next.y,-1));
                }
                if (directions.get((int)next.y) != null){
                    directions.put((int)next.y,new ShortPoint(directions.get((int)next.y).x,next.x));
                }
                else{
                    directions.put((int)next.y,new ShortPoint(next.x,-1));
                }
                edges.add(next);
            }
        }
        //now find all not-connected nodes and chose minimum distance from edges to place them.
        ArrayList<Integer> left = new ArrayList();
        for(int i=0;i<ecounts.length;i++){
            if (ecounts[i]<2)
                left.add(i);
        }   
        DoublePoint center = getCenter(index);
        while(left.size()>0){
            double best = 99999999;
            int best_id = -1;
            for(int i=0;i<left.size();i++){
                d = pts.get(left.get(i)).squaredDistance(center);
                if(d<best){
                    best = d;
                    best_id = left.get(i);
                }
            }
            // A vertex that kept one link from the greedy pass gets two new ones, so that link is
            // dropped first; its other end was left with one link too and is spliced in later.
            for (int i = edges.size()-1; i >= 0; i--)
                if (edges.get(i).x == best_id || edges.get(i).y == best_id) edges.remove(i);
            ShortPoint bestEdge = edges.get(0);
            best = 999999999;
            for(int i=0;i<edges.size();i++){
                d = 0.5*(pts.get(edges.get(i).x).distanceTo(pts.get(best_id)) + pts.get(edges.get(i).y).distanceTo(pts.get(best_id)));
                if(d<best){
                    best = d;
                    bestEdge = edges.get(i);
                }
            }
            int a = directions.get((int) bestEdge.x).x;
            int b = directions.get((int) bestEdge.x).y;
            int c = directions.get((int) bestEdge.y).x;
            int d2 = directions.get((int) bestEdge.y).y;
            /* Substituting in to old points */
            if (a==bestEdge.y)
                directions.put((int)bestEdge.x,new ShortPoint(best_id,b));
            else
                directions.put((int)bestEdge.x,new ShortPoint(a,best_id));
            if (c==bestEdge.x)
                directions.put((int)bestEdge.y,new ShortPoint(best_id,d2));
            else
                directions.put((int)bestEdge.y,new ShortPoint(c,best_id));
            directions.put(best_id,new ShortPoint((int)bestEdge.x,(int)bestEdge.y));
            left.remove(left.indexOf(best_id));
            edges.remove(bestEdge);
            edges.add(new ShortPoint((int)bestEdge.x,best_id));
            edges.add(new ShortPoint(best_id,(int)bestEdge.y));
        }
        int cur = 0;
        int last = -1;
        // The walk starts at point 0 and each step moves to the neighbour it did not come from.
        // Every point needs a directions entry.
        while(newpoints.size()<pts.size()){
            if (cur==-1)
                System.err.println("!");
            newpoints.add(pts.get(cur).clone());
            ShortPoint sp = directions.get(cur);
            if(sp.x!=last){
                last = cur;
                cur = sp.x;
            }else{
                last = cur;
                cur = sp.y;
            }  
        }
        points.put(index,newpoints);
    }
    
    /**
     * Clears fate times before the frame and records the statistics of the frame.
     * @param index
     */
    public void finalize(BufferedImage img, int index,final float fate_score) {
        if(points.get(index) != null){
            // A frame that still has a contour cancels any fate recorded before it.
            if(Tdiv<index)
                Tdiv=-1;
            if(Tdie<index)
                Tdie=-1;
            if(Tgone<index)
                Tgone=-1;
            if(Tmax < index)
                Tmax = index;
            if(Tmin > index)
                Tmin = index;

            DoublePoint com = getCOM(index);
            try{
               
                double area = getArea(index);
                float avg_area_save = (float)avgArea;
                // 4.18879… is 4π/3. Mass is the volume of a sphere whose cross-section equals the
                // contour area. An area of 100π gives r=10 and about 4188.8.
                CellStatistics cs = new CellStatistics((float) ((4.1887902047863905 * Math.pow(area / Math.PI, 1.5))), (short) area,
                                                                (float) getCompactness(index), avg_area_save, (short) com.x, (short) com.y, (short) 0, fate_score);
                stats.put(index, cs);
            }catch (NullPointerException e){
                System.err.println("NULL");
            }
        }
    }
    
    public int Tmin(){
        return Tmin;
    }

    public int Tmax(){
        return Tmax;
    }
    
    /**
     * Gets points along the contour, sampled every half pixel.
     * 
     * @param index Frame
     * @return The points along the contour.
     */
    public LinkedList<DoublePoint> getPoints( int index){
        LinkedList<DoublePoint> result = new LinkedList<DoublePoint>();
        double oldx=0,oldy=0;
        // Each edge is sampled every 0.5 px until within √0.15 ≈ 0.39 px of the next vertex.
        // Consecutive duplicates are dropped.
        for(int i=0;i<points.get(index).size()-1;i++){
            DoublePoint v = points.get(index).get(i+1).minus(points.get(index).get(i)).normalized().scale(0.5);
            DoublePoint current = points.get(index).get(i);
            while(current.squaredDistance(points.get(index).get(i+1))>0.15){
                double newx=current.x,newy=current.y;
                if(newx!=oldx||newy!=oldy)
                    result.add(new DoublePoint(newx, newy));
                oldx=newx;
                oldy=newy;
                current = current.plus(v);
            }
        }
        DoublePoint v = points.get(index).get(0).minus(points.get(index).get(points.get(index).size()-1)).normalized().scale(0.5);
        DoublePoint current = points.get(index).get(points.get(index).size()-1);
        while(current.squaredDistance(points.get(index).get(0))>0.15){
            double newx=current.x,newy=current.y;
            if(newx!=oldx||newy!=oldy)
                result.add(new DoublePoint(newx, newy));
            oldx = newx;
            oldy = newy;
            current = current.plus(v);              
        }
        return result;
    }
    //square distance
    public double squaredDistanceTo (Cell amoeba,int index){       
        return getCenter(index).squaredDistance(amoeba.getCenter(index));
    }
    /**
     * 
     * @return
     */
    public double getCompactness(int index) {
        // The result is 1 for a circle. A square gives π/4 ≈ 0.785.
        return 4 * Math.PI * getArea(index) / Math.pow(getPerimeter(index), 2);
    }

    /**
     * 
     * @return
     */
    private double getPerimeter(int index) {
        double perimeter = 0;
        for (int i=1; i<points.get(index).size(); i++)
        perimeter += points.get(index).get(i).distanceTo(points.get(index).get(i-1));
        return perimeter + points.get(index).get(0).distanceTo(points.get(index).get(points.get(index).size()-1));
    }

    public short getAverageNonEdgeBrightness(BufferedImage img,int index) {
        double avg = 0;
        LinkedList<DoublePoint> pix = getPoints(index);
        for(DoublePoint sp:pix){
            short brightness = (short)Static.gray(img,(int)Math.round(sp.x),(int)Math.round(sp.y));
            avg += brightness;
        }
        // With no samples this is NaN, which the short cast turns into 0.
        avg /= pix.size();
        return (short)avg;        
    }
    
    /**
     * Set modeled masses
     */
    public void setModeledMasses() {
        //sim_annealing
        double d = 500 + Math.max(Tbirth,Tenter); //delay
        double r = 0.001; //rate
        double m0 = 200; //initial mass
        int count;
        double currentError = 0;
        count = 0;
        for(int t:stats.keySet()) { //could be from Tmin to Tmax
            if (getStats(t) != null){
                double mass = 0;
                mass = getStats(t).mass;
                count++;
                double model = m0;
                if(t>d)
                    model = m0*Math.pow(1+r, t-d);
                currentError += Math.pow(model-mass,2);//avg error is currentError
            }    }
        // With no stats, count is 0 and the error is NaN.
        currentError/=count;
        // These local Tmax, Tmin and gen shadow the fields. Here they are annealing temperatures
        // and a random source.
        double Tmax = 1000;
        double Tmin = Tmax/1000.;
        Random gen = new Random();

        // Temperature falls from 1000 to 1 by a factor of 0.99, which takes about 687 steps.
        for(double T = Tmax; T>Tmin; T = T * 0.99){
            // sample Gaussian perturbations
            count = 0;
            double d2 = Math.max(0,(1+gen.nextGaussian()*0.05)*d + gen.nextGaussian()*5);
            double r2 = r + gen.nextGaussian()*0.001;
            // In 5% of the steps the growth rate takes a large jump, so the search can leave a
            // local minimum.
            if(gen.nextDouble()<0.05)
                r2 = r + gen.nextGaussian()*0.1;
            double m02 = Math.max(0,(1+gen.nextGaussian()*0.05)*m0 + gen.nextGaussian()*2);
            double error = 0;
            for(int t:stats.keySet()) { 
                if (getStats(t) != null){
                    double mass = 0;
                    mass = getStats(t).mass;
                    count++;
                    double model = m02;
                    if(t>d2)
                        model = m02*Math.pow(1+r2, t-d2);
                    error += Math.pow(model-mass,2);   
            }    }
            //accept
            error/=count;
            // A better fit gives chance > 1, so it is always accepted. A worse fit is accepted
            // with a probability that shrinks as T cools.
            double chance = Math.exp((currentError-error)/T);
            if(gen.nextDouble()<chance){
                d = d2;
                r = r2;
                m0 = m02;
                currentError = error;
            }
        }
        for(int t:stats.keySet()) {
            if(stats.get(t)==null) continue;
            double model = m0;
            if(t>d)
                model = m0*Math.pow(1+r, t-d);
            stats.get(t).modeledMass = (float) model;
            // fate_score is the absolute deviation divided by the mean of model and mass.
            stats.get(t).fate_score = (float) (Math.sqrt(Math.pow(model-stats.get(t).mass,2))/(0.5*model+0.5*stats.get(t).mass));
        }
    }
    
        public void setModeledMasses2() {
        //naive search
        double best = 999999999;
        int bestc = Tmin;
        double bestM0=0;
        double bestb=0;
        // This tries change points every 5 frames. Before c the mass is taken as the mean of
        // frames 0..c, and after c it grows as M0·e^(b(t-c)).
        for(int c=Tmin;c<Tmax;c+=5){
            double M0 = 0;
            int beforeCount=0;
            for(int t=0;t<=c;t++)
                if(stats.get(t)!=null){
                    M0 += stats.get(t).mass;
                    beforeCount++;
                }
            M0/=beforeCount;
            double b=0;
            //instead of doing a non-linear optimization
            //log(M_t) = bt + C
            //log(M_c) = bc + C
            //log(M_t) - log(M_c) = b(t-c)
            //average b:
            //b = sum_t [(log(x_t)-log(x_c))*(t-c)]/sum_t[(t-c)^2]
            //will need M(c), uses M0 estimate
            double lm0 = Math.log(M0);
            double numerator=0,denominator=0;
            for(int t=c+1;t<Tmax;t++){
                int x = t-c;
                if(stats.get(t)==null) continue;
                numerator += (Math.log(stats.get(t).mass)-lm0)*x;
                denominator += x*x;
            }
            // If masses double every 10 frames, b ≈ ln2/10 ≈ 0.069. b is NaN only when no frame
            // after c has stats, and then no model value uses it.
            b = numerator/denominator;
            double sumofsquares = 0;
            int squarecount=0;
            // Frame Tmax itself is excluded from the fit and from the modeled output.
            for(int t=Tmin;t<Tmax;t++){
                if(stats.get(t)!=null){
                    double mass = stats.get(t).mass;
                    double model = M0;
                    if(t>c)
                        model = M0*Math.exp(b*(t-c));
                    sumofsquares += Math.pow(mass - model, 2.);
                    squarecount++;
                }
            }
            sumofsquares /= squarecount;
            // A NaN error, from no stats up to c, never beats best, so that c is skipped.
            if(sumofsquares<best){
                best = sumofsquares;
                bestc = c;
                bestM0 = M0;
                bestb = b;
            }
        }
        for(int t=Tmin;t<Tmax;t++){
            if(stats.get(t)!=null){
                double model = bestM0;
                if(t>bestc)
                    model = bestM0*Math.exp(bestb*(t-bestc));
                stats.get(t).modeledMass = (float)model;
                stats.get(t).fate_score = (float) Math.abs(model - stats.get(t).mass);
            }
        }
    }
    
    /**
     * 
     * @param pw
     */
    public void saveSelf(PrintWriter pw) { //waypoints, points, and stats
        String out = "";
        StringBuilder sb = new StringBuilder();
        sb.append(id);
        sb.append(",");
        sb.append(Tdiv);
        sb.append(",");
        sb.append(Tdie);
        sb.append(",");
        sb.append(Tgone);
        sb.append(",");
        sb.append(Tbirth);
        sb.append(",");
        sb.append(Tenter);
        sb.append(",");
        sb.append(gen);
        sb.append(",");
        sb.append(motherId);
        sb.append(Static.newline);
        for(int t:stats.keySet()) {
            if(stats.get(t)==null) continue;
            sb.append(t);
            sb.append(",");
            // No line break is added here, so each stats toString must end its own line for the
            // reader to split records.
            sb.append(stats.get(t).toString());
        }
        sb.append(Static.newline);
        sb.append("PIXELS"+Static.newline); //here is points
        for(int t:points.keySet()){
            if(points.get(t)==null) continue;
            sb.append(t);
            for(DoublePoint dp:points.get(t)){
                sb.append(String.format(Locale.ROOT,",%3.3f,%3.3f",dp.x,dp.y));                
            }
            sb.append(Static.newline);
        }
        sb.append("WAYPOINTS"+Static.newline);
        for (Waypoint w : waypoints)
            sb.append(w.start +","+w.end+"," + w.x1+","+w.y1+","+w.x2+","+w.y2+ Static.newline);
        sb.append("END CELL"+Static.newline);
        pw.print(sb.toString());
    }

    /**
     * Set the Cell to die at the specified frame
     * @param index frame to kill at
     */
    public void killAt(int index) {
        Tgone = -1;
        Tdiv = -1;
        Tdie = index;
        HashMap<Integer, ArrayList<DoublePoint>> newPoints = new HashMap();
        HashMap<Integer, CellStatistics> newStats = new HashMap();
        // Contours and stats from the death frame onward are dropped.
        for(Integer t:points.keySet()){
            if(t<Tdie){
                newPoints.put(t, points.get(t));
                newStats.put(t, stats.get(t));
            }
        }
        points = newPoints;
        stats = newStats;
        boolean found = false; //if its found, then remove from all subsequent
        for (int i=0; i< waypoints.size(); i++){
            if (!found) {
                // Waypoints are assumed to be in time order. The one covering index is cut there
                // and all later ones are removed.
                if (waypoints.get(i).contains(index) ){ 
                    DoublePoint cut = waypoints.get(i).getPoint(index);
                    waypoints.get(i).x2 = (int) Math.round(cut.x);
                    waypoints.get(i).y2 = (int) Math.round(cut.y);
                    waypoints.get(i).end = index; //cut and flag    
                    found = true;
                }
            } else{
                waypoints.remove(i);
                i--;
            }            
        }   
    }
    
    public void takeOver(Cell other,int index){
        Waypoint his = other.getWaypointAt(index);
        // The swap happens only when both cells have a waypoint covering index. Both positions
        // are read before either segment is altered.
        DoublePoint hispoint = his == null ? null : his.getPoint(index);
        int hisindex = other.waypoints.indexOf(his);
        Waypoint mine = getWaypointAt(index);
        // The copy keeps mine's original end, because mine is cut below before the other cell
        // receives its old tail.
        Waypoint copymine = mine == null ? null : new Waypoint(mine.start,mine.end,mine.x1,mine.y1,mine.x2,mine.y2);
        int mineindex = waypoints.indexOf(mine);
        DoublePoint minepoint = mine == null ? null : mine.getPoint(index);
        if(his!=null && mine!=null){
            ArrayList<Waypoint> tail = new ArrayList<Waypoint>();
            for(int t=hisindex+1;t<other.waypoints.size();t++){
                // Removing at a fixed slot with t-- keeps the tail in its original order.
                tail.add(other.waypoints.remove(t));
                t--;
            }
            if(mine!=null){
                ArrayList<Waypoint> mytail = new ArrayList<Waypoint>();
                for(int t=mineindex+1;t<waypoints.size();t++){
                    mytail.add(waypoints.remove(t));
                    t--;
                }
                mine.end = index;
                mine.x2 = (int) Math.round(minepoint.x);
                mine.y2 = (int) Math.round(minepoint.y);
                // This cell continues from its own position at index along the other cell's former
                // path, and the other cell takes this cell's former path.
                waypoints.add(new Waypoint(index,his.end,mine.x2,mine.y2,his.x2,his.y2));
                this.waypoints.addAll(tail);
                his.end = index;
                his.x2 = (int) Math.round(hispoint.x);
                his.y2 = (int) Math.round(hispoint.y);
                other.waypoints.add(new Waypoint(index,copymine.end,his.x2,his.y2,copymine.x2,copymine.y2));
                other.waypoints.addAll(mytail);
            }
        }
        
    }
   
}
