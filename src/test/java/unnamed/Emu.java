package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/** Runs a MIDlet in MicroEmulator 2.0.4 in-process, headless (128x160 screen, in-memory RMS).
 * One MIDlet per JVM: the pom forks a fresh JVM for each test class. */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** URLs the MIDlet passed to platformRequest. */
    public static final List<String> requests = new Vector<String>();
    public static MIDlet midlet;
    private static Display display;
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();

    /** Starts midlet.AppMid once per JVM (startApp runs on the calling thread; its exceptions reach the test). */
    public static MIDlet start() throws Exception { return start(midlet.AppMid.class); }

    public static synchronized MIDlet start(Class<? extends MIDlet> cls) throws Exception {
        if (midlet != null) return midlet;
        System.setProperty("java.awt.headless", "true");
        new Common(new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { requests.add(url); return false; }
        }).initParams(new java.util.ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "160")), null, J2SEDevice.class);
        midlet = cls.newInstance();
        MIDletBridge.setThreadMIDletContext(null);
        display = Display.getDisplay(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }

    /** The Canvas the MIDlet put on its Display (waits up to 5 s for it). */
    public static Canvas canvas() {
        until(() -> display.getCurrent() instanceof Canvas, 5000);
        return (Canvas) display.getCurrent();
    }

    /** Key press / release, queued to the Display's event thread like the emulator's keyboard. */
    public static void press(int key) { access().keyPressed(key); sync(); }
    public static void release(int key) { access().keyReleased(key); sync(); }
    public static void pointer(int x, int y) { access().pointerPressed(x, y); access().pointerReleased(x, y); sync(); }
    /** Press, hold for ms, release. */
    public static void key(int key, long ms) throws InterruptedException { press(key); Thread.sleep(ms); release(key); }

    /** True once the MIDlet called notifyDestroyed. */
    public static boolean destroyed() { return MIDletBridge.getMIDletContext(midlet) == null; }

    /** The last frame the Display painted (ARGB, 128x160; null before the first paint). */
    public static BufferedImage screen() { return (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage(); }

    /** A field, private or not, of o (null for a static one) as declared in c. */
    public static Object get(Class<?> c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits until c holds; fails after ms. */
    public static void until(BooleanSupplier c, long ms) {
        for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until the event thread has handled everything queued so far. */
    public static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        until(() -> done.getCount() == 0 || destroyed(), 5000);
    }

    private static DisplayAccess access() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }
}
