/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 * Only what the game calls: a DirectGraphics view of a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
