/*
 * Holds one tracked cell across the frames of a sequence: an outline polygon per frame, a
 * statistics record per frame, lineage and fate markers, and a list of waypoints that describe a
 * piecewise linear track over time. A cell is read from a text record by the Scanner constructor
 * and written back in the same layout by saveSelf. For each new frame, a caller runs
 * prepareOptimization to pick a target area and drop a circular outline on the strongest nearby
 * circle candidate. It then calls iterate repeatedly to move the outline points under image and
 * shape forces, and finalize records that frame's statistics. The two setModeledMasses methods
 * later fit a growth curve to the stored masses and write a fate score per frame.
 */
package velbeRel;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

public class Cell implements Cloneable {

        
    /**
     * Number of outline points that iterate moves and that vs holds velocities for; iterate reads
     * indices 0 to pcount-1, so the outline at that frame must have at least this many points.
     */
    static final private int pcount=10;
    //anything cell-related
    //outline points per frame
    HashMap<Integer, ArrayList<DoublePoint>> points=new HashMap<Integer,ArrayList<DoublePoint>>();
    
    /**
     * How many frames, counting back from the last waypoint frame, prepareOptimization averages to
     * get the target area.
     */
    int window=10;
    /**
     * Target area used by iterate's size force; prepareOptimization sets it, and finalize copies
     * it into the frame's statistics.
     */
    double avgArea=0.0d;
    
    /**
     * Per-point velocity carried between iterate calls to give the outline momentum;
     * prepareOptimization resets it to pcount zero vectors.
     */
    ArrayList<DoublePoint> vs=new ArrayList<DoublePoint>();
    
    /**
     * Statistics keyed by frame number, filled by finalize or by the reading constructor and read
     * by the growth-model fits and saveSelf.
     */
    HashMap<Integer,CellStatistics> stats=new HashMap<Integer,CellStatistics>();
    
    /**
     * Time-ordered spans, each going linearly from (x1,y1) at start to (x2,y2) at end; addWaypoint
     * and removeWaypoint keep neighbouring spans joined end to start.
     */
    ArrayList<Waypoint> waypoints=new ArrayList<Waypoint>();
    
    /**
     * Owning tracker, used for the precomputed circle offsets and for looking up the mother cell
     * by id.
     */
    Tracker track=null;
    
    
    /**
     * Fate and origin frames; -1 means the event is not set.
     */
    int Tdiv=-1, Tdie=-1, Tgone=-1, Tbirth=-1, Tenter=-1;
    int id;
    int gen=0;
    int motherId=-1;
    /**
     * Range of frames that have statistics; the start values are inverted so the first recorded
     * frame sets both ends.
     */
    int Tmin=999999;
    int Tmax=0;
    
    /**
     * Steps taken since prepareOptimization; iterate uses it to damp momentum more over time.
     */
    int iterations=0;
    /**
     * Fallback target area when no earlier frame has an outline; prepareOptimization then
     * overwrites it with the area of the freshly placed circle.
     */
    double expectedArea=50.0d;
    
    boolean debug=false;
    
    
    /**
     * Reads one cell record as saveSelf writes it: a header line, statistics lines up to "PIXELS",
     * outline lines up to "WAYPOINTS" or "END CELL", then optional waypoint lines up to "END
     * CELL". The Scanner is left just after the record, so several cells can be read in sequence.
     */
    public Cell(Tracker track, Scanner s) {
        this.track=track;
        try {
            String line;

            // Header fields are id, Tdiv, Tdie, Tgone, Tbirth, Tenter, gen and motherId, in the
            // same order saveSelf writes them.
            String[] header=s.nextLine().split(",");
            id=Integer.parseInt(header[0]);
            Tdiv=Integer.parseInt(header[1]);
            Tdie=Integer.parseInt(header[2]);
            Tgone=Integer.parseInt(header[3]);
            Tbirth=Integer.parseInt(header[4]);
            Tenter=Integer.parseInt(header[5]);
            gen=Integer.parseInt(header[6]);
            motherId=Integer.parseInt(header[7]);
            
            //read stats
            line=s.nextLine();
            
            // Blank lines are skipped here, which absorbs the empty line saveSelf writes after the
            // statistics.
            while (line.compareTo("PIXELS")!=0) {
                if (line.length()>0) {
                    String[] split=line.split(",");
                    int index=Integer.parseInt(split[0]);
                    stats.put(index, new CellStatistics(
                            Float.parseFloat(split[1]),
                            Short.parseShort(split[2]),
                            Float.parseFloat(split[4]),
                            Float.parseFloat(split[3]),
                            Short.parseShort(split[5]), 
                            Short.parseShort(split[6]), 
                            Short.parseShort(split[7]), 
                            Float.parseFloat(split[8])));
                    // Tmin and Tmax end up spanning the frames that were read with statistics.
                    if (index>Tmax) Tmax=index;
                    if (index<Tmin) Tmin=index;
                }
                line=s.nextLine();
            }
            // Moves past the "PIXELS" marker to the first outline line.
            line=s.nextLine();
            
            //read pixels            
            while ((line.compareTo("WAYPOINTS")!=0) && (line.compareTo("END CELL")!=0)) {
                String[] split=line.split(",");
                ArrayList<DoublePoint> list=new ArrayList<DoublePoint>();
                // Field 0 is the frame, then x,y pairs; for "5,1.0,2.0,3.0,4.0" frame 5 gets
                // points (1,2) and (3,4), and an unpaired trailing field is ignored.
                for (int i=1; i<split.length-1;i+=2) {
                    list.add(new DoublePoint(Double.parseDouble(split[i]), Double.parseDouble(split[i+1])));
                }
                points.put(Integer.parseInt(split[0]), list);
                line=s.nextLine();
            }
            
            //read waypoints
            if (line.compareTo("WAYPOINTS")==0) {
                line=s.nextLine();
                while (line.compareTo("END CELL")!=0) {
                    String[] split=line.split(",");
                    // Fields are start, end, x1, y1, x2, y2, the order saveSelf writes.
                    Waypoint w=new Waypoint(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), Integer.parseInt(split[3]), Integer.parseInt(split[4]), Integer.parseInt(split[5]));
                    waypoints.add(w);
                    line=s.nextLine();
                }
            }
        } catch (Exception e) {
            // A malformed record is only reported, so the cell keeps whatever fields and frames
            // were parsed before the failure.
            System.err.println("Error when reading a cell from file: "+e.getMessage());
        }
        
    }
    
    /**
     * Creates a daughter born at frame index: the mother is marked as dividing at that frame, and
     * the daughter starts with a zero-length waypoint at (x,y) and no outline. A mother with
     * negative gen passes -1 on, so untracked lineages stay unnumbered.
     */
    public Cell(int index, int id, int x, int y, Cell mother) {
        this.track=mother.track;
        this.Tbirth=index;
        mother.Tdiv=index;
        this.id=id;
        this.motherId=mother.id;
        if (mother.gen>-1) {
            this.gen=mother.gen+1;
        } else this.gen=-1;
        waypoints.add(new Waypoint(index,index,x,y,x,y));
    }
    
    /**
     * Removes the first waypoint that contains t. For an inner one, its neighbours are joined at
     * the midpoint, in time and space, of the gap it leaves. For example, before ending at frame
     * 10 with x2=4 and after starting at frame 14 with x1=9 are joined at frame 12, x=6, using
     * integer division. A first or last waypoint is simply dropped.
     */
    public void removeWaypoint(int t) {
        int insert=0;
        while (insert<waypoints.size()) {
            if (waypoints.get(insert).contains(t)) {
                if (insert>0 && insert<waypoints.size()-1) {
                    Waypoint before=waypoints.get(insert-1);
                    Waypoint after=waypoints.get(insert+1);
                    int x=(before.x2+after.x1)/2;
                    int y=(before.y2+after.y1)/2;
                    int newt=(before.end+after.start)/2;
                    after.x1=x; before.x2=x;
                    after.y1=y; before.y2=y;
                    after.start=newt;
                    before.end=newt;
                    waypoints.remove(insert);
                } else {
                    waypoints.remove(insert);
                }
                break;
            }
            insert++;
        }
    }
    /**
     * Adds a position at frame t. Before the first span, a new span runs from t to the first
     * start. Within the covered range, every span containing t is split at t into a part ending at
     * (x,y) and a part starting there. Parts of zero duration are not kept. After the last span, a
     * new span runs from the last end to t.
     */
    public void addWaypoint(int t, int x, int y) {
        if (waypoints.size()>0) {
            int mint=waypoints.get(0).start;
            int maxt=waypoints.get(waypoints.size()-1).end;
            if (mint>t) {
                Waypoint first=waypoints.get(0);
                // The new span ends where the old first one starts, so the track stays continuous.
                waypoints.add(0, new Waypoint(t, first.start, x, y, first.x1, first.y1));
            } else if (maxt>=t) {
                int insert=0;
                while (insert<waypoints.size()) {
                    if (waypoints.get(insert).contains(t)) {
                        Waypoint replaced=waypoints.get(insert);
                        Waypoint newpoint1=new Waypoint(replaced.start, t, replaced.x1, replaced.y1, x, y);
                        waypoints.remove(insert);
                        Waypoint newpoint2=new Waypoint(t, replaced.end, x, y, replaced.x2, replaced.y2);
                        // Parts are inserted at the same index, second part first, so the first
                        // part ends up ahead of it in time order.
                        if (newpoint2.end!=newpoint2.start)
                            waypoints.add(insert,newpoint2);
                        if (newpoint1.end!=newpoint1.start)
                            waypoints.add(insert,newpoint1);
                    }
                    insert++;
                }
            } else {
                Waypoint last=waypoints.get(waypoints.size()-1);
                waypoints.add(new Waypoint(last.end, t, last.x2, last.y2, x, y));            
            }
        } else {
            // With no waypoints lastFrame finds nothing and returns the entry or birth frame (0 if
            // neither is set), so the span runs from there to t and stays at (x,y).
            int last=lastFrame(t);
            waypoints.add(new Waypoint(last,t,x,y,x,y));
        }
    }
    
    /**
     * Returns the position from the first waypoint whose span contains t, or null when no span
     * covers t; lastFrame relies on that null.
     */
    public DoublePoint getWaypointPosition(int t) {
        for (Waypoint w : waypoints) {
            if (w.contains(t)) return w.getPoint(t);
        }
        return null;
    }
    
    public Waypoint getWaypointAt(int t) {
        for (Waypoint w : waypoints) {
            if (w.contains(t)) return w;
        }
        return null;
    }
    
    /**
     * Reorders frame index's outline points into one closed loop. All point pairs are sorted by
     * squared distance, and the shortest pairs are linked greedily while each point has fewer than
     * two links. Points still lacking links are spliced, nearest to the center first, into the
     * existing link whose ends are closest on average. The loop is then walked from point 0.
     */
    public void circularize(int index) {
        ArrayList<DoublePoint> newpoints=new ArrayList<DoublePoint>();
        ArrayList<DoublePoint> pts=points.get(index);
        ArrayList<ShortPoint> sortedConnections=new ArrayList<ShortPoint>();
        ArrayList<Double> distances=new ArrayList<Double>();
        // Insertion into a sorted list gives ascending squared distance; with n points this is
        // n(n-1)/2 pairs.
        for (int i=0;i<pts.size();i++) {
            for (int j=i+1;j<pts.size();j++) {
                double d=pts.get(i).squaredDistance(pts.get(j));
                int ind=0;
                while (ind<sortedConnections.size()&&distances.get(ind)<d) ind++;
                sortedConnections.add(ind,new ShortPoint(i,j));
                distances.add(ind,d);
            }
        }
        int[] ecounts=new int[pts.size()];
        HashMap<Integer,ShortPoint> directions=new HashMap<Integer,ShortPoint>();
        ArrayList<ShortPoint> edges=new ArrayList<ShortPoint>();
        while (sortedConnections.size()>0) {
            ShortPoint next=sortedConnections.remove(0);
            // A pair is taken only if both ends have fewer than two links, which keeps every point
            // at degree two or less.
            if (!(ecounts[next.x]<2&&ecounts[next.y]<2)) {
                continue;
            }
            ecounts[(int) next.x]++;
            ecounts[(int) next.y]++;    
            // Each entry stores up to two neighbours: x is the first link, y the second, and -1
            // marks an empty second slot.
            if (directions.get((int) next.x)!=null) directions.put((int) next.x, new ShortPoint(directions.get((int) next.x).x,(int) next.y));
            else directions.put((int) next.x, new ShortPoint((int) next.y,-1));
            if (directions.get((int) next.y)!=null) directions.put((int) next.y, new ShortPoint(directions.get((int) next.y).x,(int) next.x));
            else directions.put((int) next.y, new ShortPoint((int) next.x,-1));
            edges.add(next);            
        }
        ArrayList<Integer> left=new ArrayList<Integer>();
        for (int i=0;i<ecounts.length;i++) {
            if (ecounts[i]<2) left.add(i);
        }
        DoublePoint center=getCenter(index);
        while (left.size()>0) {
            // Among unfinished points, the one closest to the outline's vertex mean is placed
            // first.
            double best=99999999;
            int best_id=-1;
            for (int i=0;i<left.size();i++) {
                double d=pts.get(left.get(i)).squaredDistance(center);
                if (d<best) {
                    best=d;
                    best_id=left.get(i);
                }
            }
            // A vertex that kept one link from the greedy pass gets two new ones, so that link is
            // dropped first; its other end was left with one link too and is spliced in later.
            for (int i=edges.size()-1;i>=0;i--)
                if (edges.get(i).x==best_id||edges.get(i).y==best_id) edges.remove(i);
            ShortPoint bestEdge=edges.get(0);
            best=999999999;
            for (int i=0;i<edges.size();i++) {
                // A link's score is the mean distance from the point being placed to its two ends.
                double d=0.5d*(pts.get(edges.get(i).x).distanceTo(pts.get(best_id))+pts.get(edges.get(i).y).distanceTo(pts.get(best_id)));
                if (d<best) {
                    best=d;
                    bestEdge=edges.get(i);
                }
            }
            // a,b and c,d are the neighbour slots of the chosen link's two ends; in each, the slot
            // holding the other end is replaced by the new point.
            int a=directions.get((int) bestEdge.x).x;
            int b=directions.get((int) bestEdge.x).y;
            int c=directions.get((int) bestEdge.y).x;
            int d=directions.get((int) bestEdge.y).y;
            if (a==bestEdge.y) directions.put((int) bestEdge.x, new ShortPoint(best_id,b));
            else directions.put((int) bestEdge.x, new ShortPoint(a,best_id));
            if (c==bestEdge.x) directions.put((int) bestEdge.y, new ShortPoint(best_id,d));
            else directions.put((int) bestEdge.y, new ShortPoint(c,best_id));            
            // The placed point sits between the two ends of the link it split, which is then
            // replaced by two links through it.
            directions.put(best_id, new ShortPoint((int) bestEdge.x,(int) bestEdge.y));
            left.remove(left.indexOf(best_id));
            edges.remove(bestEdge);
            edges.add(new ShortPoint((int) bestEdge.x,best_id));
            edges.add(new ShortPoint(best_id,(int) bestEdge.y));
        }
        
        // Walking from point 0, each step goes to the neighbour that is not the one just left; at
        // the start previous is -1, so the first neighbour is taken.
        int current=0;
        int previous=-1;
        
        while (newpoints.size()<pts.size()) {
            if (current==-1) System.err.println("!");
            // Points are cloned, so the new outline does not share point objects with the old
            // list.
            newpoints.add((DoublePoint) pts.get(current).clone());
            ShortPoint sp=directions.get(current);
            if (sp.x!=previous) {
                previous=current;
                current=sp.x;
            } else {
                previous=current;
                current=sp.y;
            }
        }
        
        points.put(index, newpoints);
    }
    
    /**
     * Records statistics for frame index from its outline and does nothing if that frame has none.
     * Fate markers set before this frame are cleared because the cell still has an outline here.
     * Tmin and Tmax are widened to include the frame.
     */
    public void finalize(BufferedImage img, int index, float fate_score) {
        if (points.get(index)==null) 
            return;        
        //clear fate markers that lie before this frame
        if (Tdiv<index) Tdiv=-1;
        if (Tdie<index) Tdie=-1;
        if (Tgone<index) Tgone=-1;
        if (Tmax<index) Tmax=index;
        if (Tmin>index) Tmin=index;
        
        //get energy stats
        DoublePoint com=getCOM(index);
        try {
            double area=getArea(index);
                float avg_area_save=(float) avgArea;
                // The first value is the volume of a sphere with the outline's area as its
                // cross-section: area 4π gives radius 2 and volume about 33.5. Area and center are
                // truncated to short, and the brightness slot is 0.
                CellStatistics cs=new CellStatistics(
                    (float) ((4.0d/3.0d)*Math.PI*Math.pow(area/Math.PI, 1.5d)),
                    (short) area, (float) getCompactness(index), avg_area_save, 
                    (short) com.x, (short) com.y, (short) 0, fate_score);
                    //TODO - get average brightness
                stats.put(index, cs);
        } catch (java.lang.NullPointerException e) {
            System.err.println("NULL");
        }
    }

    public int Tmin() {
        return Tmin;
    }

    public int Tmax() {
        return Tmax;        
    }
    
    /**
     * Samples the closed outline, closing edge included, every 0.5 units along each edge until
     * within sqrt(0.15), about 0.39, of the next vertex. For an edge from (0,0) to (2,0) this
     * yields x = 0, 0.5, 1.0 and 1.5, and an immediate repeat of the previous sample is skipped.
     */
    public LinkedList<DoublePoint> getPoints(int index) {
        //like getting all the coords, but fills in points along the edges between them
        LinkedList<DoublePoint> result=new LinkedList<DoublePoint>();
        double oldx=0.0d; double oldy=0.0d;
        for (int i=0;i<points.get(index).size()-1;i++) {
            DoublePoint v=(points.get(index).get(i+1).minus(points.get(index).get(i))).normalized().scale(0.5d);
            DoublePoint current=points.get(index).get(i);
            while (current.squaredDistance(points.get(index).get(i+1))>0.15d) {
                double newx=current.x; double newy=current.y;
                if ((newx!=oldx)||(newy!=oldy)) {
                    result.add(new DoublePoint(newx,newy));
                }
                oldx=newx; oldy=newy;
                current=current.plus(v);
            }
        }
        DoublePoint v=(points.get(index).get(0).minus(points.get(index).get(points.get(index).size()-1))).normalized().scale(0.5d);
        DoublePoint current=points.get(index).get(points.get(index).size()-1);
        while (current.squaredDistance(points.get(index).get(0))>0.15d) {
            double newx=current.x; double newy=current.y;
            if ((newx!=oldx)||(newy!=oldy)) {
                result.add(new DoublePoint(newx,newy));
            }
            oldx=newx; oldy=newy;
            current=current.plus(v);
        }
        return result;
    }
    
    /**
     * Squared distance between the two cells' vertex means at the same frame; both need an outline
     * there.
     */
    public double squaredDistanceTo(Cell amoeba, int index) {
        return this.getCenter(index).squaredDistance(amoeba.getCenter(index));
    }
    
    /**
     * Equals 1 for a circle and falls for less round shapes; a unit square gives 4π/16, about
     * 0.785.
     */
    public double getCompactness(int index) {
        return (4.0f*Math.PI*getArea(index))/Math.pow(getPerimeter(index),2.0f);
    }

    /**
     * Sum of edge lengths, including the edge from the last point back to the first.
     */
    private double getPerimeter(int index) {
        double perimeter=0.0d;
        for (int i=1;i<points.get(index).size();i++) {
            perimeter+=points.get(index).get(i).distanceTo(points.get(index).get(i-1));
        }
        return perimeter+points.get(index).get(0).distanceTo(points.get(index).get(points.get(index).size()-1));
    }
    
    /**
     * Averages image gray values at the rounded sample positions from getPoints, which lie along
     * the outline; an empty sample list gives NaN, which casts to 0.
     */
    public short getAverageNonEdgeBrightness(BufferedImage img, int index) {
        double avg=0.0d;
        LinkedList<DoublePoint> pix=getPoints(index);
        for (DoublePoint sp : pix) {
            short brightness=(short) Static.gray(img, (int) Math.round(sp.x), (int) Math.round(sp.y));
            avg+=brightness;
        }
        avg=avg/pix.size();
        return (short) avg;
    }
    
    /**
     * Fits mass = m0 up to frame d and m0·(1+r)^(t-d) after it, minimising mean squared error
     * against the stored masses by simulated annealing. The search starts from d = 500 frames
     * after entry or birth, r = 0.001 and m0 = 200. The fitted curve and a relative residual are
     * written into every frame's statistics.
     */
    public void setModeledMasses() {
        //assumed time of growth 
        double d=500+Math.max(Tbirth, Tenter);
        //growth rate
        double r=0.001d;
        //initial mass
        double m0=200.0d;
        double currentError=0.0d;
        int count=0;
        for (int t : stats.keySet()) {
            if (getStats(t)==null) continue;
            double mass=getStats(t).mass;
            count++;
            double model=m0;
            if (t>d)
                model=m0*Math.pow(1.0d+r,t-d);
            currentError+=Math.pow(model-mass,2.0d);
        }
        currentError=currentError/count;
        //monte carlo simulated annealling
        double Tmax=1000.0d;
        double Tmin=Tmax/1000.0d;
        Random gen=new Random();
        // The temperature falls by 1% per step from 1000 to 1, about 690 proposals.
        for (double T=Tmax;T>Tmin;T=T*0.99d) {
            count=0;
            //mutate
            double d2=Math.max(0.0d, (1.0d+gen.nextGaussian()*0.05d)*d+gen.nextGaussian()*5.0d);
            double r2=r+gen.nextGaussian()*0.001d;
            if (gen.nextDouble()<0.05d) r2=r+gen.nextGaussian()*0.1d;
            double m02=Math.max(0.0d, (1.0d+gen.nextGaussian()*0.05d)*m0+gen.nextGaussian()*2.0d);
            double error=0.0d;
            for (int t : stats.keySet()) {
                if (getStats(t)==null) continue;
                double mass=getStats(t).mass;
                count++;
                double model=m02;
                if (t>d2)
                    model=m02*Math.pow(1.0d+r2,t-d2);
                error+=Math.pow(model-mass,2.0d);
            }
            error=error/count;
            
            // A lower error gives a chance above 1 and is always kept; an error 100 higher is kept
            // with chance e^-0.1, about 0.9, at T=1000, and almost never near T=1.
            double chance=Math.exp((currentError-error)/T);
            if (gen.nextDouble()<chance) {
                d=d2; r=r2; m0=m02; currentError=error;
            }            
        }
        //apply model and record fate scores/energies
        
        for (int t : stats.keySet()) {
            if (getStats(t)==null) continue;
            double model=m0;
            if (t>d)
                model=m0*Math.pow(1.0d+r,t-d);
            stats.get(t).modeledMass=(float) model;
            // Relative residual: for model 200 and mass 150, the score is 50/(100+75), about
            // 0.29.
            stats.get(t).fate_score=(float) ((Math.sqrt(Math.pow(model-stats.get(t).mass,2.0d)))/(0.5d*model+0.5d*stats.get(t).mass));
        }
    }
    
    /**
     * Fits a flat-then-exponential curve by grid search over the change frame c in steps of 5 from
     * Tmin up to Tmax. For each c, M0 is the mean mass up to c, b is the least-squares slope of
     * log(mass/M0) against t-c after c, and the mean squared error over Tmin..Tmax-1 is scored.
     * The best c's curve and the absolute residual are stored per frame; frame Tmax itself is
     * never included.
     */
    public void setModeledMasses2() {
        //scan over c, find M0 and b to minimize error
        double best=999999999;
        int bestc=Tmin;
        double bestM0=0; double bestb=0.0d;
        for (int c=Tmin; c<Tmax;c+=5) {
            //M0 is average at times <= c
            double M0=0.0d; int beforeCount=0;
            for (int t=0;t<=c;t++) {
                if (stats.get(t)==null) continue;
                M0+=stats.get(t).mass;
                beforeCount++;
            }
            M0/=(double)beforeCount;
            
            //b from regression of log mass after c
            double b=0.0d;
            double lm0=Math.log(M0);
            double numerator=0.0d;
            double denominator=0.0d;
            for (int t=c+1; t<Tmax;t++) {
                int x=t-c;
                if (stats.get(t)==null) continue;              
                numerator+=(Math.log(stats.get(t).mass)-lm0)*x;
                denominator+=x*x;
            }
            // This is the fit of a line through the origin, b = Σx·(log m - log M0)/Σx². With no
            // frame after c it is 0/0, so the error becomes NaN; NaN never compares below best, so
            // such a c is never chosen.
            b=numerator/denominator;
            
            //sum of squares error
            double sumofsquares=0.0d;
            int squarecount=0;
            for (int t=Tmin;t<Tmax;t++) {
                if (stats.get(t)==null) continue;
                double mass=stats.get(t).mass;
                double model=M0;
                if (t>c) {
                    model=M0*Math.exp(b*(t-c));
                }
                sumofsquares+=Math.pow(mass-model,2.0d);
                squarecount++;
            }
            sumofsquares/=(double) squarecount;
            
            if (sumofsquares<best) {
                best=sumofsquares;
                bestc=c; bestM0=M0; bestb=b;
            }
        }
        
        for (int t=Tmin;t<Tmax;t++) {
            if (stats.get(t)==null) continue;
            double model=bestM0;
            if (t>bestc) {
                model=bestM0*Math.exp(bestb*(t-bestc));
            }
            stats.get(t).modeledMass=(float) model;
            stats.get(t).fate_score = (float) Math.abs(model-stats.get(t).mass);
        }               
    }
    
    /**
     * Writes the record the Scanner constructor reads: header, statistics, "PIXELS", one outline
     * line per frame, "WAYPOINTS", waypoint lines, "END CELL".
     */
    public void saveSelf(PrintWriter pw) {
        //write this cell to the writer
        String out="";
        StringBuilder sb=new StringBuilder();
        sb.append(id);sb.append(",");
        sb.append(Tdiv);sb.append(",");
        sb.append(Tdie);sb.append(",");
        sb.append(Tgone);sb.append(",");
        sb.append(Tbirth);sb.append(",");
        sb.append(Tenter);sb.append(",");
        sb.append(gen);sb.append(",");
        sb.append(motherId);sb.append(Static.newline);
        for (int t : stats.keySet()) {
            if (stats.get(t)==null) continue;
            sb.append(t);sb.append(",");
            // No separator follows each statistics record, so the record's own text has to end its
            // line for the reader to parse it one line per frame.
            sb.append(stats.get(t).toString());
        }
        // Leaves an empty line before "PIXELS", which the reader skips.
        sb.append(Static.newline);
        sb.append("PIXELS"+Static.newline);
        
        for (int t:points.keySet()) {
            if (points.get(t)==null) continue;
            sb.append(t);
            for (DoublePoint dp : points.get(t)) {
                // Locale.ROOT forces a '.' decimal point, so Double.parseDouble in the reader
                // accepts the values under any default locale.
                sb.append(String.format(Locale.ROOT,",%3.3f,%3.3f",dp.x,dp.y));
            }
            sb.append(Static.newline);
        }
        sb.append("WAYPOINTS"+Static.newline);
        
        for (Waypoint w : this.waypoints) {
            sb.append(w.start+","+w.end+","+w.x1+","+w.y1+","+w.x2+","+w.y2+Static.newline);
        }
        
        sb.append("END CELL"+Static.newline);
        pw.print(sb.toString());
    }
    
    /**
     * Drops outlines and stats from index onward. The waypoint covering index is cut to end there,
     * at its position at index, and every later waypoint is removed. If no waypoint covers index,
     * all are kept.
     */
    public void killAt(int index) {
        // Marks death at index and clears the other fate markers, so lifeSpan and lastFrame end at
        // this frame.
        Tgone=-1;
        Tdiv=-1;
        Tdie=index;
        HashMap<Integer,ArrayList<DoublePoint>> newPoints=new HashMap<Integer,ArrayList<DoublePoint>>();
        HashMap<Integer,CellStatistics> newStats=new HashMap<Integer,CellStatistics>();
        for (Integer t : this.points.keySet()) {
            // Statistics are kept only for frames that still have an outline, so a frame with
            // statistics but no outline loses them.
            if (t.intValue()<Tdie) {
                newPoints.put(t,points.get(t));
                newStats.put(t,stats.get(t));
            }
        }
        points=newPoints;
        stats=newStats;
        boolean found=false;
        for (int i=0;i<waypoints.size();i++) {
            if (!found) {
                if (waypoints.get(i).contains(index)) {
                    DoublePoint cut=waypoints.get(i).getPoint(index);
                    waypoints.get(i).x2=(int) Math.round(cut.x);
                    waypoints.get(i).y2=(int) Math.round(cut.y);
                    waypoints.get(i).end=index;
                    found=true;
                }
            } else {
                waypoints.remove(i);
                // Stepping back after a removal keeps the next waypoint from being skipped.
                i--;
            }
        }
    }
    
    /**
     * Half-width of the position search square that the detection constructors pass in.
     */
    private static final int searchRadius=5;
    private static final int gradientRadius=10;
    
    /**
     * Looks for the best circle near (x,y) and makes it frame index's outline. For each radius r
     * from max(2,minR) to maxR, capped by hotspots, and each position where hotspots[r] is set,
     * the image gradient is sampled on that circle. Candidates are sorted into good, ok and bad
     * tiers by lower-quartile, median and maximum thresholds. The highest-scoring candidate of the
     * best non-empty tier wins.
     */
    public void jumpToBestSpotNearby(int[][] gradient, boolean[][][] hotspots, int x, int y, int radius, int index, int minR, int maxR) {
        // Negative coordinates are mirrored to positive before searching.
        x=Math.abs(x); y=Math.abs(y);
        //search around x,y for a local maxima
        ArrayList<CircleCandidate> goodCandidates=new ArrayList<CircleCandidate>();
        ArrayList<CircleCandidate> okCandidates=new ArrayList<CircleCandidate>();
        ArrayList<CircleCandidate> badCandidates=new ArrayList<CircleCandidate>();
        for (int r=Math.max(2,minR);r<=Math.min(hotspots.length-1,maxR);r++) {
            LinkedList<ShortPoint> circlePoints=track.circlePoints.get(r-1);
            // The exclusive upper bounds make the square run from x-radius to x+radius-1, and
            // likewise for y.
            for (int i=Math.max(0,x-radius);i<Math.min(hotspots[r].length-1,x+radius);i++) {
                for (int j=Math.max(0,y-radius);j<Math.min(hotspots[r][i].length-1,y+radius);j++) {
                    try {
                        if (hotspots[r][i][j]) {
                            //possible match to initial position
                            //get sorted gradient on the circle of radius r around i,j
                            ArrayList<Integer> gradients=new ArrayList<Integer>();
                            for (ShortPoint sp : circlePoints) {
                                try {
                                    // Circle offsets that fall outside the gradient array throw
                                    // and are skipped, so circles at the image border are judged
                                    // on fewer samples.
                                    int edgeness=gradient[sp.x+i][sp.y+j];
                                    int ind=0;
                                    while (ind<gradients.size() && gradients.get(ind)<=edgeness) {
                                        ind++;
                                    }
                                    gradients.add(ind,edgeness);
                                } catch (Exception e) {}
                            }
                            DoublePoint vector=new DoublePoint(x,y);
                            //take lower quartile, median and maximum, add if it fits in some basic criteria
                            double grad1=gradients.get(gradients.size()/4);
                            double grad2=gradients.get(gradients.size()/2);
                            double grad3=gradients.get(gradients.size()-1);
                            if (grad1>25000.0d && grad3>50000.0d) {
                                //add good match
                                double score=r*r*grad1/(1.0d+vector.squaredDistance(i, j));
                                int ind=0;
                                // Each tier stays sorted ascending, and ties go after existing
                                // entries, so the last entry has the highest score.
                                while (ind<goodCandidates.size() && 
                                        !(goodCandidates.get(ind).score>score)) ind++;
                                goodCandidates.add(ind,new CircleCandidate(i,j,r,score));                               
                            } else if (grad2>20000.0d && grad3>40000.0d) {
                                //add ok match
                                double score=r*r*grad1/(1.0d+vector.squaredDistance(i, j));
                                int ind=0;
                                while (ind<okCandidates.size() && 
                                        !(okCandidates.get(ind).score>score)) ind++;
                                okCandidates.add(ind,new CircleCandidate(i,j,r,score));                               
                            } else if (grad2>10000.0d && grad3>30000.0d) {
                                //add bad match
                                double score=r*r*grad2/(1.0d+vector.squaredDistance(i, j));
                                int ind=0;
                                while (ind<badCandidates.size() && 
                                        !(badCandidates.get(ind).score>score)) ind++;
                                badCandidates.add(ind,new CircleCandidate(i,j,r,score));                               
                            }
                        }
                    } catch (Exception e) {} //fails when out of range
                }
            }
        }
        // Lower tiers are used only when every better tier is empty.
        if (goodCandidates.size()==0) goodCandidates.addAll(okCandidates);
        if (goodCandidates.size()==0) goodCandidates.addAll(badCandidates);
        if (goodCandidates.size()==0) {
            //pure guess
            goodCandidates.add(new CircleCandidate(x,y,minR,0.0d));
        }
        
        //create circle points
        ArrayList<DoublePoint> list=new ArrayList<DoublePoint>();
        CircleCandidate cc=goodCandidates.get(goodCandidates.size()-1);
        cc.r+=0.5d;
        // The angle steps a tenth of a full turn, giving one outline point per step.
        for (double theta=0.0d; theta<2.0d*Math.PI; theta+=0.6283185307179586d) {
            list.add(new DoublePoint(cc.x+cc.r*Math.cos(theta),cc.y+cc.r*Math.sin(theta)));
        }
        // Replaces any outline already stored for this frame.
        points.put(index, list);
    }
    
    
    /**
     * Starts a newly entering cell at frame index, searching within 5 pixels of (x,y) for circles
     * of radius 2 to 10.
     */
    public Cell(Tracker track, int[][] gradient, boolean[][][] hotspots, int index, int id, int x, int y) {              
        this.track=track;   
        this.Tenter=index;
        this.id=id;
        jumpToBestSpotNearby(gradient,hotspots,x,y,searchRadius,index,2,10);            
    }
    
    /**
     * Same as the constructor above, but only the given radius is tried.
     */
    public Cell(Tracker track, int[][] gradient, boolean[][][]  hotspots, int index, int id, int x, int y, int radius) {              
        this.track=track;
        this.Tenter=index;
        this.id=id;        
        jumpToBestSpotNearby(gradient,hotspots,x,y,searchRadius,index,radius,radius); 
    }
    
    /**
     * Returns null when the frame has no outline, unlike getCenter, which throws in that case.
     */
    public DoublePoint getCOM(int index) {
        ArrayList<DoublePoint> pixs=points.get(index);
        if (pixs==null) return null;
        return getCOMPixels(pixs);
    }
    
    /**
     * Coarse test that passes when (x,y) lies within the circle around the vertex mean that
     * reaches the farthest outline point; max_radius holds a squared distance. A missing frame
     * makes the lookup throw and the method return false.
     */
    public boolean insideSimple(double x, double y, int index) {
        try {
            double max_radius=0.0d;
            DoublePoint center=getCenter(index);
            for (DoublePoint dp : points.get(index)) {
                double r=dp.squaredDistance(center);
                if (r>max_radius) max_radius=r;
            }
            if (center.squaredDistance(x, y)<=max_radius) return true;
            else return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Casts a horizontal line through (x,y) and counts edge crossings to the left and to the
     * right. The point is inside when both counts are odd, and it counts as inside as soon as any
     * edge passes through it. A frame without an outline is never inside.
     */
    public boolean inside(double x, double y, int index) {
        if (points.get(index)!=null) {
            int left=0;
            int right=0;
            int result;
            for (int i=0;i<points.get(index).size()-1;i++) {
                result=intersect(points.get(index).get(i).x,points.get(index).get(i).y,
                        points.get(index).get(i+1).x,points.get(index).get(i+1).y,x,y);
                if (result==-1) {
                    left++;
                } else if (result==1) {
                    right++;
                } else if (result==0) {
                    return true;
                }
            }
            result=intersect(points.get(index).get(points.get(index).size()-1).x,points.get(index).get(points.get(index).size()-1).y,
                        points.get(index).get(0).x,points.get(index).get(0).y,x,y);
                if (result==-1) {
                    left++;
                } else if (result==1) {
                    right++;
                } else if (result==0) {
                    return true;
                }
            if (left%2==1 && right%2==1) return true;
            else return false;
        }
        return false;
    }
    
    /**
     * Classifies the crossing of the horizontal line through (x,y) with one edge. It returns -1
     * for a crossing left of x, 1 for right of x, -3 for no crossing, and 0 when the point lies on
     * the crossing. Horizontal edges give 0 when the point lies on them, else -3.
     */
    private int intersect(double x1, double y1, double x2, double y2, double x, double y) {
        if (x2!=x1&&y2!=y1) {
            // For a slanted edge, the crossing x is found from the edge's line equation at height
            // y and then checked against the edge's x range.
            double m=(y2-y1)/(x2-x1);
            double b=y1-m*x1;
            double yint=y;
            double xint=(yint-b)/m;
            if (!((xint>=Math.min(x2, x1)) && (xint<=Math.max(x2, x1)))) return -3; //does not intersect
            if (xint<x) {
                return -1; //off LEFT --> add a vertex
            } else if (xint>x) {
                return 1; //off RIGHT --> add a vertex
            }
        } else if (x2==x1) {
            if (!((y<=Math.max(y1, y2))&&(y>=Math.min(y1, y2)))) return -3;
            if (x1<x) return -1;
            else if (x1>x) return 1;
            else if (x1==x) return 0;
        } else if (y1==y2) {
            if (y!=y1||!((x<=Math.max(x1, x2)) && (x>=Math.min(x1, x2)))) return -3;
            else return 0;
        }
        // Reached when the crossing falls exactly at x, meaning the point lies on the edge.
        return 0;
    }
    
    //get "center of mass" of the amoeba
    private synchronized DoublePoint getCOMPixels(ArrayList<DoublePoint> pts) {
        double x=0.0d;
        double y=0.0d;
        synchronized (pts) {
            for (DoublePoint dp : pts) {
                x+=dp.x;
                y+=dp.y;
            }        
        }
        return new DoublePoint(x/pts.size(),y/pts.size());
    }
    
    public CellStatistics getStats(int index) {
        if (stats.get(index)!=null) {
            return stats.get(index);
        } else return null;
    }
    
    public boolean exists(int index) {
        if (points.get(index)!=null) return true;
        else return false;
    }
    
    /**
     * Frames from the later of entry and birth to the latest fate marker, or to index when no
     * marker is set. Tbirth 10 and Tdiv 50 give 40.
     */
    public int lifeSpan(int index) {
        int temp=Math.max(Tdiv, Math.max(Tgone, Tdie));
        if (temp==-1) temp=index; //if it has a non-captured ending, it ends at index
        return temp-Math.max(Tenter,Tbirth);
    }
    
    /**
     * Counts frames that have an outline entry.
     */
    public int lifeSpan() {
        return points.size();
    }
    
    /**
     * Latest frame at or before index, and not past any fate marker, that a waypoint covers,
     * searching back to entry or birth. With Tenter 3, waypoints covering 3..8 and index 12, it
     * returns 8. When none is found, it returns the entry frame, or 0 if neither entry nor birth
     * is set.
     */
    public int lastFrame(int index) {
        int leaveTime=Math.max(Tdiv,Math.max(Tdie,Tgone));
        if (leaveTime==-1 || leaveTime>index) {
            leaveTime=index;
        }
        int enterTime=Math.max(Tenter,Tbirth);
        if (enterTime==-1) enterTime=0;
        for (int t=leaveTime;t>=enterTime;t--) {
            if (getWaypointPosition(t)!=null) {
                return t;
            }
        }
        return enterTime;
    }
    
    /**
     * Like lastFrame but looks for outlines, and a fate marker later than index is not capped, so
     * the search starts at the marker. It returns 0 when no outline is found.
     */
    public int lastPointFrame(int index) {
        int leaveTime=Math.max(Tdiv,Math.max(Tdie,Tgone));
        if (leaveTime==-1) {
            leaveTime=index;
        }
        int enterTime=Math.max(Tenter,Tbirth);
        if (enterTime==-1) enterTime=0;
        for (int t=leaveTime;t>=enterTime;t--) {
            if (points.get(t)!=null) {
                return t;
            }
        }
        return 0;
    }
    
    //return area of the outline polygon (shoelace formula)
    public double getArea(int index) {
        ArrayList<DoublePoint> pts=points.get(index);
        if (pts!=null) {
            double sum=0.0d;
            for (int i=0;i<pts.size()-1;i++) {
                sum+=pts.get(i).x*pts.get(i+1).y-pts.get(i).y*pts.get(i+1).x;
            }
            sum+=pts.get(pts.size()-1).x*pts.get(0).y-pts.get(pts.size()-1).y*pts.get(0).x;
            return Math.abs(0.5d*sum);
        }
        return Double.NaN;
    }
    
    //get center on screen
    public DoublePoint getCenter(int index) {
        double x=0.0d;
        double y=0.0d;
        for (DoublePoint dp : points.get(index)) {
            x+=dp.x;
            y+=dp.y;
        }
        if (points.get(index).size()>0)
            return (new DoublePoint(x,y)).scale(1.0d/points.get(index).size());
        else return DoublePoint.getORIGIN();
    }
    
    /**
     * Spring constant for the neighbour-distance force in iterate.
     */
    private static final double kLength=0.6d;
    /**
     * iterate samples the field only within half this distance, radius 5.
     */
    private static final int csearchRadius=10;
    
    /**
     * Prepares frame index for iterate. The target area is the mean outline area over up to window
     * frames ending at the last waypoint frame before index; a newborn cell uses half its mother's
     * area instead. A circle is then placed near pointOfInterest, the target is blended with that
     * circle's area, and the velocities are zeroed.
     */
    public void prepareOptimization(int index, int[][] gradient, boolean[][][] clusteredSpots, DoublePoint pointOfInterest) {
        //need: area, gradient (around)
        ArrayList<DoublePoint> list=new ArrayList<DoublePoint>();
        synchronized (list) {
            int last_frame=lastFrame(index-1);
            iterations=0;
            //avgArea
            int counts=0;
            if (index!=this.Tbirth) {
                avgArea=0.0d;
                for (int i=0;i<window;i++) {
                    double a=getArea(last_frame-i);
                    // getArea gives NaN for frames without an outline, and NaN>0 is false, so
                    // those frames are skipped. With none found, expectedArea is used.
                    if (a>0) {
                        counts++;
                        avgArea+=a;
                    }
                }
                if (counts>0) avgArea/=counts;
                else avgArea=expectedArea;
            } else {
                Cell mother=track.getCellById(motherId);
                // A newborn cell starts from half its mother's area at the mother's last waypoint
                // frame before this one, which this pass has already tracked.
                avgArea=mother.getArea(mother.lastFrame(index-1))/2.0d;
            }


            //get best starting position:
            int avgR=(int) Math.round(Math.sqrt(avgArea/2.7d));
            if (avgR==0) avgR=1;
            jumpToBestSpotNearby(gradient,clusteredSpots,(int) Math.round(pointOfInterest.x),
                    (int) Math.round(pointOfInterest.y),5,index,avgR,avgR+2);
            expectedArea=Cell.this.getArea(index);
            // The new target is halfway between the remembered area and the area of the circle
            // just placed.
            avgArea=(avgArea+expectedArea)/2.0d;
            // After clearing, the list is empty, so the else branch adds pcount fresh zero
            // vectors.
            vs.clear();
            if (vs.size()==pcount) { //zero out the vs!
                for (int i=0;i<pcount;i++) {
                    vs.get(i).x=0.0d; vs.get(i).y=0.0d;
                }
            } else {
                for (int i=0;i<pcount;i++) {
                    vs.add(DoublePoint.getORIGIN());
                }
            }
        }
    }
    
    /**
     * Moves each of frame index's first pcount outline points one step under image, size, spring,
     * target and neighbour forces, with momentum. It returns 1 while any point still moves more
     * than 0.3, 0 once settled, and -1 when a force becomes NaN. Points move in place, so later
     * points see earlier ones already moved, while the center stays fixed for the step.
     */
    public int iterate(int[][] field, Collection<Cell> nearby, int index, DoublePoint to, double strength) {
        iterations++;
        DoublePoint center=getCenter(index);
        boolean changing=false;
        
        // Same radius formula as prepareOptimization, so springs and size force agree with the
        // searched circle.
        double expectedRadius=Math.sqrt(avgArea/2.7d);
        double currentArea=getArea(index);
        
        //for each point, get force in each direction
        double squaredSearch=csearchRadius*csearchRadius/4;
        for (int p=0;p<pcount;p++) {
            DoublePoint dp=points.get(index).get(p);
            DoublePoint force=DoublePoint.getORIGIN();
            int scount=0;
                for (int i=-csearchRadius;i<=csearchRadius;i++) {
                    for (int j=-csearchRadius;j<=csearchRadius;j++) {    
                        DoublePoint delta=new DoublePoint(i,j);
                        if (delta.squaredDistance(0.0d,0.0d)<=squaredSearch) {
                            try {
                                // Each sample pulls toward its offset by field value over 1+d²;
                                // offsets off the array count as a strong value of 10000.
                                force.add(delta.normalized().scale(field[(int) (dp.x+delta.x)][(int) (dp.y+delta.y)]/(1.0d+delta.squaredDistance(0.0d, 0.0d))));
                                scount++;
                            } catch (Exception e) {
                                //edge
                                force.add(delta.normalized().scale(10000.0d/(1.0d+delta.squaredDistance(0.0d, 0.0d))));
                                scount++; 
                            }
                        }
                    }
                }
            // Within radius 5 there are 81 offsets, so the summed force is divided by 81001.
            force.multiply(1.0d/(1.0d+scount*1000));
    
            //area != expected area --> equal force
            DoublePoint dcenter=center.minus(dp);            
            double currentRadius=dcenter.magnitude();
            // Too small, by area or by this point's radius, pushes outward; too large, above 125%,
            // pushes inward.
            if (currentArea<avgArea*0.90d || currentRadius<expectedRadius*0.90d) {
                force.add(dcenter.normalized().scale(-0.5d));
            } else if (currentArea>avgArea*1.25d || currentRadius>expectedRadius*1.25d) {
                force.add(dcenter.normalized().scale(0.5d));
            }

            //center gravity
            force.add(dcenter.normalized().scale(-0.5d));

            //vertex length
            int left=p-1; if (left<0) left=points.get(index).size()-1;
            int right=(p+1)%points.get(index).size();
            
            DoublePoint dp2=points.get(index).get(left);        
            double d=dp.distanceTo(dp2);
            double theta=Math.PI/4.0d;
            // Rest length is r(1-cos 45°), about 0.29r: 1.76 for radius 6. Stretched neighbours
            // attract and compressed ones repel with strength kLength·(d-l)².
            double l=expectedRadius*(-Math.cos(theta)+1.0d)*1.0d;
            double ddl=Math.pow(d-l,2.0d);
            if ((d-l)>0) {
                force.add((dp2.minus(dp)).normalized().scale(kLength*ddl));
            } else {
                force.add((dp2.minus(dp)).normalized().scale(-kLength*ddl));
            }

            dp2=points.get(index).get(right);        
            d=dp.distanceTo(dp2);
            double ddr=Math.pow(d-l,2.0d);
            if ((d-l)>0) {
                force.add((dp2.minus(dp)).normalized().scale(kLength*ddr));
            } else {
                force.add((dp2.minus(dp)).normalized().scale(-kLength*ddr));
            }
            
            //pull towards the target point
            if (to!=null) {
                double squaredDist=to.squaredDistance(center);
                // The vector to-center already has length dist, so the pull grows as
                // 0.5·strength·dist³ and is equal for every point, moving the outline as a whole.
                force.add(to.minus(center).scale(0.5d*strength*squaredDist));
            }
            
            //other forces
            if (nearby!=null)
                for (Cell a : nearby) {
                    if (a.id==this.id) continue;
                    DoublePoint acenter=a.getCenter(index);
                    double sd=acenter.squaredDistance(dp);
                    // The first term pushes this point away from the other cell's center, fading
                    // fast with distance; the second pushes every point equally, moving the
                    // outline away.
                    force.add(dp.minus(acenter).normalized().scale(30.0d/(1.0d+sd*sd))); //stronger
                    force.add(center.minus(acenter).normalized().scale(15.0d/(1.0d+acenter.squaredDistance(center)))); //weaker
                }
            
            //momentum AND APPLY
            if (Double.isNaN(force.x) || Double.isNaN(force.y)) {
                //drop this amoeba, since it collapsed on itself
                return -1;
            }
            vs.get(p).add(force);
            // Damping starts at 1 and halves by iteration 31, and the step is capped at 0.5 per
            // call.
            vs.get(p).multiply(30.0d/(29+iterations));
            if (vs.get(p).magnitude()>0.5d) {
                vs.get(p).multiply(0.5d/vs.get(p).magnitude());
            }
            dp.add(vs.get(p));
            if (vs.get(p).magnitude()>0.3d) {
                changing=true;
            }
            //DEBUG
            if (debug) {
                System.err.println(p+"="+dp.toString()+":"+vs.get(p).toString()+":"+force.toString()+" currentR "+dp.distanceTo(center));
            }
        }
        if (changing) {
            return 1;
        } else return 0;
    }
}
