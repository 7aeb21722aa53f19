/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves:
 * only setARGBColor, the member the game calls. On MicroEmulator's graphics the colour goes to the
 * underlying AWT graphics with its alpha, so the next fill is translucent as on the phone.
 */
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
        // On any other Graphics the alpha is dropped and fills are opaque, unlike Nokia's
        // setARGBColor, which keeps it.
        if (graphics instanceof J2SEDisplayGraphics) {
            ((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argb, true));
        }
    }
}
