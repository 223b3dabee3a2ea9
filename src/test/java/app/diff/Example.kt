/*
 * Runs a small diff of two texts end to end. Each text is parsed into lines and words, and
 * flattened into a post-order tree through one shared symbol table. A Matching is seeded with the
 * roots and identical lines, and the edit-distance engine fills in the rest. All pairs and
 * unmatched nodes are printed, then matched lines that fell outside the order-keeping run are
 * printed as moved.
 */
package app.diff

// The caller's part: a parse tree over lines of words, as a parser would hand it in.
class Node(
    private val type: String,
    private val start: Int,
    private val end: Int,
    private val children: List<TreeNode> = emptyList(),
    private val missing: Boolean = false,
    private val extra: Boolean = false
) : TreeNode {
    override fun children() = children
    override fun isMissing() = missing
    override fun isExtra() = extra
    override fun type() = type
    override fun startByte() = start
    override fun endByte() = end
    override fun spanStart() = start
    override fun spanEnd() = end
}

class Source(private val text: String, private val root: TreeNode) : ParseTree {
    override fun rootNode() = root
    override fun sourceBytes() = text.toByteArray()
}

// A "document" of "line" nodes, each holding a "word" leaf per run of non-blanks (ASCII text).
fun parse(text: String): ParseTree {
    // Offset of the current line in the whole text; each step adds the line length plus one for
    // the newline that split removed.
    var lineStart = 0
    val lines = text.split('\n').map { line ->
        val words = Regex("\\S+").findAll(line)
            .map { Node("word", lineStart + it.range.first, lineStart + it.range.last + 1) }.toList()
        Node("line", lineStart, lineStart + line.length, words).also { lineStart += line.length + 1 }
    }
    return Source(text, Node("document", 0, text.length, lines))
}

fun main() {
    val oldText = "the quick fox\njumps over\nthe lazy dog"
    val newText = "jumps over\nthe quick red fox\nthe lazy dog"
    // One table serves both builds, so a type name gets the same id in each tree.
    val symbols = SymbolTable()
    val old = CompactTree.build(parse(oldText), symbols)
    val new = CompactTree.build(parse(newText), symbols)
    // Interning a name already seen returns its existing id, so this maps each id back to its
    // name.
    val typeOf = listOf("document", "line", "word").associateBy(symbols::intern)
    fun describe(tree: CompactTree, text: String, i: Int) =
        "${typeOf[tree.symbolOf(i)]} '${text.substring(tree.startOf(i), tree.endOf(i)).replace('\n', '/')}'"
    // The root is the last post-order index; its children sit in childList between its two
    // offsets.
    fun linesOf(tree: CompactTree) =
        (tree.offsetOf(tree.lastIndex) until tree.endOffsetOf(tree.lastIndex)).map { tree.childList[it] }

    // The roots pair, then identical lines wholesale; the edit distance pairs what is left.
    val matching = Matching(old.nodeCount, new.nodeCount)
    matching.pair(old.lastIndex, new.lastIndex)
    for (i in linesOf(old)) {
        // Skipping new lines already paired stops two identical old lines from claiming one new
        // line; a line with no twin is left for the engine.
        val j = linesOf(new).firstOrNull { !matching.hasRightMatch(it) && old.sameSubtree(new, i, it) } ?: continue
        matching.matchSubtree(old, new, i, j)
    }
    DiffEngine().getListener().onSegment(old, new, old.lastIndex, new.lastIndex, matching)

    // The matched lines that kept their order are marked; the others moved.
    val previous = IntList()
    val current = IntList()
    linesOf(old).filter(matching::hasLeftMatch).forEach(previous::add)
    linesOf(new).filter(matching::hasRightMatch).forEach(current::add)
    val kept = BooleanArray(new.nodeCount)
    // The third argument maps each old node to its new partner or -1; kept is indexed by new node,
    // hence its size.
    LisMarkerFactory().listenerFor(new.nodeCount)
        .onChanged(previous, current, IntArray(old.nodeCount, matching::leftMatchOf), kept)

    for (i in 0 until old.nodeCount) {
        if (matching.hasLeftMatch(i)) println("paired ${describe(old, oldText, i)} -> ${describe(new, newText, matching.leftMatchOf(i))}")
    }
    (0 until old.nodeCount).filterNot(matching::hasLeftMatch).forEach { println("only old: ${describe(old, oldText, it)}") }
    (0 until new.nodeCount).filterNot(matching::hasRightMatch).forEach { println("only new: ${describe(new, newText, it)}") }
    (0 until current.size).map { current[it] }.filterNot { kept[it] }.forEach { println("moved: ${describe(new, newText, it)}") }
    val start = newText.indexOf("quick red")
    // No single word spans 'quick red', so the smallest covering node is its line.
    println("covering 'quick red': ${describe(new, newText, new.findCovering(start, start + 9))}")
}
