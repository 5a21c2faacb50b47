import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts GloftMDPL inside MicroEmulator in this JVM, once, and reaches the program's classes
 * through the MIDlet's own class loader (MicroEmulator loads them itself, so that their resource
 * reads go to the MIDlet's jar). The suite's attributes (MIDlet-Version) come from the jar's
 * manifest, read as a descriptor.
 */
public final class MidletHarness {

    private static MIDlet midlet;

    private MidletHarness() {
    }

    public static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "128", "160", "GloftMDPL", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
                }
            });
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 20000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static Class<?> cls(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    public static Object get(String cls, String field) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String cls, String field, Object value) throws Exception {
        Field f = cls(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object call(String cls, String method, Object... args) throws Exception {
        for (Method m : cls(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + method);
    }

    public static int frames() throws Exception {
        return ((Integer) get("GameAssets", "blinkTick")).intValue();
    }

    // Waits until the canvas has painted n more frames.
    public static void waitFrames(int n) throws Exception {
        int end = frames() + n;
        long limit = System.currentTimeMillis() + 20000;
        while (frames() < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    public static int state() throws Exception {
        int[] stack = (int[]) get("ScreenFlow", "stateStack");
        return stack[((Integer) get("ScreenFlow", "stackTop")).intValue()];
    }

    // Presses and releases a key through the device, as a user would.
    public static void key(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        waitFrames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        waitFrames(2);
    }
}
