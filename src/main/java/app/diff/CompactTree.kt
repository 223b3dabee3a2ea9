/*
 * Flattens a parse tree into parallel arrays indexed by post-order position, so each node's
 * subtree is the contiguous index range from its subtree start up to itself, and the root is the
 * last index. Builder.build counts the kept nodes and child edges, dropping missing and extra
 * nodes. It then walks the tree again with an explicit frame stack and fills the per-node arrays,
 * the child list with its offsets, the heights and two independent subtree hashes. The query
 * methods answer ancestry, size, text and equality questions with array reads, and sameSubtree and
 * findCovering compare nodes across trees or against byte spans.
 */
package app.diff

import java.util.Arrays

/**
 * Every array holds one entry per node except offsets, which has one extra entry so that
 * offsets[i] and offsets[i + 1] bound node i's children in childList; textStarts and textEnds are
 * clamped byte offsets into source, while spanStarts and spanEnds are copied unchanged from the
 * parse node.
 */
class CompactTree private constructor(
    private val symbols: SymbolTable,
    private val source: ByteArray,
    private val symbolIds: IntArray,
    private val parents: IntArray,
    private val fieldIds: IntArray,
    private val offsets: IntArray,
    val childList: IntArray,
    private val depths: IntArray,
    private val subtreeStarts: IntArray,
    private val textStarts: IntArray,
    private val textEnds: IntArray,
    private val spanStarts: IntArray,
    private val spanEnds: IntArray,
    val hashes: LongArray,
    private val altHashes: LongArray
) {
    val nodeCount: Int get() = symbolIds.size
    val lastIndex: Int get() = nodeCount - 1
    /**
     * The root is emitted last, so this is the root's height, with leaves at 0 and -1 for an empty
     * tree.
     */
    val lastDepth: Int get() = if (nodeCount == 0) -1 else depths[lastIndex]
    /**
     * Only an estimate: 56 bytes covers ten Int and two Long per-node arrays, plus four bytes per
     * child-list entry and the source bytes; array headers and the spare offsets entry are not
     * counted.
     */
    val memoryFootprint: Long get() = nodeCount * 56L + childList.size * 4L + source.size

    fun symbolOf(index: Int): Int = symbolIds[index]

    fun isNamed(index: Int): Boolean = symbols.isNamed(symbolIds[index])

    fun startOf(index: Int): Int = spanStarts[index]

    fun endOf(index: Int): Int = spanEnds[index]

    fun textOf(index: Int): String {
        // Only nodes with no kept children return text here.
        if (!isLeaf(index)) return ""
        val start = textStarts[index]
        val end = textEnds[index]
        // Empty ranges give an empty string; otherwise the clamped byte range is decoded as UTF-8.
        return if (end <= start) "" else String(source, start, end - start, Charsets.UTF_8)
    }

    fun parentOf(index: Int): Int = parents[index]

    fun fieldIdOf(index: Int): Int = fieldIds[index]

    fun offsetOf(index: Int): Int = offsets[index]

    fun endOffsetOf(index: Int): Int = offsets[index + 1]

    fun lengthOf(index: Int): Int = offsets[index + 1] - offsets[index]

    /**
     * A node is a leaf when it has no kept children, even if its parse node had only missing or
     * extra ones.
     */
    fun isLeaf(index: Int): Boolean = offsets[index] == offsets[index + 1]

    /**
     * This is a height, not a distance from the root: leaves are 0 and a parent is one more than
     * its tallest child.
     */
    fun depthOf(index: Int): Int = depths[index]

    fun subtreeStartOf(index: Int): Int = subtreeStarts[index]

    /**
     * Post-order puts a subtree in the contiguous range from subtreeStart to index, so a node at 7
     * whose subtree starts at 4 has size 4 and descendant count 3.
     */
    fun subtreeSize(index: Int): Int = index - subtreeStarts[index] + 1

    fun descendantCount(index: Int): Int = index - subtreeStarts[index]

    /**
     * The range test relies on that contiguity; the upper bound is exclusive, so a node is not its
     * own descendant.
     */
    fun isDescendantOf(index: Int, ancestor: Int): Boolean =
        index >= subtreeStarts[ancestor] && index < ancestor

    fun isDescendantOrSelf(index: Int, ancestor: Int): Boolean =
        index >= subtreeStarts[ancestor] && index <= ancestor

    /**
     * Only leaves contribute text and an internal node counts as empty, so two internal nodes, or
     * an internal node and an empty leaf, compare equal here.
     */
    fun sameText(other: CompactTree, index: Int, otherIndex: Int): Boolean {
        val start = textStarts[index]
        val end = if (isLeaf(index)) textEnds[index] else start
        val otherStart = other.textStarts[otherIndex]
        val otherEnd = if (other.isLeaf(otherIndex)) other.textEnds[otherIndex] else otherStart
        val length = end - start
        if (length != otherEnd - otherStart) return false
        if (length == 0) return true
        // Compares raw bytes from each tree's own source buffer without decoding them.
        return Arrays.equals(source, start, end, other.source, otherStart, otherEnd)
    }

    /**
     * The size and both hashes reject most mismatches cheaply; the walk below then confirms
     * equality, since matching hashes do not prove it.
     */
    fun sameSubtree(other: CompactTree, index: Int, otherIndex: Int): Boolean {
        val size = subtreeSize(index)
        if (size != other.subtreeSize(otherIndex)) return false
        if (hashes[index] != other.hashes[otherIndex]) return false
        if (altHashes[index] != other.altHashes[otherIndex]) return false
        val base = subtreeStarts[index]
        val otherBase = other.subtreeStarts[otherIndex]
        // Both subtrees are walked side by side in post-order; equal symbols and child counts at
        // every position also fix the same shape, because a post-order sequence with each node's
        // child count determines the tree.
        for (k in 0 until size) {
            val a = base + k
            val b = otherBase + k
            if (symbolIds[a] != other.symbolIds[b]) return false
            if (lengthOf(a) != other.lengthOf(b)) return false
            if (isLeaf(a) && !sameText(other, a, b)) return false
        }
        return true
    }

    /**
     * Linear scan over every node for the narrowest span that contains start through end; on a tie
     * in width the node with the larger subtree wins, so a parent sharing its only child's span is
     * chosen, and -1 means no node covers the range.
     */
    fun findCovering(start: Int, end: Int): Int {
        var best = -1
        var bestSpan = Int.MAX_VALUE
        var bestSize = -1
        for (i in 0 until nodeCount) {
            val spanStart = spanStarts[i]
            val spanEnd = spanEnds[i]
            if (spanStart <= start && spanEnd >= end) {
                val span = spanEnd - spanStart
                val size = subtreeSize(i)
                if (span < bestSpan || (span == bestSpan && size > bestSize)) {
                    bestSpan = span
                    bestSize = size
                    best = i
                }
            }
        }
        return best
    }

    companion object Builder {
        fun build(parse: ParseTree, symbols: SymbolTable): CompactTree {
            val root = parse.rootNode()

            // The first pass applies the same missing and extra filter as the second, so the
            // arrays and slots are sized exactly; both passes need children() to return the same
            // list each time.
            var total = 0
            var childTotal = 0
            run {
                val stack = ArrayDeque<TreeNode>(64)
                stack.addLast(root)
                while (stack.isNotEmpty()) {
                    val node = stack.removeLast()
                    total++
                    for (child in node.children()) {
                        if (child.isMissing() || child.isExtra()) continue
                        childTotal++
                        stack.addLast(child)
                    }
                }
            }

            val symbolIds = IntArray(total)
            val parents = IntArray(total) { -1 }
            val fieldIds = IntArray(total)
            val offsets = IntArray(total + 1)
            val childList = IntArray(childTotal)
            val depths = IntArray(total)
            val subtreeStarts = IntArray(total)
            val textStarts = IntArray(total)
            val textEnds = IntArray(total)
            val spanStarts = IntArray(total)
            val spanEnds = IntArray(total)
            val hashes = LongArray(total)
            val altHashes = LongArray(total)

            val source = parse.sourceBytes()
            val length = source.size

            // Nodes are emitted in post-order; each frame reserves a block of slots for its children's indices.
            val frames = ArrayDeque<BuildFrame>(64)
            // Each node reserves a block for its kept children exactly once, so the blocks never
            // overlap and together fill childTotal slots.
            val slots = IntArray(childTotal)
            var emitted = 0
            var nextSlot = 0
            // The root takes slot base 0 and its block is reserved first.
            frames.addLast(BuildFrame(root).also { nextSlot += it.childCount })

            while (frames.isNotEmpty()) {
                val frame = frames.last()
                val kids = frame.node.children()
                var descended = false
                // childCursor moves past skipped children and keeps its place, so a frame resumes
                // where it stopped once a child subtree finishes; one child is pushed per
                // iteration.
                while (frame.childCursor < kids.size) {
                    val child = kids[frame.childCursor++]
                    if (child.isMissing() || child.isExtra()) continue
                    val childFrame = BuildFrame(child, slotBase = nextSlot)
                    nextSlot += childFrame.childCount
                    frames.addLast(childFrame)
                    descended = true
                    break
                }
                if (descended) continue

                // All kept children have been emitted by now, so this node takes the next
                // post-order index.
                frames.removeLast()
                val index = emitted++
                val node = frame.node
                val symbol = symbols.intern(node.type())
                symbolIds[index] = symbol

                val itemCount = frame.childCount
                // A node whose children were all missing or extra becomes a leaf with an empty
                // text range instead of its own byte range.
                val removedLeaf = itemCount == 0 && node.children().isNotEmpty()
                // The start is clamped into the source and the end into start through length, so
                // text ranges are never inverted or out of bounds.
                val nodeStart = node.startByte().coerceIn(0, length)
                val nodeEnd = if (removedLeaf) nodeStart else node.endByte().coerceIn(nodeStart, length)
                textStarts[index] = nodeStart
                textEnds[index] = nodeEnd
                spanStarts[index] = node.spanStart()
                spanEnds[index] = node.spanEnd()

                // Offsets are filled in emission order, so childList is laid out node by node in
                // index order.
                offsets[index + 1] = offsets[index] + itemCount
                if (itemCount == 0) {
                    depths[index] = 0
                    subtreeStarts[index] = index
                    hashes[index] = hashBytes(symbol, source, nodeStart, nodeEnd)
                    altHashes[index] = hashBytesAlt(symbol, source, nodeStart, nodeEnd)
                } else {
                    var maxDepth = 0
                    // An internal hash is seeded from the symbol and the child count, then folds
                    // in each child hash in order, so reordering children changes it; all Long
                    // arithmetic wraps on overflow.
                    var h = mixHash(symbol * 0x9E3779B97F4A7C15uL.toLong() xor itemCount.toLong())
                    var ha = mixHashAlt(symbol * 0x517CC1B727220A95uL.toLong() xor (itemCount.toLong() shl 17))
                    val base = frame.slotBase
                    for (k in 0 until itemCount) {
                        val child = slots[base + k]
                        childList[offsets[index] + k] = child
                        parents[child] = index
                        // Records the child's position among its parent's kept children.
                        fieldIds[child] = k
                        // The first child's subtree starts earliest, so it gives the start of this
                        // node's contiguous range.
                        if (k == 0) subtreeStarts[index] = subtreeStarts[child]
                        if (depths[child] > maxDepth) maxDepth = depths[child]
                        h = mixHash(h * 31 + hashes[child])
                        ha = mixHashAlt(ha * 131 + altHashes[child])
                    }
                    depths[index] = maxDepth + 1
                    hashes[index] = h
                    altHashes[index] = ha
                }

                // The parent frame's emitted counter stores children in its block in order; the
                // root has no parent frame and keeps parent -1.
                if (frames.isNotEmpty()) {
                    val parent = frames.last()
                    slots[parent.slotBase + parent.emitted++] = index
                }
            }

            return CompactTree(
                symbols, source, symbolIds, parents, fieldIds, offsets, childList, depths,
                subtreeStarts, textStarts, textEnds, spanStarts, spanEnds, hashes, altHashes
            )
        }

        /**
         * childCursor indexes the raw children list, childCount counts only kept children, emitted
         * counts children already stored in slots, and slotBase is where this frame's block
         * begins.
         */
        private class BuildFrame(
            val node: TreeNode,
            var childCursor: Int = 0,
            val childCount: Int = countChildren(node),
            var emitted: Int = 0,
            val slotBase: Int = 0
        )

        private fun countChildren(node: TreeNode): Int {
            var count = 0
            for (child in node.children()) if (!child.isMissing() && !child.isExtra()) count++
            return count
        }

        /**
         * Seeds with the symbol and byte length, then folds in each byte as an unsigned value;
         * hashBytesAlt uses other constants and operations, so the two hashes rarely collide at
         * the same time.
         */
        private fun hashBytes(symbolId: Int, source: ByteArray, start: Int, end: Int): Long {
            var h = mixHash(symbolId * 0x9E3779B97F4A7C15uL.toLong() xor (end - start).toLong())
            for (k in start until end) {
                h = (h xor (source[k].toLong() and 0xFF)) * 0x9E3779B97F4A7C15uL.toLong()
            }
            return mixHash(h)
        }

        private fun hashBytesAlt(symbolId: Int, source: ByteArray, start: Int, end: Int): Long {
            var h = mixHashAlt(symbolId * 0x517CC1B727220A95uL.toLong() xor ((end - start).toLong() shl 13))
            for (k in start until end) {
                h = (h * 131) xor ((source[k].toLong() and 0xFF) + 0x517CC1B727220A95uL.toLong())
            }
            return mixHashAlt(h)
        }

        // SplitMix64-style finalizer.
        private fun mixHash(value: Long): Long {
            var v = value + 0x9E3779B97F4A7C15uL.toLong()
            v = (v xor (v ushr 30)) * 0xBF58476D1CE4E5B9uL.toLong()
            v = (v xor (v ushr 27)) * 0x94D049BB133111EBuL.toLong()
            return v xor (v ushr 31)
        }

        /**
         * A second finalizer with different shifts and multipliers, which keeps altHashes
         * independent of hashes.
         */
        private fun mixHashAlt(value: Long): Long {
            var v = value + 0x517CC1B727220A95uL.toLong()
            v = (v xor (v ushr 33)) * 0x94D049BB133111EBuL.toLong()
            v = (v xor (v ushr 29)) * 0xBF58476D1CE4E5B9uL.toLong()
            return v xor (v ushr 32)
        }
    }
}
