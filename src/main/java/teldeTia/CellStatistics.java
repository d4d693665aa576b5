/*
 * Holds one cell's measurements and writes them as a single comma-separated line.
 */
package teldeTia;

import java.util.Locale;

public class CellStatistics {
	float mass;
	float modeledMass;
	short area;
	float avg_area;
	float compactness;
	short x;
	short y;
	short max_brightness;
	float fate_score;
	
	
	
	/**
	 * The parameters take compactness before avg_area, while toString writes avg_area first.
	 * modeledMass is not set here and stays 0.
	 */
	public CellStatistics(float mass, short area,  float compactness, float avg_area, short x, short y, 
			short max_brightness, float fate_score) {
		super();
		this.mass = mass;
		this.area = area;
		this.avg_area = avg_area;
		this.compactness=compactness;
		this.x = x;
		this.y = y;
		this.max_brightness = max_brightness;
		this.fate_score=fate_score;
	}
	public String toString(){
		// Locale.US keeps '.' as the decimal mark so commas only separate fields; each line ends
		// in a newline.
		return String.format(Locale.US, "%3.1f,%d,%3.1f,%3.1f,%d,%d,%d,%1.3f\n", mass,area,avg_area,compactness,x,y,max_brightness,fate_score);
	}
}
