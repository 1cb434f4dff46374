/**
 * Holds the contour lines of the loaded tile; n is not stored.
 */
public final class TrackGroup {
    Segment[] entries;
    TrackGroup(int n, Segment[] entries) {
        this.entries = entries;
    }
}
