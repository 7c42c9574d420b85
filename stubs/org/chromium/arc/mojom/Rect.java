/*
 * Stand-in for the generated bridge struct Rect.
 */
package org.chromium.arc.mojom;

public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
