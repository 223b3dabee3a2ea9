/*
 * Checks the growable int list, the int ring queue, and the long list that packs two ints into one
 * entry.
 */
package app.diff

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PrimitivesTest {
    private fun IntList.toList() = (0 until size).map(::get)

    @Test
    fun intListEdits() {
        // A zero capacity makes every add go through growth.
        val list = IntList(0)
        listOf(1, 2, 3).forEach(list::add)
        list.insert(0, 9)
        assertEquals(listOf(9, 1, 2, 3), list.toList())
        assertEquals(3, list.pop())
        assertEquals(9, list.removeAt(0))
        assertTrue(list.remove(2))
        assertFalse(list.remove(7))
        // After pop, removeAt and remove, the list is just [1].
        assertEquals(0, list.indexOf(1))
        list.clear()
        assertTrue(list.isEmpty)
    }

    @Test
    fun intListSortsIdsByKey() {
        val ids = IntList()
        (0 until 40).reversed().forEach(ids::add)
        ids.sortBy(LongArray(40) { it.toLong() })
        assertEquals((0 until 40).toList(), ids.toList())

        val keys = LongArray(40) { (it % 3).toLong() }
        // Keys now repeat, so only key order and that no id was lost are checked, not the order
        // among ties.
        ids.sortBy(keys)
        assertEquals(keys.sorted(), ids.toList().map { keys[it] })
        assertEquals((0 until 40).toSet(), ids.toList().toSet())
    }

    @Test
    fun intQueueGrowsWithItsRingWrapped() {
        val queue = IntQueue(8)
        (0 until 6).forEach(queue::enqueue)
        // The head now sits at 4, so later adds wrap and exceed capacity 8 while wrapped.
        repeat(4) { queue.dequeue() }
        (6 until 20).forEach(queue::enqueue)
        assertEquals((4 until 20).toList(), List(queue.size) { queue.dequeue() })
        assertFalse(queue.isNotEmpty)
    }

    @Test
    fun longListPacksPairs() {
        val list = LongList(0)
        list.addPair(1, -1)
        list.add(-5)
        // The high int 1 fills the upper 32 bits and the low -1 the lower 32, which low()
        // sign-extends back.
        assertEquals(0x1_FFFFFFFFL, list[0])
        assertEquals(1, LongList.high(list[0]))
        assertEquals(-1, LongList.low(list[0]))
        assertEquals(-5, list[1])
    }
}
