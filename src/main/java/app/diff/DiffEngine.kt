/*
 * Computes an ordered tree edit distance between two small subtrees, one from each tree, and adds
 * to the matching the node pairs that the cheapest edit script maps onto each other. getListener
 * hands out a DiffWorker. Its onSegment first fills subtree-to-subtree distances for every pair of
 * keyroot positions. It then walks back from the full pair through the distance tables, stacking
 * nested subtree pairs and tracing each in turn. Costs depend on the current matching, so new
 * pairs are written to it only after the whole walk ends.
 */
package app.diff

/**
 * Refines a matching by computing an edit distance between pairs of small subtrees
 * and pairing the nodes that lie on the cheapest edit path.
 */
class DiffEngine(private val limit: Int = 100) : SegmentProvider {
    /**
     * The same value becomes each worker's maximum subtree size, so it also fixes the table
     * dimensions.
     */
    override fun diagonalOffset(): Int = limit

    /**
     * Every call builds a new worker with its own tables, so workers obtained by separate calls
     * share no buffers.
     */
    override fun getListener(): SegmentProvider.SegmentListener = DiffWorker(diagonalOffset())

    /**
     * Tables are flat row-major arrays indexed row * width + col over positions 1..maxLength,
     * where row 0 and column 0 stand for an empty prefix. diagCost keeps subtree distances across
     * fillCosts calls, while each call overwrites dist.
     */
    private class DiffWorker(private val maxLength: Int) : SegmentProvider.SegmentListener {
        private val width = maxLength + 1
        private val diagCost = IntArray(width * width)
        private val dist = IntArray(width * width)
        private val startA = IntArray(width)
        private val startB = IntArray(width)
        private val uniqA = IntArray(width)
        private val uniqB = IntArray(width)
        private val seen = BooleanArray(width)
        // These lists are reused per segment: pathA and pathB form a stack of position pairs still
        // to trace, and matchA and matchB collect the pairs to add at the end.
        private val pathA = IntList(32)
        private val pathB = IntList(32)
        private val matchA = IntList(32)
        private val matchB = IntList(32)

        override fun onSegment(left: CompactTree, right: CompactTree, leftNode: Int, rightNode: Int, matching: Matching) {
            val leftSize = left.subtreeSize(leftNode)
            val rightSize = right.subtreeSize(rightNode)
            // A single-node subtree leaves nothing to pair below the root, and sizes over
            // maxLength would not fit the tables.
            if (leftSize <= 1 || rightSize <= 1 || leftSize > maxLength || rightSize > maxLength) return

            // Positions map to node ids as start + position - 1, so position 1 is the segment's
            // first node.
            val leftStart = left.subtreeStartOf(leftNode)
            val rightStart = right.subtreeStartOf(rightNode)

            // 1-based start positions of each node's subtree, relative to the segment start
            for (k in 1..leftSize) startA[k] = left.subtreeStartOf(leftStart + k - 1) - leftStart + 1
            for (m in 1..rightSize) startB[m] = right.subtreeStartOf(rightStart + m - 1) - rightStart + 1
            // Each result is a keyroot: for each distinct subtree start, the highest position
            // sharing it.
            val leftCount = uniqueRuns(startA, leftSize, uniqA)
            val rightCount = uniqueRuns(startB, rightSize, uniqB)
            // Pairs are visited in ascending keyroot order so that the diagCost entries for nested
            // subtree pairs, which fillCosts reads in its else branch, are written by earlier
            // calls before an enclosing pair needs them.
            for (i in 0 until leftCount) {
                val leftEnd = uniqA[i]
                for (j in 0 until rightCount) {
                    fillCosts(left, right, leftStart, rightStart, leftEnd, uniqB[j], matching, true)
                }
            }

            pathA.clear()
            pathB.clear()
            matchA.clear()
            matchB.clear()
            // Tracing starts from the whole pair, the last position on each side.
            pathA.add(leftSize)
            pathB.add(rightSize)

            // Trace back the cheapest edit path, descending into nested subtree pairs
            while (pathA.isNotEmpty) {
                var posA = pathA.pop()
                var posB = pathB.pop()
                // dist is refilled because later fills overwrote it, while storeDiag false leaves
                // diagCost as the first pass wrote it.
                fillCosts(left, right, leftStart, rightStart, posA, posB, matching, false)

                val lowA = startA[posA]
                val lowB = startB[posB]
                // A prev of 0 stands for the empty prefix. The loop stops once either side leaves
                // the forest, because the remaining steps would only insert or delete and pair
                // nothing.
                while (posA >= lowA && posB >= lowB) {
                    val prevA = if (posA == lowA) 0 else posA - 1
                    val prevB = if (posB == lowB) 0 else posB - 1
                    val cur = dist[posA * width + posB]
                    // One node heads a subtree nested inside the forest, so a diagonal step here
                    // substitutes whole subtrees at the stored diagCost. That pair is pushed for
                    // its own trace, and both positions jump to just before those subtrees.
                    if (startA[posA] != lowA || startB[posB] != lowB) {
                        val diagA = if (startA[posA] == lowA) 0 else startA[posA] - 1
                        val diagB = if (startB[posB] == lowB) 0 else startB[posB] - 1
                        if (cur == dist[diagA * width + diagB] + diagCost[posA * width + posB]) {
                            pathA.add(posA)
                            pathB.add(posB)
                            posA = diagA
                            posB = diagB
                        } else if (cur == dist[prevA * width + posB] + 1) {
                            posA = prevA
                        } else {
                            posB = prevB
                        }
                        continue
                    }

                    val leftNodeAt = leftStart + posA - 1
                    val rightNodeAt = rightStart + posB - 1
                    val cost = costAt(left, right, leftNodeAt, rightNodeAt, matching)
                    // The INFINITY guard keeps a forbidden pair from being taken as a diagonal
                    // step even if the sums happen to agree.
                    if (cost < INFINITY && cur == dist[prevA * width + prevB] + cost) {
                        // The segment roots are left out, as are nodes already in the matching, so
                        // pair receives only nodes that were unmatched while tracing.
                        if (leftNodeAt != leftNode && rightNodeAt != rightNode && !matching.hasLeftMatch(leftNodeAt) && !matching.hasRightMatch(rightNodeAt)) {
                            matchA.add(leftNodeAt)
                            matchB.add(rightNodeAt)
                        }
                        posA = prevA
                        posB = prevB
                    } else if (cur == dist[prevA * width + posB] + 1) {
                        posA = prevA
                    } else {
                        posB = prevB
                    }
                }
            }
            // Pairs are applied only here because costAt reads the matching, and changing it
            // mid-trace would make costs disagree with the filled tables.
            for (i in 0 until matchA.size) matching.pair(matchA[i], matchB[i])
        }

        // Fills the distance table for the subtree pair ending at leftEnd / rightEnd;
        // when storeDiag is set, the subtree-to-subtree distances are kept in diagCost.
        private fun fillCosts(left: CompactTree, right: CompactTree, leftStart: Int, rightStart: Int, leftEnd: Int, rightEnd: Int, matching: Matching, storeDiag: Boolean) {
            // firstA and firstB are where the subtrees ending at leftEnd and rightEnd begin. Only
            // rows and columns in these ranges are written, with index 0 for the empty prefix.
            val firstA = startA[leftEnd]
            val firstB = startB[rightEnd]
            dist[0] = 0
            // Column 0 counts deletions: for firstA = 3 and leftEnd = 5, rows 3, 4 and 5 get 1, 2
            // and 3, because row 3 chains from row 0.
            for (row in firstA..leftEnd) {
                val prevRow = if (row == firstA) 0 else row - 1
                dist[row * width] = dist[prevRow * width] + 1
            }
            for (col in firstB..rightEnd) {
                val prevCol = if (col == firstB) 0 else col - 1
                dist[col] = dist[prevCol] + 1
            }
            for (row in firstA..leftEnd) {
                val prevRow = if (row == firstA) 0 else row - 1
                val rowBase = row * width
                val prevBase = prevRow * width
                val leftIdx = leftStart + row - 1
                val startOfRow = startA[row]
                // startRowBase is the row just before this row node's subtree, or row 0 if that
                // subtree begins the forest.
                val startRowBase = (if (startOfRow == firstA) 0 else startOfRow - 1) * width
                for (col in firstB..rightEnd) {
                    val prevCol = if (col == firstB) 0 else col - 1
                    val upCost = dist[prevBase + col] + 1
                    val leftCost = dist[rowBase + prevCol] + 1
                    var best = if (upCost < leftCost) upCost else leftCost

                    // Both prefixes are whole subtrees here, so their distance is final and, on
                    // the first pass, is saved as the subtree distance for this node pair.
                    if (startOfRow == firstA && startB[col] == firstB) {
                        val diag = dist[prevBase + prevCol] + costAt(left, right, leftIdx, rightStart + col - 1, matching)
                        best = if (diag < best) diag else best
                        dist[rowBase + col] = best
                        if (storeDiag) diagCost[rowBase + col] = best
                    } else {
                        // Otherwise the forest distance up to just before both subtrees is added
                        // to their stored subtree distance.
                        val prevColIdx = if (startB[col] == firstB) 0 else startB[col] - 1
                        val viaDiag = dist[startRowBase + prevColIdx] + diagCost[rowBase + col]
                        dist[rowBase + col] = if (viaDiag < best) viaDiag else best
                    }
                }
            }
        }

        // 0 for an existing or identical pair, 1 for a relabel, INFINITY when the pair is not allowed
        private fun costAt(left: CompactTree, right: CompactTree, leftIdx: Int, rightIdx: Int, matching: Matching): Int {
            val matched = matching.leftMatchOf(leftIdx)
            if (matched == rightIdx) return 0
            if (matched != -1 || matching.hasRightMatch(rightIdx)) return INFINITY
            if (left.symbolOf(leftIdx) != right.symbolOf(rightIdx)) return INFINITY
            return if (left.sameText(right, leftIdx, rightIdx)) 0 else 1
        }

        // Collects, in ascending order, the highest position for each distinct subtree start
        private fun uniqueRuns(starts: IntArray, count: Int, out: IntArray): Int {
            // Starts are treated as lying in 1..count, so only that part of seen is cleared.
            seen.fill(false, 0, count + 1)
            var found = 0
            // Scanning downward makes the first position met for each start its highest. For
            // example, starts 1, 2, 1 at positions 1, 2, 3 give 3 then 2, which is reversed below
            // to 2, 3, and the count is 2.
            for (i in count downTo 1) {
                val start = starts[i]
                if (!seen[start]) {
                    seen[start] = true
                    out[found++] = i
                }
            }
            var lo = 0
            var hi = found - 1
            while (lo < hi) {
                val tmp = out[lo]
                out[lo] = out[hi]
                out[hi] = tmp
                lo++
                hi--
            }
            return found
        }
    }

    companion object {
        private const val INFINITY = 1_000_000
    }
}
