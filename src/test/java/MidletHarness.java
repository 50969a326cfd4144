import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game's MIDlet inside the test JVM with MicroEmulator's headless front end, loaded the
 * way the host loads it: through MicroEmulator's MIDlet class loader, which also serves the packs.
 * The game's classes are therefore another copy than the test's, and their statics are read and
 * written by reflection.
 */
final class MidletHarness {
    static MIDlet midlet;
    static Class<?> game;
    /** "memory": a fresh record store at each start; "file": kept under user.home across starts. */
    static String rms = "memory";

    private MidletHarness() {}

    /**
     * Starts GloftGRIO on the 240x400 device with the record store named by rms. --quit is never
     * passed, since notifyDestroyed would then end the test JVM.
     */
    static MIDlet start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {
                "--device", "device/game240x400.xml",
                "--rms", rms,
                "GloftGRIO",
                "--propertiesjad", "target/game.jad" });
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("GloftGRIO")) {
            throw new IllegalStateException("MIDlet did not start, current = " + midlet);
        }
        game = gameClass("GameCanvas");
        drain();
        return midlet;
    }

    /** Closes the MIDlet the way the host does; the game's destroyApp also ends its loop. */
    static void stop() {
        try {
            MIDletBridge.getMIDletContext(midlet).getMIDletAccess().destroyApp(true);
        } catch (javax.microedition.midlet.MIDletStateChangeException e) { throw new AssertionError(e); }
    }

    /** A class of the running game, as its class loader has it. */
    static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    static Object get(String name) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Calls a static method of GameCanvas; args are matched by count and boxed type. */
    static Object call(String name, Object... args) {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A field of an object of the game, such as an Actor's x or attributes. */
    static Object of(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    static int intOf(Object target, String name) {
        return ((Number) of(target, name)).intValue();
    }

    static void setOf(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** attributes[i] of an Actor. */
    static int attribute(Object actor, int i) {
        return ((byte[]) of(actor, "attributes"))[i];
    }

    /** Runs r on the event thread, between two frames of the game. */
    static void serially(Runnable r) {
        display().getDisplay().callSerially(r);
        drain();
    }

    static int state() {
        return getInt("gameState");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
        drain();
        waitFrames(1);
        display().keyReleased(keyCode);
        drain();
        waitFrames(2);
    }

    /** A tap at a point of the 400x240 picture, turned to the portrait canvas as the phone sees it. */
    static void tap(int x, int y) {
        display().pointerPressed(240 - y, x);
        drain();
        waitFrames(2);
        display().pointerReleased(240 - y, x);
        drain();
        waitFrames(2);
    }

    static void drain() {
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
            try {
                if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
            } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until the game loop has painted n more frames. */
    static void waitFrames(int n) {
        long target = (Long) get("paintCount") + n;
        long end = System.currentTimeMillis() + 10000;
        while ((Long) get("paintCount") < target) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no frames painted");
            sleep(5);
        }
    }

    static void waitForState(int state, long millis) {
        waitFor("state " + state, () -> state() == state, millis);
    }

    static void waitFor(String what, BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /** The emulated 240x400 screen as it stands now. */
    static BufferedImage screen() {
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return (BufferedImage) ((J2SEMutableImage) dd.getDisplayImage()).getImage();
    }
}
