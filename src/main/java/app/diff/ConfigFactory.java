/*
 * Declares one operation that builds a Matching from two CompactTree inputs.
 */
package app.diff;

public interface ConfigFactory {
    Matching createConfig(CompactTree treeA, CompactTree treeB);
}
