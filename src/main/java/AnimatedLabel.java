/*
 * Draws a one-line notice that slides in from the left, holds, then slides out, advancing one
 * frame per draw call; phase and frame carry that progress between calls, and phase 3 stops
 * drawing. With a color other than -1, a fixed prefix is drawn in black before the label in that
 * color.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedLabel {
    public String label = "\u5f97\u5230\u91d1\u94b11000";
    public int color = -1;
    public byte phase;

    public short frame;
    public AnimatedLabel(String label, int color) {
        this.label = label;
        this.color = color;
    }

    public final void draw(Graphics g, int y) {
        int x = 0;
        if (this.phase == 0) {
            // Phase 0 moves x from -100 in steps of 16, so frame 6 gives -4 and then the hold
            // phase starts.
            x = -100 + this.frame * 16;
			if(this.frame>=6){
				this.frame = 0;
				this.phase = 1;
			}
        } else if (this.phase == 1) {
            x = 0;
			if(this.frame>50){
				this.frame = 0;
				this.phase = 2;
			}
        } else if (this.phase == 2) {
            x = -this.frame*16;
			if(this.frame>=6){
				this.frame = 0;
				this.phase = 3;
			}
        }
        
        this.frame++;
        if (this.phase != 3) {
            int w
              = MainCanvas.font.stringWidth(this.label) + (this.color == -1 ? 0 : GameView.cjkCharWidth * 2);
            Game.fillRect(x, y - 16 + 1, w, 16, -1778384897);
            g.setColor(0);
            if (this.color == -1) {
                g.drawString(this.label, x, y - 2, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            g.drawString("\u83b7\u5f97", x, y - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(this.color);
            g.drawString(this.label, x + GameView.cjkCharWidth * 2, y - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
