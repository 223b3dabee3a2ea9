package app.diff

class LongList(initialCapacity: Int = 16) {
    private var data = if (initialCapacity <= 0) EMPTY else LongArray(initialCapacity)
    var size = 0; private set

    val isNotEmpty get() = size > 0
    operator fun get(index: Int): Long = data[index]

    fun add(value: Long) {
        if (size == data.size) {
            // This uses the same growth rule as IntList: below 8 slots the array jumps to 16,
            // otherwise it grows by half.
            val newCapacity = if (data.size < 8) 16 else data.size + (data.size ushr 1)
            data = data.copyOf(newCapacity)
        }
        data[size++] = value
    }

    // Packs two ints into one long: hi in the upper 32 bits, lo in the lower 32 bits
    fun addPair(hi: Int, lo: Int) = add(hi.toLong() shl 32 or (lo.toLong() and 0xFFFFFFFFL))

    companion object {
        private val EMPTY = LongArray(0)
        // These undo addPair. Masking lo there keeps a negative value from filling the upper half,
        // so addPair(1, -1) stores 0x1_FFFFFFFF, and high and low return 1 and -1.
        fun high(value: Long): Int = (value ushr 32).toInt()
        fun low(value: Long): Int = value.toInt()
    }
}
