/*
 * Holds one frame's measurements of a cell. toString writes mass, area, avg_area and compactness
 * in that order, unlike the constructor's compactness-then-avg order, so the Cell reader passes
 * columns 4 and 3 in swapped order.
 */
package norteFen;

import java.util.Locale;

public class CellStatistics 
{
	float mass;
	short area;
	float avg_area;
	float compactness;
	short x;
	short y;
	short max_brightness;
	
	float fate_score;
	
	
	public CellStatistics(float mas, short area, float compactness, float avg, short break_x, short break_y, short max_brightness, float fatescore)
	{
		mass = mas;
		this.area = area;
		this.avg_area = avg;
		this.compactness = compactness;
		this.x=break_x;
		this.y=break_y;
		this.max_brightness = max_brightness;
		fate_score = fatescore;
	}
	
	public String toString()
	{
		return String.format(Locale.US, "%3.1f,%d,%3.1f,%3.1f,%d,%d,%d,%1.3f\n", mass, area, avg_area, compactness, x,y,max_brightness, fate_score);
		
	}

}
