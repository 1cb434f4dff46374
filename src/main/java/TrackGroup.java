/**
 * Holds the segments of one track; n is not stored.
 */
public final class TrackGroup {
    Segment[] entries;
    TrackGroup(int n, Segment[] entries) {
        this.entries = entries;
    }
}
