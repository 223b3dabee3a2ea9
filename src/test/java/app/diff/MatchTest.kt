/*
 * Exercises the matching side: recording node pairs between two trees, letting the diff engine
 * pair what lies below two roots, and marking which matched entries kept their relative order.
 * Indexes in the comments are post-order positions in each built tree.
 */
package app.diff

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MatchTest {
    private val symbols = SymbolTable()

    private fun build(text: String) = CompactTree.build(parse(text), symbols)

    @Test
    fun matchingRecordsPairs() {
        // left: a0 b1 line2 c3 line4 document5; right: x0 line1 a2 b3 line4 document5
        val left = build("a b\nc")
        val right = build("x\na b")
        val matching = Matching(left.nodeCount, right.nodeCount)
        // pair succeeds only while both nodes are free; the next two calls fail because left 1 and
        // right 3 are taken.
        assertTrue(matching.pair(1, 3))
        assertFalse(matching.pair(1, 0))
        assertFalse(matching.pair(0, 3))
        // Pairs the subtrees node by node from their starts, left 0, 1, 2 to right 2, 3, 4; the
        // existing 1-3 pair stays, so three in all.
        matching.matchSubtree(left, right, 2, 4)
        assertEquals(3, matching.count)
        assertEquals(listOf(2, 3, 4), (0..2).map(matching::leftMatchOf))
        assertEquals(2, matching.rightMatchOf(4))
        assertTrue(matching.isMarked(2))
        assertFalse(matching.isMarked(0))
        assertFalse(matching.hasRightMatch(0))
        // Indexes past the end or below zero read as -1 rather than throwing.
        assertEquals(-1, matching.leftMatchOf(6))
        assertEquals(-1, matching.rightMatchOf(-1))
    }

    @Test
    fun diffEngineRefinesAMatching() {
        // left: a0 b1 c2 line3 document4; right: a0 z1 c2 d3 line4 document5
        val left = build("a b c")
        val right = build("a z c d")
        val matching = Matching(left.nodeCount, right.nodeCount)
        DiffEngine().getListener().onSegment(left, right, 4, 5, matching)
        // b is paired with z, d stays unpaired, and the roots passed in are not paired themselves.
        assertEquals(listOf(0, 1, 2, 4, -1), (0..4).map(matching::leftMatchOf))
        assertFalse(matching.hasRightMatch(3))

        val untouched = Matching(left.nodeCount, right.nodeCount)
        // Passing 4 to the constructor makes the same segment pair nothing.
        DiffEngine(4).getListener().onSegment(left, right, 4, 5, untouched)
        assertEquals(0, untouched.count)
    }

    /**
     * ids is the identity, so marked is indexed by entry value and the result lists the marked
     * entries.
     */
    private fun marks(previous: List<Int>, current: List<Int>, listener: ListenerProvider.ChangeListener): List<Int> {
        val marked = BooleanArray(current.size)
        val ids = IntArray(current.size) { it }
        val old = IntList().apply { previous.forEach(::add) }
        val new = IntList().apply { current.forEach(::add) }
        listener.onChanged(old, new, ids, marked)
        return marked.indices.filter { marked[it] }
    }

    @Test
    fun lisMarksTheEntriesThatKeptTheirOrder() {
        val listener = LisMarkerFactory().listenerFor(40)
        // entry 0 sits at position 2, entry 1 at 0, entry 2 at 1, entry 3 at 3
        assertEquals(listOf(1, 2, 3), marks(listOf(0, 1, 2, 3), listOf(1, 2, 0, 3), listener))
        assertEquals(emptyList<Int>(), marks(emptyList(), listOf(0), listener))
        val moved = (1 until 40).toList() + 0
        assertEquals((1 until 40).toList(), marks((0 until 40).toList(), moved, listener))
    }
}
