/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
 * Only what the game uses: a Canvas that runs full screen, so the soft keys (-6 / -7) reach it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
