/*
 * Supplies a root node together with the raw bytes of the parsed source.
 */
package app.diff;

/**
 * The parser's result, handed in by the library's caller.
 */
public interface ParseTree {
    TreeNode rootNode();

    byte[] sourceBytes();
}
