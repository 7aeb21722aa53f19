import javax.microedition.lcdui.Graphics;

/**
 * Drawn over the story text and the head-card slide. Both wait for the 0 key once the text box
 * has shown its whole page, so the overlay is the hint that says so, as TextPanel draws it under
 * a finished page.
 */
public final class Overlay {
    public static final void draw(Graphics g) {
        TextPanel box = Game.textBox;
        // lineSegments is null until text is set; the hint shows only once the page is finished.
        if (box != null && box.lineSegments != null && box.isAtEnd()) {
            g.setColor(14271099);
            // 88 is the centre of the 176-pixel screen; 206 sits just above the bottom edge at
            // 208.
            g.drawString("按0键继续", 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
