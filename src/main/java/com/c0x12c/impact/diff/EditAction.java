package com.c0x12c.impact.diff;

/**
 * One step of an edit script returned by a Differ.
 */
public interface EditAction {
}
