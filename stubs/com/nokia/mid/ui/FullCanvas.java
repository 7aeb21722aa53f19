/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * A Canvas that covers the whole screen; MIDP's full-screen mode passes the soft keys to
 * keyPressed as -6 (left) and -7 (right), the codes MainCanvas.keyToMask expects.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    /**
     * This stub allows addCommand, unlike Nokia's FullCanvas, which throws IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
