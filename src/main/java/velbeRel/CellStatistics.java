/*
 * Holds measured values for one cell and writes them out as a single comma-separated line.
 */
package velbeRel;

import java.util.Locale;

public class CellStatistics {
    float mass;
    float modeledMass;
    short area;            // # pixels
    float avg_area;        // average area
    float compactness;
    short x,y;
    short max_brightness;  // max grayscale

    float  fate_score;
    
    
    /**
     * The parameters come in the order mass, area, compactness, avg_area, but toString prints
     * avg_area before compactness.
     */
    public CellStatistics(float mass, short area, float compactness, float avg_area, short x, short y, short max_brightness, float fate_score){
        this.mass = mass;
        this.area = area;
        this.avg_area = avg_area;
        this.compactness = compactness;
        this.x = x;
        this.y = y;
        this.max_brightness = max_brightness;
        this.fate_score = fate_score;
    }
    
    @Override
    public String toString(){
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, and the
        // trailing newline ends the row. modeledMass is not written.
        return String.format(Locale.ROOT,"%3.1f,%d,%3.1f,%3.1f,%d,%d,%d,%1.3f\n",mass,area,avg_area,compactness,x,y,max_brightness,fate_score);
    }
}
