import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;

/**
 * Runs a test class inside MicroEmulator: the game starts from its MIDlet as the start command
 * starts it, and the test methods run on an instance of the class loaded by the MIDlet's own class
 * loader, so they reach the very objects the game uses. One emulator per test JVM.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static Object midlet;

    public EmulatorRunner(Class<?> testClass) throws Exception {
        super(testClass);
    }

    /**
     * Synchronized and started once, so every test class in the JVM shares this MIDlet and its
     * game state carries over from class to class.
     */
    private static synchronized Object midlet() {
        if (midlet == null) {
            String classes = new File("target/classes").getAbsolutePath();
            String tests = new File("target/test-classes").getAbsolutePath();
            // The test classes go on the app classpath so the MIDlet's loader can load the test
            // class below; the device size matches screen()'s 176x208.
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "176", "208",
                    "--propertiesjad", "src/main/resources/game.jad",
                    "--appclasspath", classes + File.pathSeparator + tests, "GameMIDlet"});
            midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    protected Object createTest() throws Exception {
        Object game = midlet();
        // Loaded through the MIDlet's class loader, so Game, MapScene and the others seen by the
        // test are the game's own classes and statics.
        Object test = game.getClass().getClassLoader().loadClass(getTestClass().getName()).newInstance();
        // getField finds only public fields, so GameTestBase.midlet must stay public.
        test.getClass().getField("midlet").set(test, game);
        return test;
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // Looked up by name on the loaded class, since method wraps the copy from
                    // JUnit's loader; the cause is rethrown so failures show as themselves.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
