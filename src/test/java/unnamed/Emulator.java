package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game's MIDlet in MicroEmulator's headless device and runs a driver method inside the
 * MIDlet's own class loader, where the game's classes and resources live.
 */
public final class Emulator {

    /**
     * Starts a fresh MIDlet as Headless.main does, but leaves the JVM running when the MIDlet
     * ends, and returns the class loader MicroEmulator gave it. The record stores are kept in
     * memory unless the options say {@code --rms file}.
     */
    public static ClassLoader start(String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        args.addAll(Arrays.asList(options));
        args.add("Main.Main_2");
        ClassLoader before = current();
        Common common = (Common) field(Headless.class, "emulator").get(new Headless());
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        field(Common.class, "exitOnMIDletDestroy").setBoolean(common, false);
        common.initMIDlet(true);
        for (int i = 0; i < 200; i++) {
            ClassLoader loader = current();
            if (loader != null && loader != before) {
                return loader;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    private static java.lang.reflect.Field field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static ClassLoader current() {
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        return midlet == null || !midlet.getClass().getName().equals("Main.Main_2") ? null
                : midlet.getClass().getClassLoader();
    }

    /** Calls the static method {@code Driver.name()} inside the given MIDlet's class loader. */
    public static void call(ClassLoader loader, String name) throws Throwable {
        call(loader, "unnamed.Driver", name);
    }

    /** Calls a static method of a test class loaded by the given MIDlet's class loader. */
    public static void call(ClassLoader loader, String type, String name) throws Throwable {
        ((MIDletClassLoader) loader).addClassURL(type);
        try {
            loader.loadClass(type).getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Empties the file record stores (kept under user.home, see pom.xml). */
    public static void clearFileStores() {
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Runs the driver methods one after another, each in a MIDlet started anew on file stores. */
    public static void restarts(String... names) throws Throwable {
        clearFileStores();
        for (int i = 0; i < names.length; i++) {
            call(start("--rms", "file"), names[i]);
        }
    }

    /** Starts a fresh game and runs one driver method in it. */
    public static void run(String name) throws Throwable {
        call(start(), name);
    }

    /** Starts a fresh game and runs one method of the given test class in it. */
    public static void run(String type, String name) throws Throwable {
        call(start(), type, name);
    }
}
