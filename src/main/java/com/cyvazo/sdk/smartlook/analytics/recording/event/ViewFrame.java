/*
 * A plain mutable rectangle. The copy constructor duplicates another frame's values, so later
 * changes to one frame never reach the other.
 */
package com.cyvazo.sdk.smartlook.analytics.recording.event;

/**
 * A rectangle on the screen, in pixels: position x, y and size w, h.
 */
public class ViewFrame {

    public int x;
    public int y;
    public int w;
    public int h;

    public ViewFrame() {
    }

    public ViewFrame(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * A null other throws NullPointerException.
     */
    public ViewFrame(ViewFrame other) {
        this(other.x, other.y, other.w, other.h);
    }
}
