import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite over one segment of a LevelData sheet.
 * <p>
 * Frames are levelData.collisionData[spriteSet][frame]: parts of 5 values {tile image, module rect
 * in that image's .m rects, x offset, y offset, transform bits}. The offsets are those of the
 * part's top-left corner from the sprite's anchor. Transform bits: 1 mirror left-right, 2 mirror
 * top-bottom, 4 then turn 90 degrees clockwise.
 * <p>
 * Animations are levelData.attributeData[spriteSet][animation]: steps {frame, ticks}; a step is
 * shown for ticks + speed updates, at least one.
 * <p>
 * animation is -1 while nothing plays. When an animation passes its last step it is finished
 * (isFinished stays true until the next animation starts) and carries on from step loop; with
 * loop -1 it stops there and animation goes back to -1.
 */
public class Sprite {
    /**
     * Indexed by the three transform bits. 3, both mirrors, is a half turn; 5 to 7 combine the
     * mirrors with the quarter turn.
     */
    private static final int[] TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT270
    };

    public LevelData levelData;
    public byte spriteSet;
    /** First tile image of the segment; null for a placeholder that has no graphics yet. */
    public Image image;

    public int x;
    public int y;
    /** Facing: 0 up, 1 down, 2 left, 3 right. Unit draws itself mirrored when it is 2. */
    public byte direction;
    /** 1 draws the sprite mirrored left-right. */
    public byte flip;

    public int animation = -1;
    /** Step within the animation. */
    public int frameIndex;
    private int tick;
    private int loop;
    private int speed;
    /**
     * Counts down in update whatever animation plays; finished is set when it reaches 0.
     */
    private int holdTicks;
    private boolean finished;

    private Image overlay;
    private int rectX, rectY, rectW, rectH;

    /** Move target {x, y[, homeX, homeY]} used by MapScene; null when there is none. */
    public short[] targetPos;
    /** Slot state kept by MapScene's trail pool: -1 free, 1 in use. */
    public int slotState = -1;

    /** Placeholder without graphics, placed later with setTile. */
    public Sprite() {
    }

    /** Over levelData; no segment is loaded until one is chosen (Unit.loadLevel, copyFrom). */
    public Sprite(LevelData levelData) {
        this.levelData = levelData;
    }

    /** Over segment set of levelData, which is loaded if it is not yet. */
    public Sprite(LevelData levelData, int set) {
        this.levelData = levelData;
        this.spriteSet = (byte) set;
        levelData.loadSegment(set);
        byte[] images = levelData.tileIndexLists[set];
        // A segment with no tile images leaves image null.
        if (images.length > 0) {
            this.image = levelData.tileImages[images[0]];
        }
    }

    public Sprite(LevelData levelData, int set, int anim, int x, int y, int flip) {
        this(levelData, set);
        this.setPosition(anim, x, y, flip);
    }

    /** Starts animation anim at (x, y), mirrored when flip is 1. */
    public void setPosition(int anim, int x, int y, int flip) {
        this.x = x;
        this.y = y;
        this.flip = (byte) flip;
        this.setAnimation(anim);
    }

    /** Like setPosition, but the animation plays once and then stops (animation -1). */
    public void play(int anim, int x, int y, int flip) {
        this.setPosition(anim, x, y, flip);
        // setAnimation never resets loop, so every later animation also plays once until setLoop
        // is called.
        this.loop = -1;
    }

    /** Places the sprite on tile (col, row) and starts animation 0 there. */
    public void play(int col, int row) {
        this.setTile(col, row);
        this.setAnimation(0);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Moves the sprite to tile (col, row) of the 20-pixel grid: column centre, row bottom. */
    public void setTile(int col, int row) {
        this.x = col * 20 + 10;
        // Row 2, column 3 gives (70, 60): the centre of the column and the bottom of the row.
        this.y = row * 20 + 20;
    }

    public void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /** Starts animation anim from its first step. */
    public void setAnimation(int anim) {
        this.animation = anim;
        // holdTicks, loop and speed are kept across animations.
        this.frameIndex = 0;
        this.tick = 0;
        this.finished = false;
    }

    /**
     * Starts animation anim and counts it finished only after ticks updates, holding its last step
     * until then. The count goes on if another animation is set meanwhile.
     */
    public void playAnimation(int anim, int ticks) {
        this.setAnimation(anim);
        this.holdTicks = ticks;
    }

    /** Step the animation resumes from after its last one; -1 stops it there. Default 0. */
    public void setLoop(int step) {
        this.loop = step;
    }

    /** Added to the ticks of every step; -1 plays one tick faster per step. */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /** Image drawn centred on the sprite over its frame. */
    public void setOverlay(Image overlay) {
        this.overlay = overlay;
    }

    /** Screen rectangle the sprite is clipped to; a width or height of 0 means none. */
    public void setRect(int x, int y, int w, int h) {
        this.rectX = x;
        this.rectY = y;
        this.rectW = w;
        this.rectH = h;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /** Number of steps of the current animation. */
    public int frameCount() {
        short[][] steps = this.steps();
        return steps == null ? 0 : steps.length;
    }

    private short[][] steps() {
        if (this.levelData == null || this.animation < 0) {
            return null;
        }
        short[][][] anims = this.levelData.attributeData[this.spriteSet];
        if (anims == null || this.animation >= anims.length) {
            return null;
        }
        return anims[this.animation];
    }

    /** Advances the animation by one tick. */
    public void update() {
        // Counted before the step checks, so the hold runs down even while no animation plays.
        if (this.holdTicks > 0 && --this.holdTicks == 0) {
            this.finished = true;
        }
        short[][] steps = this.steps();
        if (steps == null || steps.length == 0) {
            return;
        }
        // A step lasts max(1, ticks + speed) updates: ticks 2 with speed -3 still takes one
        // update.
        if (++this.tick < Math.max(1, steps[this.frameIndex][1] + this.speed)) {
            return;
        }
        this.tick = 0;
        if (this.frameIndex + 1 < steps.length) {
            ++this.frameIndex;
            return;
        }
        if (this.holdTicks > 0) {
            // While the hold lasts, the last step stays on screen and finished stays false.
            return;
        }
        this.finished = true;
        if (this.loop < 0) {
            this.animation = -1;
            this.frameIndex = 0;
        } else {
            // A loop step past the end starts again from step 0.
            this.frameIndex = this.loop < steps.length ? this.loop : 0;
        }
    }

    /** Draws the current frame at the sprite's position plus (ox, oy); flip 1 mirrors it. */
    public void draw(Graphics g, int ox, int oy, int flip) {
        int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
        // clipRect only narrows the current clip, so that clip is saved here and restored after
        // drawing.
        boolean clipped = this.rectW > 0 && this.rectH > 0;
        if (clipped) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            g.clipRect(this.rectX, this.rectY, this.rectW, this.rectH);
        }
        short[][] steps = this.steps();
        if (steps != null && this.frameIndex < steps.length) {
            this.drawFrame(g, steps[this.frameIndex][0], this.x + ox, this.y + oy,
                    (flip != 0) != (this.flip != 0) ? 1 : 0);
        }
        if (this.overlay != null) {
            g.drawImage(this.overlay, this.x + ox, this.y + oy, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (clipped) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /** Draws frame of the segment with its anchor at (x, y); flip 1 mirrors it left-right. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flip) {
        if (this.levelData == null) {
            return;
        }
        short[][] frames = this.levelData.collisionData[this.spriteSet];
        if (frames == null || frame < 0 || frame >= frames.length) {
            return;
        }
        short[] parts = frames[frame];
        // A trailing part with fewer than 5 values is ignored.
        for (int p = 0; p + 4 < parts.length; p += 5) {
            Image img = this.levelData.tileImages[parts[p]];
            short[][] rects = this.levelData.tileRects[parts[p]];
            if (img == null || rects == null) {
                continue;
            }
            short[] rect = rects[parts[p + 1]];
            int bits = parts[p + 4] & 7;
            // A quarter turn swaps width and height, so the drawn width is then the rect's height.
            int w = (bits & 4) != 0 ? rect[3] : rect[2];
            int dx = parts[p + 2];
            if (flip != 0) {
                // Mirrors the part about the anchor: dx 5 with width 10 becomes -15, so its right
                // edge lands at -5.
                dx = -dx - w;
                // Mirroring after a quarter turn is the turn after a top-bottom mirror.
                bits ^= (bits & 4) != 0 ? 2 : 1;
            }
            // The TOP | LEFT anchor makes the offsets those of the part's top-left corner.
            g.drawRegion(img, rect[0], rect[1], rect[2], rect[3], TRANSFORMS[bits],
                    x + dx, y + parts[p + 3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Unloads the sprite's segment and drops its graphics. */
    public void release() {
        if (this.levelData != null) {
            this.levelData.unloadSegment(this.spriteSet);
        }
        // With levelData null, update and draw do nothing until a new segment is set.
        this.levelData = null;
        this.image = null;
        this.overlay = null;
        this.animation = -1;
    }
}
