/*
 * Stand-in for the generated bridge struct CompositionSegment: a styled part of composing text.
 */
package org.chromium.arc.mojom;

public final class CompositionSegment {
    public int startOffset;
    public int endOffset;
    public int style;
}
