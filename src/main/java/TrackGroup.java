/**
 * Holds the contour lines of the loaded tile; color is not stored.
 */
public final class TrackGroup {
    Segment[] entries;
    TrackGroup(int color, Segment[] entries) {
        this.entries = entries;
    }
}
