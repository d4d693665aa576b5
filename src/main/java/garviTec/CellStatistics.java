package garviTec;

/**
 * The information that describes a cell at a given frame
 *
 */
public class CellStatistics {

	float mass;
	/**
	 * The constructor never sets modeledMass, so it stays 0 until assigned elsewhere.
	 */
	float modeledMass;
	short area;
	float avg_area,compactness;;
	/**chosen centroid x and y position
	 * 
	 */
	short x,y;
	short max_brightness;
	float fate_score;
	
	public CellStatistics(float mass,short area,float compactness,float avg_area,short x,short y,short max_brightness,float fate_score) {
		this.mass=mass;		this.area=area;		this.avg_area=avg_area;	this.compactness=compactness;	this.x=x;this.y=y;
		this.max_brightness=max_brightness;	this.fate_score=fate_score;
	}
	
	@Override
	public String toString() {
		// Writes one comma-separated row with a trailing newline, without modeledMass. Note that
		// avg_area comes before compactness, the reverse of the constructor's parameter order.
		return String.format(java.util.Locale.ROOT, "%3.1f,%d,%3.1f,%3.1f,%d,%d,%d,%1.3f\n",mass,area,avg_area,compactness,x,y,max_brightness,fate_score);
	}	
	
}
