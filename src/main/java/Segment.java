/**
 * A typed list of coordinate pairs.
 */
public final class Segment
{
	Pair[] points;

	int kind;

	Segment(int kind, Pair[] points)
	{
		this.kind = kind;
		this.points = points;
	}
}
