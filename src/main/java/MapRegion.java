/**
 * A point count plus parallel x and y arrays of that length.
 */
public final class MapRegion {
	public short pointCount; 
	public short[] xs; 
	public short[] ys; 
}
