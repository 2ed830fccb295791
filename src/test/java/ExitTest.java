import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

import app.fixed.FixedPoint;

/** Job 15: Exit destroys the MIDlet and, with auto alerts on, asks to be woken for the next prayer. */
public class ExitTest {

    /** Opens row n of the settings menu, saves its form with these choices and goes back to the clock. */
    private static void save(PrayerTimes midlet, int row, String title, int... selections) {
        Emulator.openSettingsRow(midlet, row);
        Emulator.saveForm(midlet.display, title, selections);
        Emulator.backToClock(midlet);
    }

    @Test
    public void exitWithAutoAlertsRegistersAWakeUpAtFajr() {
        PrayerTimes midlet = Emulator.startAtClock();
        save(midlet, 3, "Auto Athan Alerts", 0);
        int fajr = (int) FixedPoint.round(midlet.mainCanvas.prayerTimeHours[0] * 60);
        int registered = Emulator.pushAlarms.size();

        Emulator.press(midlet.display, "Exit");
        assertNull(PrayerTimes.instance);
        assertEquals(registered + 1, Emulator.pushAlarms.size());
        Calendar wakeUp = Calendar.getInstance();
        wakeUp.setTimeInMillis(Emulator.pushAlarms.lastElement());
        assertEquals(fajr, wakeUp.get(Calendar.HOUR_OF_DAY) * 60 + wakeUp.get(Calendar.MINUTE));
    }

    @Test
    public void noWakeUpWithoutAutoAlertsOrWithoutTheNextPrayersTone() {
        PrayerTimes midlet = Emulator.startAtClock();
        int registered = Emulator.pushAlarms.size();
        Emulator.restart(midlet);
        assertEquals(registered, Emulator.pushAlarms.size());

        midlet = Emulator.startAtClock();
        registered = Emulator.pushAlarms.size();
        save(midlet, 3, "Auto Athan Alerts", 0);
        // Beep 1 minute as before; Fajr, next after Isha, without sound.
        save(midlet, 2, "Alarm Settings", 1, 0);
        Emulator.press(midlet.display, "Exit");
        assertNull(PrayerTimes.instance);
        assertEquals(registered, Emulator.pushAlarms.size());
    }
}
