/*
 * Stand-in for the device's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves. Only the two fills the game calls. The alpha of the ARGB colour blends over what is
 * already drawn: the shape is scanned into rows of pixels and drawn with drawRGB and processAlpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argb);
    }

    /** Even-odd scanline fill, sampled at pixel centres. */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        top = Math.max(top, g.getClipY());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        int left = g.getClipX();
        int right = g.getClipX() + g.getClipWidth();
        double[] cross = new double[n];
        for (int y = top; y < bottom; y++) {
            double cy = y + 0.5;
            int count = 0;
            for (int i = 0; i < n; i++) {
                int ax = xs[xOffset + i], ay = ys[yOffset + i];
                int bx = xs[xOffset + (i + 1) % n], by = ys[yOffset + (i + 1) % n];
                if ((ay <= cy) != (by <= cy)) {
                    cross[count++] = ax + (cy - ay) * (bx - ax) / (by - ay);
                }
            }
            java.util.Arrays.sort(cross, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                int from = Math.max(left, (int) Math.ceil(cross[k] - 0.5));
                int to = Math.min(right, (int) Math.ceil(cross[k + 1] - 0.5));
                if (to > from) {
                    int[] row = new int[to - from];
                    java.util.Arrays.fill(row, argb);
                    g.drawRGB(row, 0, row.length, from, y, row.length, 1, true);
                }
            }
        }
    }
}
