package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game's MIDlet in MicroEmulator's headless device and runs a driver method inside the
 * MIDlet's own class loader, where the game's classes and resources live.
 */
public final class Emulator {

    /** Starts a fresh MIDlet and returns the class loader MicroEmulator gave it. */
    public static ClassLoader start(String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.add("Main.Main_2");
        ClassLoader before = current();
        Headless.main(args.toArray(new String[0]));
        for (int i = 0; i < 200; i++) {
            ClassLoader loader = current();
            if (loader != null && loader != before) {
                return loader;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    private static ClassLoader current() {
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : midlet.getClass().getClassLoader();
    }

    /** Calls the static method {@code Driver.name()} inside the given MIDlet's class loader. */
    public static void call(ClassLoader loader, String name) throws Throwable {
        ((MIDletClassLoader) loader).addClassURL("unnamed.Driver");
        try {
            loader.loadClass("unnamed.Driver").getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Starts a fresh game and runs one driver method in it. */
    public static void run(String name) throws Throwable {
        call(start(), name);
    }
}
