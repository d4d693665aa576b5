/*
 * Holds one cell's measurements. The constructor does not set modeledMass and toString does not
 * print it.
 */
package beldaRio;

import java.util.Locale;

public class CellStatistics {

	float mass;
	float modeledMass;
	short area;
	float avg_area;
	float compactness;
	short x,y;
	short max_brightness;
	float fate_score;
	
	public CellStatistics(float mass, short area, float compactness, float avg_area,
			short x, short y, short max_brightness, float fate_score){
		this.mass = mass;
		this.area = area;
		this.avg_area = avg_area;
		this.compactness = compactness;
		this.x = x;
		this.y = y;
		this.max_brightness = max_brightness;
		this.fate_score = fate_score;
	}
	
	public String toString(){
		// Locale.ROOT keeps a dot as the decimal mark. The output puts avg_area before
		// compactness, the reverse of the constructor's order.
		return String.format(Locale.ROOT, "%3.1f,%d,%3.1f,%3.1f,%d,%d,%d,%1.3f\n", mass, area, avg_area, compactness, x, y, max_brightness, fate_score);
	}
	
}
