/*
 * Stand-in for the generated bridge struct Range.
 */
package org.chromium.arc.mojom;

public final class Range {
    public int start;
    public int end;
}
