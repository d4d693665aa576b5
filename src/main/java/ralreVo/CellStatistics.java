/*
 * Holds one cell's measurements, set once through the constructor, and renders them as a single
 * comma-separated text line that ends in a newline.
 */
package ralreVo;

import java.util.Locale;

public class CellStatistics {
	
	float mass;
	short area;
	float avg_area;
	float compactness;
	short x;
	short y;
	short max_brightness;
	float fate_score;
	
	public CellStatistics(float mass, short area, float compactness,
			float avg_area, short x, short y, short max_brightness, float fate_score) {
		this.mass = mass;
		this.area = area;
		this.avg_area = avg_area;
		this.compactness = compactness;
		this.x = x;
		this.y = y;
		this.max_brightness = max_brightness;
		this.fate_score = fate_score;
	}
	
	public String toString()
	{
		// Locale.ROOT keeps the decimal separator a dot whatever the default locale, so number
		// fields never split on the comma delimiters.
		return String.format(Locale.ROOT, "%3.1f,%d,%3.1f,%3.1f,%d,%d,%d,%1.3f\n",
							mass,area,avg_area,compactness,x,y,max_brightness,fate_score);
	}
}
