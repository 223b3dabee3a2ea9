/*
 * Records a one-to-one pairing between nodes of a left tree and a right tree, with -1 meaning
 * unmatched on either side, and counts the pairs made.
 */
package app.diff

class Matching(leftSize: Int, rightSize: Int) {

    private val leftToRight = IntArray(leftSize) { -1 }
    private val rightToLeft = IntArray(rightSize) { -1 }
    private val matchedLeft = BooleanArray(leftSize)
    @JvmField
    var count = 0

    fun leftMatchOf(index: Int): Int =
        if (index in leftToRight.indices) leftToRight[index] else -1

    fun rightMatchOf(index: Int): Int =
        if (index in rightToLeft.indices) rightToLeft[index] else -1

    fun hasLeftMatch(index: Int): Boolean = leftMatchOf(index) != -1

    fun hasRightMatch(index: Int): Boolean = rightMatchOf(index) != -1

    fun isMarked(index: Int): Boolean = index in matchedLeft.indices && matchedLeft[index]

    /**
     * Returns false and changes nothing when either node is already paired, so the mapping stays
     * one-to-one in both directions.
     */
    fun pair(leftNode: Int, rightNode: Int): Boolean {
        if (leftToRight[leftNode] != -1 || rightToLeft[rightNode] != -1) return false
        leftToRight[leftNode] = rightNode
        rightToLeft[rightNode] = leftNode
        count++
        return true
    }

    /**
     * Pairs the two subtrees position by position in post-order using only the left size, so the
     * right subtree is expected to have the same size; nodes already paired are skipped silently,
     * and only the left root is flagged for isMarked.
     */
    fun matchSubtree(left: CompactTree, right: CompactTree, leftNode: Int, rightNode: Int) {
        matchedLeft[leftNode] = true
        val size = left.subtreeSize(leftNode)
        val leftStart = left.subtreeStartOf(leftNode)
        val rightStart = right.subtreeStartOf(rightNode)
        for (i in 0 until size) {
            pair(leftStart + i, rightStart + i)
        }
    }
}
