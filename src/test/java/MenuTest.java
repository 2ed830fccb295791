/*
 * Drives the started MIDlet through the emulator and checks its menu screens. Each test starts
 * fresh at the clock, presses a command or sends keys and a pointer press, then waits for the
 * expected screen by title, type or instance. The tests cover the Info summary text, the About
 * menu entries and their forms, and the alert that each Pro feature command shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Jobs 11 to 13: the summary info, the about section and the Pro features. */
public class MenuTest {

    @Test
    public void infoSummarisesTheDayAndTheSettings() {
        PrayerTimes midlet = Emulator.startAtClock();
        Emulator.press(midlet.display, "Info");
        Form form = (Form) Emulator.waitForTitle(midlet.display, "Summary Info");
        String text = ((StringItem) form.get(0)).getText();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so the +1 is needed: December reads 11 and prints as
        // 12.
        String today = String.format("%02d/%02d/%d", now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
        // (?s) lets . cross line breaks. The first line holds a space, some text and a Hijri date
        // with a 14xx year and "A.H". The second line holds today's Gregorian date.
        assertTrue(text, text.matches("(?s) \\S.* \\d\\d/\\d\\d/14\\d\\d A\\.H\n .*" + today + "\n.*"));
        for (String line : new String[] {"London, United Kingdom", "Latitude: 51.5N", "Longitude: 0.1W",
                "Qibla: 119° from TRUE North", "Timezone: GMT 0", "Daylight Savings: OFF",
                "Calculation Method: Umm Al-Qura", "Asr Method: Standard (Imam Shafi, Hanbali, Maliki)"}) {
            // Each setting sits on its own line after a leading space. Prefixing "\n " ties each
            // match to the start of a line.
            assertTrue(line, text.contains("\n " + line));
        }
        Emulator.press(midlet.display, "OK");
        Emulator.waitForCurrent(midlet.display, midlet.mainCanvas);
    }

    @Test
    public void eachOfTheSevenAboutEntriesOpensItsForm() {
        PrayerTimes midlet = Emulator.startAtClock();
        Display display = midlet.display;
        Emulator.press(display, "About");
        AboutMenuCanvas menu = (AboutMenuCanvas) Emulator.waitForCurrent(display, AboutMenuCanvas.class);
        String[] titles = {"About Prayer Times", "Legal Rights", "Earn $$", "Other Softwares",
            "Promote SampleApps", "Support SampleApps", "Suggestions"};
        for (int i = 0; i < titles.length; i++) {
            // The first entry is selected as the menu opens, so DOWN is pressed only before each
            // later entry: six presses reach all seven.
            if (i > 0) {
                Emulator.key(display, Canvas.DOWN);
            }
            Emulator.key(display, Canvas.FIRE);
            Emulator.waitForTitle(display, titles[i]);
            Emulator.press(display, "Back");
            // Waiting for the same instance checks that Back returns to the existing menu and not
            // to a new one.
            Emulator.waitForCurrent(display, menu);
        }
        Emulator.backToClock(midlet);
    }

    @Test
    public void aTapSelectsAnEntryAndFiveOpensIt() {
        PrayerTimes midlet = Emulator.startAtClock();
        Emulator.press(midlet.display, "About");
        Emulator.waitForCurrent(midlet.display, AboutMenuCanvas.class);
        int row = midlet.mainCanvas.smallHeight;
        // Aims at the vertical middle of the fourth row band; with a row height of 20 the press
        // lands at y = 70. The expected form is the third entry.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(10, 3 * row + row / 2);
        Emulator.keyCode(Canvas.KEY_NUM5);
        Emulator.waitForTitle(midlet.display, "Earn $$");
    }

    @Test
    public void theProFeaturesOnlySayTheyAreComing() {
        PrayerTimes midlet = Emulator.startAtClock();
        for (String command : new String[] {"Qibla Compass", "Load City", "Save City"}) {
            Emulator.press(midlet.display, command);
            Alert alert = (Alert) Emulator.waitForCurrent(midlet.display, Alert.class);
            assertEquals("This is a Pro feature", alert.getTitle());
            assertEquals(AlertType.INFO, alert.getType());
            // The test sets the clock directly instead of dismissing the alert, so each command
            // starts from the main canvas.
            midlet.display.setCurrent(midlet.mainCanvas);
            Emulator.waitForCurrent(midlet.display, midlet.mainCanvas);
        }
    }
}
