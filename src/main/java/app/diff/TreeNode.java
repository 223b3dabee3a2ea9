/*
 * Describes one parse-tree node: its children, type name, error-recovery flags, and two pairs of
 * start and end offsets.
 */
package app.diff;

import java.util.List;

/**
 * A node of the caller's parse tree. Missing and extra nodes are the parser's error recovery.
 */
public interface TreeNode {
    List<TreeNode> children();

    boolean isMissing();

    boolean isExtra();

    String type();

    int startByte();

    int endByte();

    int spanStart();

    int spanEnd();
}
