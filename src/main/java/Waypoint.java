/**
 * Named map point with integer coordinates x, y and z.
 */
public final class Waypoint {
    String label;
    int x, y, z;

    /**
     * @return waypoint name
     */
    final String displayName() {
        // Returns the label text between the first ':' and the first ','; "A:Name,info" gives
        // "Name", and without a ':' before the comma the text starts at 0.
        int end, start;
        if ((end = label.indexOf(',')) < 0) {
            end = label.length();
        }
        if ((start = label.indexOf(':')) < 0 || start >= end) {
            start = 0;
        } else {
            start += 1; // get only name after :
            return label.substring(start, end);
        }
        return label.substring(start, end);
    }

    Waypoint(final String label, final int x, final int y, final int z) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
