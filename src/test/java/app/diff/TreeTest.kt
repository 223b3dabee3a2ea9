/*
 * Checks how a parse tree is flattened into post-order arrays and what each per-node query
 * returns. It also covers comparing nodes across two trees and finding the node that covers a
 * range.
 */
package app.diff

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TreeTest {
    private fun build(text: String, symbols: SymbolTable = SymbolTable()) = CompactTree.build(parse(text), symbols)

    private fun children(tree: CompactTree, i: Int) = (tree.offsetOf(i) until tree.endOffsetOf(i)).map { tree.childList[it] }

    @Test
    fun buildSkipsMissingAndExtraChildren() {
        val pair = Node("pair", 0, 2, listOf(Node("id", 0, 1), Node("id", 1, 1, missing = true), Node("id", 1, 2)))
        val group = Node("group", 3, 5, listOf(Node("id", 3, 5, extra = true)))
        val root = Node("root", 0, 5, listOf(pair, Node("junk", 2, 3, extra = true), group))
        val tree = CompactTree.build(Source("ab cd", root), SymbolTable())

        // The missing id, the extra junk node and group's only child are dropped, leaving id0 id1
        // pair2 group3 root4.
        assertEquals(5, tree.nodeCount)
        assertEquals(listOf(2, 2, 4, 4, -1), (0..4).map(tree::parentOf))
        assertEquals(listOf(0, 1), children(tree, 2))
        assertEquals(listOf(2, 3), children(tree, 4))
        // depthOf counts up from the deepest leaf below, so group, left childless, is 0 and the
        // root is 2.
        assertEquals(listOf(0, 0, 1, 0, 2), (0..4).map(tree::depthOf))
        // Leftmost post-order index in each subtree; childless group starts at itself.
        assertEquals(listOf(0, 1, 0, 3, 0), (0..4).map(tree::subtreeStartOf))
        // Only the two kept ids carry text; group spans 'cd' yet reads empty, with length 0.
        assertEquals(listOf("a", "b", "", "", ""), (0..4).map(tree::textOf))
        assertEquals(0, tree.lengthOf(3))
    }

    @Test
    fun walkATree() {
        // post-order: a0 b1 line2 c3 line4 document5
        val tree = build("a b\nc")
        assertEquals(2, tree.lastDepth)
        assertEquals(listOf(2, 4), children(tree, 5))
        // Each value equals the node's position among its siblings here.
        assertEquals(listOf(0, 1, 0, 0, 1), (0..4).map(tree::fieldIdOf))
        assertEquals(2, tree.descendantCount(2))
        assertEquals(3, tree.subtreeSize(2))
        assertTrue(tree.isDescendantOf(1, 2))
        assertFalse(tree.isDescendantOf(3, 2))
        // isDescendantOf is strict, while isDescendantOrSelf also admits the node itself.
        assertFalse(tree.isDescendantOf(2, 2))
        assertTrue(tree.isDescendantOrSelf(2, 2))
    }

    @Test
    fun compareNodesOfTwoTrees() {
        val symbols = SymbolTable()
        val left = build("a b\nx", symbols)
        val right = build("y\na b\na c\nb a", symbols)
        // lines of right end at 1, 4, 7 and 10
        assertTrue(left.sameSubtree(right, 2, 4))
        // 'a c' differs from 'a b' in text, 'b a' in order and 'y' in shape.
        assertFalse(left.sameSubtree(right, 2, 7))
        assertFalse(left.sameSubtree(right, 2, 10))
        assertFalse(left.sameSubtree(right, 2, 1))
        assertTrue(left.sameText(right, 0, 2))
        assertFalse(left.sameText(right, 0, 0))
        // Lines 'a b' and 'y' count as the same text even though their words differ.
        assertTrue(left.sameText(right, 2, 1))
    }

    @Test
    fun findCoveringPrefersTheSmallestSpanThenTheOuterNode() {
        // post-order: a0 bc1 line2 d3 line4 document5
        val tree = build("a bc\nd")
        assertEquals(1, tree.findCovering(2, 3))
        assertEquals(2, tree.findCovering(0, 3))
        // Word d and its line both span 5..6; the tie goes to the outer line.
        assertEquals(4, tree.findCovering(5, 6))
        assertEquals(5, tree.findCovering(3, 6))
        // A range past the end of the text is covered by nothing.
        assertEquals(-1, tree.findCovering(5, 9))
    }

    @Test
    fun symbolTableNamesNodeTypes() {
        val symbols = SymbolTable()
        val names = (0 until 70).map { "kind$it" }
        assertEquals(names.indices.toList(), names.map(symbols::intern))
        assertEquals(3, symbols.intern("kind3"))
        assertEquals(70, symbols.intern("type_identifier"))
        assertTrue(symbols.isNamed(70))
        // Ids follow first-seen order, so type_identifier after 70 names gets 70; it is named
        // while kind69 is not.
        assertFalse(symbols.isNamed(69))
        assertFalse(SymbolTable.isNamedKind("number_identifier"))
        assertFalse(SymbolTable.isNamedKind("string_literal"))
        assertTrue(SymbolTable.isNamedKind("label"))
    }
}
