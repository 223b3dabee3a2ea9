/*
 * Hands out listeners that take two orderings of ids and mark the ids whose relative order is kept
 * between them, found as a longest increasing subsequence of positions.
 */
package app.diff

class LisMarkerFactory : ListenerProvider {

    override fun listenerFor(size: Int): ListenerProvider.ChangeListener = LisMarker(size)

    // Marks the ids of the longest run of previous entries whose positions in current are increasing.
    private class LisMarker(size: Int) : ListenerProvider.ChangeListener {

        // Indexed by the values stored in current, so size must be at least the largest such
        // value.
        private val positionOf = IntArray(size + 1)
        private var tailValues = IntArray(32)
        private var tailIndices = IntArray(32)
        private var predecessors = IntArray(32)

        override fun onChanged(
            previous: IntList,
            current: IntList,
            ids: IntArray,
            marked: BooleanArray
        ) {
            val previousSize = previous.size
            val currentSize = current.size
            if (previousSize == 0 || currentSize == 0) return

            // Every id mapped from previous is expected to appear in current, because its position
            // is read from this table.
            for (i in 0 until currentSize) {
                positionOf[current[i]] = i
            }

            // predecessors is indexed by position in previous, so all three buffers grow to at
            // least previousSize.
            if (previousSize > tailValues.size) {
                val grown = maxOf(previousSize, tailValues.size shl 1)
                tailValues = tailValues.copyOf(grown)
                tailIndices = tailIndices.copyOf(grown)
                predecessors = predecessors.copyOf(grown)
            }

            var tailLength = 0
            // tailValues[l] holds the smallest ending position of an increasing run of length l +
            // 1, and the search finds the first tail not below value, so runs are strictly
            // increasing; for positions 2, 0, 1, 3 the tails end as 0, 1, 3 and the run is entries
            // 1, 2, 3.
            for (i in 0 until previousSize) {
                val value = positionOf[ids[previous[i]]]
                var lo = 0
                var hi = tailLength
                while (lo < hi) {
                    val mid = (lo + hi) ushr 1
                    if (tailValues[mid] < value) lo = mid + 1 else hi = mid
                }
                tailValues[lo] = value
                tailIndices[lo] = i
                predecessors[i] = if (lo > 0) tailIndices[lo - 1] else -1
                if (lo == tailLength) tailLength++
            }

            // Follows predecessor links back from the end of the longest run and marks its ids in
            // reverse order.
            var cursor = if (tailLength > 0) tailIndices[tailLength - 1] else -1
            while (cursor >= 0) {
                marked[ids[previous[cursor]]] = true
                cursor = predecessors[cursor]
            }
        }
    }
}
