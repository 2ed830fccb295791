/*
 * Opens each settings row by its index from a fresh start at the clock, and fills the form there
 * with choice indices. Each test then checks both the canvas field and the value kept under that
 * setting's record id. Tests that change a calculation input return to the clock and poll until
 * the shown times change. The last test saves every setting, restarts the MIDlet and checks that
 * the new instance loads the same values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Jobs 5, 6 and 8 to 10, each saved in the PRTB_record store, and job 16, loading them again. */
public class SettingsCanvasTest {

    /**
     * Saves the method list entry at this index. The stored method number is one higher than the
     * index: index 4 saves 5, and index 0 saves 1.
     */
    private static void saveMethod(Display display, int index) {
        List methods = (List) Emulator.waitForTitle(display, "Select Prayer Method");
        methods.setSelectedIndex(index, true);
        Emulator.press(display, "Save");
        Emulator.waitForCurrent(display, SettingsCanvas.class);
    }

    @Test
    public void alarmSettingsKeepTheBeepModeAndEachPrayersTone() {
        PrayerTimes midlet = Emulator.startAtClock();
        Emulator.openSettingsRow(midlet, 2);
        // Beep Once, Fajr without sound, Sunrise with the tone.
        Emulator.saveForm(midlet.display, "Alarm Settings", 0, 0, 1);
        // Record 18 holds the beep mode, and records 10 and 11 hold the Fajr and Sunrise tones.
        assertEquals(0, midlet.mainCanvas.alarmBeep);
        assertEquals(0, midlet.mainCanvas.alarmSettings[0]);
        assertEquals(1, midlet.mainCanvas.alarmSettings[1]);
        assertEquals(0, Emulator.storedSetting(18));
        assertEquals(0, Emulator.storedSetting(10));
        assertEquals(1, Emulator.storedSetting(11));
    }

    @Test
    public void autoAlertsAreSwitchedOn() {
        PrayerTimes midlet = Emulator.startAtClock();
        Emulator.openSettingsRow(midlet, 3);
        // Choice 0 switches alerts on and stores 1.
        Emulator.saveForm(midlet.display, "Auto Athan Alerts", 0);
        assertTrue(midlet.mainCanvas.autoAlerts);
        assertEquals(1, Emulator.storedSetting(17));
    }

    @Test
    public void anotherMethodRecomputesTheTimes() {
        PrayerTimes midlet = Emulator.startAtClock();
        String fajr = midlet.mainCanvas.prayerTimeStrings[0];
        Emulator.openSettingsRow(midlet, 5);
        saveMethod(midlet.display, 4);
        assertEquals(5, midlet.mainCanvas.calcMethodIndex);
        assertEquals(5, Emulator.storedSetting(6));
        Emulator.backToClock(midlet);
        // ISNA's Fajr angle is 15 degrees against Umm Al-Qura's 19: Fajr comes later.
        Emulator.waitFor(() -> !fajr.equals(midlet.mainCanvas.prayerTimeStrings[0]));
    }

    @Test
    public void cancelKeepsTheMethod() {
        PrayerTimes midlet = Emulator.startAtClock();
        Emulator.openSettingsRow(midlet, 5);
        ((List) Emulator.waitForTitle(midlet.display, "Select Prayer Method")).setSelectedIndex(0, true);
        Emulator.press(midlet.display, "Cancel");
        Emulator.waitForCurrent(midlet.display, SettingsCanvas.class);
        assertEquals(4, midlet.mainCanvas.calcMethodIndex);
        // Cancel writes nothing: record 6 stays absent rather than keeping the old value, and the
        // index stays at its starting value of 4.
        assertEquals(null, Emulator.storedRecord(6));
    }

    @Test
    public void theHanafiAsrComesLater() {
        PrayerTimes midlet = Emulator.startAtClock();
        long asr = midlet.mainCanvas.prayerTimeHours[3];
        Emulator.openSettingsRow(midlet, 6);
        Emulator.saveForm(midlet.display, "Asr Calc Method", 1);
        // Choice 1 becomes Asr method 2 in both the canvas and record 7.
        assertEquals(2, midlet.mainCanvas.asrMethod);
        assertEquals(2, Emulator.storedSetting(7));
        Emulator.backToClock(midlet);
        // prayerTimeHours holds fixed-point hours, so "later" is a plain numeric comparison.
        Emulator.waitFor(() -> midlet.mainCanvas.prayerTimeHours[3] > asr);
    }

    @Test
    public void theClockTurnsToTwentyFourHoursAndDaylightSavingAddsAnHour() {
        PrayerTimes midlet = Emulator.startAtClock();
        PrayerTimesCanvas canvas = midlet.mainCanvas;
        long dhuhr = canvas.prayerTimeHours[2];
        Emulator.openSettingsRow(midlet, 7);
        // Choice 1 turns on the 24-hour clock and choice 0 gives daylightSaving 1. Both are
        // checked against records 9 and 8.
        Emulator.saveForm(midlet.display, "Change Clock Format", 1, 0);
        assertTrue(canvas.use24Hour);
        assertEquals(1, canvas.daylightSaving);
        assertEquals(1, Emulator.storedSetting(9));
        assertEquals(1, Emulator.storedSetting(8));
        Emulator.backToClock(midlet);
        // The shift must be exactly one fixed-point hour, not just any later time.
        Emulator.waitFor(() -> canvas.prayerTimeHours[2] - dhuhr == app.fixed.FixedPoint.fromLong(1));
        // With the hour added, Dhuhr must now read 12:50 to 12:59, with no suffix.
        assertTrue(canvas.prayerTimeStrings[2], canvas.prayerTimeStrings[2].matches("12:5\\d"));
        assertFalse(canvas.clockText, canvas.clockText.endsWith("m"));
    }

    @Test
    public void whatTheSettingsSavedIsLoadedAtTheNextStart() {
        PrayerTimes midlet = Emulator.startAtClock();
        Display display = midlet.display;
        Emulator.openSettingsRow(midlet, 2);
        // The first choice is the beep mode and the next six are the per-prayer tones. The last of
        // them is 0, so alarmSettings[5] reloads as 0.
        Emulator.saveForm(display, "Alarm Settings", 0, 1, 1, 1, 1, 1, 0);
        Emulator.backToClock(midlet);
        Emulator.openSettingsRow(midlet, 3);
        Emulator.saveForm(display, "Auto Athan Alerts", 0);
        Emulator.backToClock(midlet);
        Emulator.openSettingsRow(midlet, 4);
        Emulator.waitForCurrent(display, AlarmScreen.class);
        // One LEFT press, then poll until the alarm screen's volume field reads 4.
        Emulator.key(display, javax.microedition.lcdui.Canvas.LEFT);
        Emulator.waitFor(() -> Emulator.field(display.getCurrent(), "volume").equals(4));
        Emulator.press(display, "Save");
        Emulator.waitForCurrent(display, SettingsCanvas.class);
        Emulator.backToClock(midlet);
        Emulator.openSettingsRow(midlet, 5);
        saveMethod(display, 0);
        Emulator.backToClock(midlet);
        Emulator.openSettingsRow(midlet, 6);
        Emulator.saveForm(display, "Asr Calc Method", 1);
        Emulator.backToClock(midlet);
        Emulator.openSettingsRow(midlet, 7);
        Emulator.saveForm(display, "Change Clock Format", 1, 0);
        Emulator.backToClock(midlet);

        // The restart gives a new instance, so each value below must come back from storage.
        PrayerTimesCanvas canvas = Emulator.restart(midlet).mainCanvas;
        assertEquals(0, canvas.alarmBeep);
        assertEquals(1, canvas.alarmSettings[1]);
        assertEquals(0, canvas.alarmSettings[5]);
        assertTrue(canvas.autoAlerts);
        assertEquals(4, canvas.volume);
        // The list index 0 saved earlier comes back as method 1.
        assertEquals(1, canvas.calcMethodIndex);
        assertEquals(2, canvas.asrMethod);
        assertTrue(canvas.use24Hour);
        assertEquals(1, canvas.daylightSaving);
        assertEquals("London", canvas.cityName);
        // Once a home city was chosen, the restart must not ask for it again.
        assertNotEquals("the home city was chosen before", "Set a home city", display.getCurrent().getTitle());
    }
}
