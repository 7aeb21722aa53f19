import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.runner.RunWith;

/**
 * Plays the game through its keys. The methods of a test class (which carries
 * FixMethodOrder(NAME_ASCENDING)) run in name order on one game, each going on from where the last
 * one left it.
 */
@RunWith(EmulatorRunner.class)
public abstract class GameTestBase {
    /**
     * These codes go straight to the canvas's keyPressed and keyReleased.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Set by EmulatorRunner. */
    public GameMIDlet midlet;

    /** A condition the game reaches within a time. */
    public interface Check {
        boolean ok();
    }

    protected MainCanvas canvas() {
        return this.midlet.canvas;
    }

    protected Game game() {
        return this.midlet.canvas.engine;
    }

    protected static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, each long enough for a frame to see it. */
    protected void press(int keyCode) {
        this.canvas().keyPressed(keyCode);
        // 160 ms on each side, so that a frame sees the key down and then up.
        sleep(160);
        this.canvas().keyReleased(keyCode);
        sleep(160);
    }

    /** Holds a key down for a time. */
    protected void hold(int keyCode, int millis) {
        this.canvas().keyPressed(keyCode);
        sleep(millis);
        this.canvas().keyReleased(keyCode);
        sleep(160);
    }

    protected void waitFor(String what, Check check) {
        // Up to 300 polls of 50 ms, about 15 seconds. ok() runs once more for the assertion, so
        // checks with side effects, such as refills, run again.
        for (int i = 0; i < 300 && !check.ok(); i++) {
            sleep(50);
        }
        assertTrue(what, check.ok());
    }

    protected void waitForState(final int state) {
        this.waitFor("canvas state " + state, new Check() {
            public boolean ok() {
                return canvas().state == state;
            }
        });
    }

    /** The text of a text panel, its lines joined. */
    protected static String text(TextPanel panel) {
        StringBuffer b = new StringBuffer();
        // A null panel or null partTexts gives an empty string.
        for (int i = 0; panel != null && panel.partTexts != null && i < panel.partTexts.length; i++) {
            b.append(panel.partTexts[i]);
        }
        return b.toString();
    }

    /** The emulator's display component, which holds the screen as last painted. */
    protected static Object displayComponent() throws Exception {
        // Emulator classes are looked up through the system loader, because the game and the tests
        // run in the MIDlet's loader.
        ClassLoader system = ClassLoader.getSystemClassLoader();
        Object device = system.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        Object display = system.loadClass("org.microemu.device.Device").getMethod("getDeviceDisplay").invoke(device);
        // context is a private field, hence setAccessible.
        java.lang.reflect.Field f = display.getClass().getDeclaredField("context");
        f.setAccessible(true);
        return system.loadClass("org.microemu.EmulatorContext").getMethod("getDisplayComponent").invoke(f.get(display));
    }

    /** Runs after each paint of the screen (the emulator's repaint listener), as long as the test JVM runs. */
    protected static void afterEachPaint(final Runnable run) throws Exception {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        Class listener = system.loadClass("org.microemu.app.ui.DisplayRepaintListener");
        Object hook = java.lang.reflect.Proxy.newProxyInstance(system, new Class[]{listener}, new java.lang.reflect.InvocationHandler() {
            public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
                if (m.getName().equals("repaintInvoked")) {
                    run.run();
                }
                // hashCode and equals return primitives, so the proxy must give them values
                // because null would throw; other methods get null.
                return m.getName().equals("hashCode") ? Integer.valueOf(0) : m.getName().equals("equals") ? Boolean.FALSE : null;
            }
        });
        system.loadClass("org.microemu.DisplayComponent").getMethod("addDisplayRepaintListener", new Class[]{listener})
                .invoke(displayComponent(), new Object[]{hook});
    }

    /** The screen as the player sees it: 176x208 pixels, 0xRRGGBB. */
    protected static int[] screen() {
        try {
            Object component = displayComponent();
            Image image = (Image) component.getClass().getMethod("getDisplayImage").invoke(component);
            // 176 * 208 = 36608 pixels, the device size EmulatorRunner starts.
            int[] rgb = new int[176 * 208];
            image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
            for (int i = 0; i < rgb.length; i++) {
                // Alpha is dropped so pixels compare with plain 0xRRGGBB values.
                rgb[i] &= 0xFFFFFF;
            }
            return rgb;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the screen shows colour rgb somewhere in x0..x1, y0..y1. */
    protected static boolean shows(int[] screen, int rgb, int x0, int y0, int x1, int y1) {
        // Bounds are inclusive and must lie inside the 176x208 screen.
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (screen[y * 176 + x] == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * What is drawn over the most common colour of x0..x1, y0..y1 (text is drawn smoothed): the
     * summed difference from it of the red, green and blue of each pixel.
     */
    protected static int[] tint(int[] screen, int x0, int y0, int x1, int y1) {
        java.util.Hashtable counts = new java.util.Hashtable();
        int background = 0, most = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                Integer c = Integer.valueOf(screen[y * 176 + x]);
                int n = counts.containsKey(c) ? ((Integer) counts.get(c)).intValue() + 1 : 1;
                counts.put(c, Integer.valueOf(n));
                // On a tie, the colour that reached the count first stays the background.
                if (n > most) {
                    most = n;
                    background = c.intValue();
                }
            }
        }
        int[] sum = new int[3];
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                for (int i = 0; i < 3; i++) {
                    // i = 0, 1, 2 picks red, green and blue by shifting 16, 8 and 0. Sums are
                    // signed, so dark text on a light ground gives a negative sum and callers test
                    // != 0. A 0xFFFFFF pixel on a 0x000000 ground adds 255 to each sum.
                    sum[i] += (screen[y * 176 + x] >> (16 - 8 * i) & 255) - (background >> (16 - 8 * i) & 255);
                }
            }
        }
        return sum;
    }

    /** From start-up: music off at the prompt, then the title menu with its entries shown. */
    protected void toTitleMenu() {
        // State 9 is the music prompt; RIGHT_SOFT answers it with music off.
        this.waitForState(9);
        this.press(RIGHT_SOFT);
        this.waitFor("title screen", new Check() {
            public boolean ok() {
                // FIRE is pressed only once the title has also shown its prompt.
                return canvas().state == 60 && canvas().promptShown;
            }
        });
        this.press(FIRE);
    }

    /** From the title menu: the entry at index, chosen with left/right and confirmed. */
    protected void chooseTitleEntry(int index) {
        // At most 8 RIGHT presses; the assertion catches an entry that was not reached.
        for (int i = 0; i < 8 && this.game().selectedIndex != index; i++) {
            this.press(RIGHT);
        }
        assertTrue("title entry " + index, this.game().selectedIndex == index);
        this.press(FIRE);
    }
}
