import java.lang.reflect.Method;
import java.util.Vector;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Starts PrayerTimes in MicroEmulator, headless, inside the test JVM, and works its screens the
 * way the device does: commands through the display, keys through the event queue.
 */
final class Emulator {

    /** The wake-up times that the MIDlet registered with the push registry. */
    static final Vector<Long> pushAlarms = new Vector<Long>();

    static {
        // The local clock starts at 23:15, clear of every prayer minute of the cities the tests
        // choose, so no real alarm screen cuts in.
        int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
        int offset = (23 * 60 + 15 - utcMinute + 1440) % 1440;
        if (offset > 14 * 60) {
            offset -= 1440;
        }
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        ImplFactory.register(PushRegistryDelegate.class, new PushRegistryRecorder());
    }

    /** Keeps the alarms registered with the push registry, which MicroEmulator's own refuses. */
    static final class PushRegistryRecorder implements PushRegistryDelegate, Implementation {
        public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
            pushAlarms.add(time);
            return 0;
        }

        public void registerConnection(String connection, String midlet, String filter) {
        }

        public boolean unregisterConnection(String connection) {
            return false;
        }

        public String[] listConnections(boolean available) {
            return new String[0];
        }

        public String getMIDlet(String connection) {
            return null;
        }

        public String getFilter(String connection) {
            return null;
        }
    }

    /** Starts the MIDlet on an empty record store, as a first run does. */
    static PrayerTimes start() {
        // A new process starts with the canvas statics unset.
        PrayerTimesCanvas.initialised = false;
        PrayerTimes.instance = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PrayerTimes"});
        // The suite's MIDlet-1 entry, so that the launcher shown after Exit can start it again.
        Launcher.addMIDletEntry(new MIDletEntry("Prayer Times", PrayerTimes.class));
        return started();
    }

    /** Starts the MIDlet and clears its expiry, as tests alone may; the splash is then painted. */
    static PrayerTimes startBehindExpiry() {
        final PrayerTimes midlet = start();
        midlet.mainCanvas.expired = false;
        midlet.display.setCurrent(midlet.mainCanvas);
        waitFor(() -> midlet.mainCanvas.canvasWidth > 0);
        return midlet;
    }

    /** Leaves the splash with Start and answers No to the first-run prompt: the clock shows. */
    static PrayerTimes startAtClock() {
        PrayerTimes midlet = startBehindExpiry();
        press(midlet.display, "Start");
        waitForTitle(midlet.display, "Set a home city");
        press(midlet.display, "No");
        showsClock(midlet);
        return midlet;
    }

    /** Waits until the clock is current and painted, as the user sees it. */
    static void showsClock(PrayerTimes midlet) {
        waitForCurrent(midlet.display, midlet.mainCanvas);
        midlet.mainCanvas.repaint();
        midlet.mainCanvas.serviceRepaints();
    }

    /** Exits with the Exit command and starts the MIDlet again from the launcher. */
    static PrayerTimes restart(PrayerTimes midlet) {
        PrayerTimesCanvas.initialised = false;
        press(midlet.display, "Exit");
        waitFor(() -> PrayerTimes.instance == null);
        Display launcher = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        waitForCurrent(launcher, javax.microedition.lcdui.List.class);
        press(launcher, "Start");
        return started();
    }

    private static PrayerTimes started() {
        waitFor(() -> PrayerTimes.instance != null && PrayerTimes.instance.display.getCurrent() != null);
        return PrayerTimes.instance;
    }

    /** Invokes the command with this label on the current screen, as its soft key does. */
    static void press(Display display, String label) {
        Displayable screen = display.getCurrent();
        try {
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            for (Object command : (Vector<?>) getCommands.invoke(screen)) {
                if (((Command) command).getLabel().equals(label)) {
                    MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Presses the key of a game action, such as Canvas.DOWN, on the current canvas. */
    static void key(Display display, int gameAction) {
        keyCode(((Canvas) display.getCurrent()).getKeyCode(gameAction));
    }

    static void keyCode(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static Displayable waitForCurrent(final Display display, final Class<?> type) {
        waitFor(() -> type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    static void waitForCurrent(final Display display, final Displayable screen) {
        waitFor(() -> display.getCurrent() == screen);
    }

    static Displayable waitForTitle(final Display display, final String title) {
        waitFor(() -> display.getCurrent() != null && title.equals(display.getCurrent().getTitle()));
        return display.getCurrent();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A condition read while the MIDlet's threads work may fail on the way: it does not hold yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException | AssertionError e) {
            return false;
        }
    }

    /** Reads a field that the class keeps private. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method that the class keeps private. */
    static void call(Object owner, String name) {
        try {
            Method method = owner.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(owner);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The settings record of this type, or null when the store has none. */
    static byte[] storedRecord(int type) {
        try {
            RecordStore store = RecordStore.openRecordStore("PRTB_record", false);
            try {
                for (int id = 1; id <= store.getNumRecords(); id++) {
                    byte[] data = store.getRecord(id);
                    if (data[0] == type) {
                        return data;
                    }
                }
                return null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The value byte of the settings record of this type. */
    static int storedSetting(int type) {
        return storedRecord(type)[1];
    }

    /** Sets the choice groups of the current form to these indices, then presses Save. */
    static void saveForm(Display display, String title, int... selections) {
        Form form = (Form) waitForTitle(display, title);
        for (int i = 0; i < selections.length; i++) {
            ((ChoiceGroup) form.get(i)).setSelectedIndex(selections[i], true);
        }
        press(display, "Save");
        waitForCurrent(display, SettingsCanvas.class);
    }

    /** Back from a menu (settings or about) to the clock. */
    static void backToClock(PrayerTimes midlet) {
        press(midlet.display, "Back");
        waitForCurrent(midlet.display, midlet.mainCanvas);
    }

    /** From the clock, opens row n of the settings menu with the arrow keys and fire. */
    static void openSettingsRow(PrayerTimes midlet, int row) {
        press(midlet.display, "Settings");
        waitForCurrent(midlet.display, SettingsCanvas.class);
        for (int i = 1; i < row; i++) {
            key(midlet.display, Canvas.DOWN);
        }
        key(midlet.display, Canvas.FIRE);
    }
}
