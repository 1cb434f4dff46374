/**
 * A contour line: its elevation and its coordinate pairs.
 */
public final class Segment
{
	Pair[] points;

	int elevation;

	Segment(int elevation, Pair[] points)
	{
		this.elevation = elevation;
		this.points = points;
	}
}
