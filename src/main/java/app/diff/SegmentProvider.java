package app.diff;

public interface SegmentProvider {
    int diagonalOffset();

    SegmentListener getListener();

    /**
     * Receives the two trees, a start-end range and the Matching in effect.
     */
    interface SegmentListener {
        void onSegment(CompactTree sourceTree, CompactTree targetTree, int start, int end, Matching mapping);
    }
}
