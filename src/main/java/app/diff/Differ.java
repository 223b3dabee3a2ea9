/*
 * Declares one operation that turns two trees and a Matching into an EditAction list.
 */
package app.diff;

import com.c0x12c.impact.diff.EditAction;

import java.util.List;

public interface Differ {
    List<EditAction> diff(CompactTree source, CompactTree target, Matching matching);
}
