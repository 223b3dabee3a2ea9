/*
 * Keeps a FIFO queue of ints in a ring buffer whose length is a power of two, so head and tail
 * wrap with a bit mask. When the buffer is full, enqueue doubles it and lays the items out from
 * index 0 in queue order.
 */
package app.diff

// Ring buffer of ints; capacity is always a power of two
class IntQueue(capacity: Int = 32) {
    /**
     * Capacities under 8 become 8, and 20 becomes 32.
     */
    private var buf = IntArray(nextPowerOfTwo(maxOf(8, capacity)))
    private var head = 0
    private var tail = 0
    @JvmField var size = 0

    val isNotEmpty get() = size > 0

    fun enqueue(value: Int) {
        if (size == buf.size) grow()
        buf[tail] = value
        tail = (tail + 1) and (buf.size - 1)
        size++
    }

    fun dequeue(): Int {
        val value = buf[head]
        head = (head + 1) and (buf.size - 1)
        size--
        return value
    }

    /**
     * The part from head to the end is copied first, then the wrapped part, which restores queue
     * order.
     */
    private fun grow() {
        val newBuf = IntArray(buf.size shl 1)
        val tailPart = buf.size - head
        buf.copyInto(newBuf, 0, head, head + tailPart)
        if (head > 0) buf.copyInto(newBuf, tailPart, 0, head)
        buf = newBuf
        head = 0
        tail = size
    }

    companion object {
        private fun nextPowerOfTwo(value: Int): Int {
            var v = value - 1
            v = v or (v ushr 1)
            v = v or (v ushr 2)
            v = v or (v ushr 4)
            v = v or (v ushr 8)
            v = v or (v ushr 16)
            return v + 1
        }
    }
}
