/*
 * Stores ints in a growable array that serves as a list, as a stack through add and pop, and as a
 * sortable set of ids. sortBy reorders the stored values by looking each one up in a key array. It
 * uses one shared IntSorter that runs quicksort with a depth budget, switches to heapsort when the
 * budget runs out, and finishes short ranges with insertion sort.
 */
package app.diff

class IntList(initialCapacity: Int = 16) {
    /**
     * A non-positive capacity shares the empty array, and the first add then grows it to 16.
     */
    private var data = if (initialCapacity <= 0) EMPTY else IntArray(initialCapacity)
    var size = 0; private set

    val isEmpty get() = size == 0
    val isNotEmpty get() = size > 0
    operator fun get(index: Int): Int = data[index]

    fun add(value: Int) {
        ensureCapacity(size + 1)
        data[size++] = value
    }

    /**
     * Elements from index onward shift one place right.
     */
    fun insert(index: Int, value: Int) {
        ensureCapacity(size + 1)
        val moved = size - index
        if (moved > 0) data.copyInto(data, index + 1, index, index + moved)
        data[index] = value
        size++
    }

    fun pop(): Int = data[--size]

    /**
     * Later elements shift one place left to close the gap.
     */
    fun removeAt(index: Int): Int {
        val value = data[index]
        val rest = size - index - 1
        if (rest > 0) data.copyInto(data, index, index + 1, index + 1 + rest)
        size--
        return value
    }

    fun remove(value: Int): Boolean {
        val found = indexOf(value)
        if (found < 0) return false
        removeAt(found)
        return true
    }

    fun indexOf(value: Int): Int {
        for (i in 0 until size) if (data[i] == value) return i
        return -1
    }

    /**
     * Only size is reset, and the buffer keeps its capacity for reuse.
     */
    fun clear() {
        size = 0
    }

    // Sorts the stored ids by keys[id] (introsort with a depth limit)
    fun sortBy(keys: LongArray) {
        if (size <= 1) return
        // The budget is twice floor(log2(size)): for size 100 that is 2 * 6 = 12 partition levels
        // before heapsort takes over.
        val depth = 2 * (31 - Integer.numberOfLeadingZeros(size))
        sorter.quickSort(data, keys, 0, size - 1, depth)
    }

    private fun ensureCapacity(minCapacity: Int) {
        if (minCapacity <= data.size) return
        // Small buffers jump to 16 and larger ones grow by half, so 16 becomes 24 and 24 becomes
        // 36.
        val newCapacity = maxOf(minCapacity, if (data.size < 8) 16 else data.size + (data.size ushr 1))
        data = data.copyOf(newCapacity)
    }

    private class IntSorter {
        fun quickSort(ids: IntArray, keys: LongArray, left: Int, right: Int, depth: Int) {
            var lo = left
            var hi = right
            var budget = depth
            // Ranges of 17 or more elements are partitioned, and shorter ones fall through to
            // insertion sort.
            while (hi - lo > 16) {
                if (budget == 0) {
                    heapSort(ids, keys, lo, hi)
                    return
                }
                budget--
                val pivot = keys[medianOf3(ids, keys, lo, (lo + hi) ushr 1, hi)]
                var i = lo
                var j = hi
                // Keys equal to the pivot stop both scans and get swapped, which tends to keep
                // partitions balanced when many keys are equal.
                while (i <= j) {
                    while (keys[ids[i]] < pivot) i++
                    while (keys[ids[j]] > pivot) j--
                    if (i <= j) {
                        val tmp = ids[i]; ids[i] = ids[j]; ids[j] = tmp
                        i++; j--
                    }
                }
                // Recursion goes into the smaller side and the loop continues on the larger one,
                // which keeps the call depth logarithmic.
                if (j - lo < hi - i) {
                    if (lo < j) quickSort(ids, keys, lo, j, budget)
                    lo = i
                } else {
                    if (i < hi) quickSort(ids, keys, i, hi, budget)
                    hi = j
                }
            }
            insertionSort(ids, keys, lo, hi)
        }

        // Returns the id whose key is the median of the three positions
        private fun medianOf3(ids: IntArray, keys: LongArray, a: Int, b: Int, c: Int): Int {
            val ka = keys[ids[a]]
            val kb = keys[ids[b]]
            val kc = keys[ids[c]]
            // With keys 5, 2, 9 at a, b, c, ka <= kb fails and ka <= kc holds, so ids[a], with key
            // 5, is returned.
            return when {
                ka <= kb -> if (kb <= kc) ids[b] else if (ka <= kc) ids[c] else ids[a]
                ka <= kc -> ids[a]
                kb <= kc -> ids[c]
                else -> ids[b]
            }
        }

        private fun insertionSort(ids: IntArray, keys: LongArray, from: Int, to: Int) {
            for (i in from + 1..to) {
                val id = ids[i]
                val key = keys[id]
                var j = i - 1
                while (j >= from && keys[ids[j]] > key) {
                    ids[j + 1] = ids[j]
                    j--
                }
                ids[j + 1] = id
            }
        }

        private fun heapSort(ids: IntArray, keys: LongArray, from: Int, to: Int) {
            val count = to - from + 1
            // Builds a max-heap over the range, then repeatedly moves the largest key to the end
            // of the shrinking heap.
            for (i in count / 2 - 1 downTo 0) siftDown(ids, keys, from, count, i)
            for (end in count - 1 downTo 1) {
                val tmp = ids[from]
                ids[from] = ids[from + end]
                ids[from + end] = tmp
                siftDown(ids, keys, from, end, 0)
            }
        }

        private fun siftDown(ids: IntArray, keys: LongArray, from: Int, count: Int, root: Int) {
            var node = root
            while (true) {
                // Children of node lie at 2 * node + 1 and 2 * node + 2, relative to from.
                val child = node shl 1 or 1
                if (child >= count) return
                var largest = node
                if (keys[ids[from + largest]] < keys[ids[from + child]]) largest = child
                if (child + 1 < count && keys[ids[from + largest]] < keys[ids[from + child + 1]]) largest = child + 1
                if (largest == node) return
                val tmp = ids[from + node]
                ids[from + node] = ids[from + largest]
                ids[from + largest] = tmp
                node = largest
            }
        }
    }

    companion object {
        /**
         * One sorter serves all lists, and since it has no fields, sharing it shares no state.
         */
        private val sorter = IntSorter()
        private val EMPTY = IntArray(0)
    }
}
