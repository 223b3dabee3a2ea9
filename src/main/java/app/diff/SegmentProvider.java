package app.diff;

public interface SegmentProvider {
    int diagonalOffset();

    SegmentListener getListener();

    /**
     * Receives the two trees, the roots of the two subtrees to refine and the Matching in effect.
     */
    interface SegmentListener {
        void onSegment(CompactTree left, CompactTree right, int leftNode, int rightNode, Matching matching);
    }
}
