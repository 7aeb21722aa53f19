import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title entry 6 (Exit) ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest extends GameTestBase {

    @Test
    public void t1_exitEntryStopsTheFrameLoopAndDestroysTheMidlet() {
        this.toTitleMenu();
        assertNotNull("the emulator runs the MIDlet", this.context());
        // Entry 6 is Exit.
        this.chooseTitleEntry(6);
        assertTrue(this.canvas().exitRequested);
        // destroyApp's notifyDestroyed makes the emulator drop the MIDlet's context.
        this.waitFor("MIDlet destroyed", new Check() {
            public boolean ok() {
                return context() == null;
            }
        });
        // The title counts progress once a frame; with the loop ended it stands still.
        int frames = this.canvas().progress;
        // Half a second with no change in the count shows that no frame ran.
        sleep(500);
        assertEquals(frames, this.canvas().progress);
    }

    /** The emulator's context of the MIDlet (its own MIDletBridge, outside the MIDlet's loader). */
    private Object context() {
        try {
            // The MIDletBridge from the system loader is the one the emulator uses, not the copy
            // seen by the MIDlet's loader.
            Class bridge = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge");
            return bridge.getMethod("getMIDletContext", new Class[]{javax.microedition.midlet.MIDlet.class})
                    .invoke(null, new Object[]{this.midlet});
        } catch (Exception e) {
            // Reflective failures fail the test as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }
}
