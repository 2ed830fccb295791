/*
 * Walks the three-step location picker through the emulator and checks what it keeps. The
 * continent, country and city forms each have a Quick Find text field at item 0 and a choice group
 * at item 1. choose selects an entry and presses Next, while quickFind types into the field and
 * sends a change notice so the form reselects. saved polls the record of type 3 for the chosen
 * indices, then waits until no thread still runs from CityScreen, so the background save has ended
 * before the clock and the canvas fields are checked. The tests cover saving with and without the
 * daylight-saving question, a restart, the Info summary, Back and Cancel, and a list of the wrong
 * size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.fixed.FixedPoint;

/** Job 4: the continent, country and city forms read from /data. */
public class CityScreenTest {

    /** Picks the entry at this index on the current picker form and presses Next. */
    private static Form choose(Display display, String title, int index) {
        Form form = (Form) Emulator.waitForTitle(display, title);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(index, true);
        // Next acts on the selection made on the line above.
        Emulator.press(display, "Next");
        return form;
    }

    /** Types into the Quick Find field of the current picker form, as the keypad does. */
    private static ChoiceGroup quickFind(Display display, String title, String text) {
        Form form = (Form) Emulator.waitForTitle(display, title);
        TextField search = (TextField) form.get(0);
        search.setString(text);
        // setString made by code does not reach the form's item listener in MIDP, so
        // notifyStateChanged sends the change as a key entry would.
        search.notifyStateChanged();
        return (ChoiceGroup) form.get(1);
    }

    @Test
    public void aCityWithoutDaylightSavingIsSavedAndItsTimesComputed() {
        PrayerTimes midlet = Emulator.startAtClock();
        Display display = midlet.display;
        // The copy keeps London's times for the last assertion, even if the canvas reuses its
        // array.
        String[] londonTimes = midlet.mainCanvas.prayerTimeStrings.clone();
        Emulator.openSettingsRow(midlet, 1);

        choose(display, "Select Continent", 2);
        // Matching ignores case: "SAU" selects "Saudi Arabia" and "mad" selects "Madinah".
        ChoiceGroup countries = quickFind(display, "Select Country", "SAU");
        assertEquals("Saudi Arabia", countries.getString(countries.getSelectedIndex()));
        Emulator.press(display, "Next");
        ChoiceGroup cities = quickFind(display, "Select City", "mad");
        assertEquals("Madinah", cities.getString(cities.getSelectedIndex()));
        Emulator.press(display, "Next");

        PrayerTimesCanvas canvas = midlet.mainCanvas;
        // This city is continent 2, country 4 and city 1, and no daylight-saving question came
        // before it was saved.
        saved(midlet, 2, 4, 1);
        assertEquals("Madinah", canvas.cityName);
        assertEquals("Saudi Arabia", canvas.countryName);
        // The zone is a fixed-point value, so 3 hours is compared as fromLong(3).
        assertEquals(FixedPoint.fromLong(3), canvas.timezoneValue);
        assertEquals(0, canvas.daylightSaving);
        // The qibla is worked out after the save, so the test polls for 175 whole degrees.
        Emulator.waitFor(() -> canvas.qiblaDegrees == 175);
        assertTrue(!londonTimes[0].equals(canvas.prayerTimeStrings[0]));
    }

    @Test
    public void aCityWithDaylightSavingAsksAndTheAnswerOutlivesARestart() {
        // This start stops at the splash, so the first-run prompt can be answered Yes to open the
        // picker from there.
        PrayerTimes midlet = Emulator.startBehindExpiry();
        Display display = midlet.display;
        Emulator.press(display, "Start");
        Emulator.waitForTitle(display, "Set a home city");
        Emulator.press(display, "Yes");

        choose(display, "Select Continent", 3);
        choose(display, "Select Country", 14);
        choose(display, "Select City", 1);
        Emulator.waitForTitle(display, "Enable Daylight Savings?");
        Emulator.press(display, "Yes");
        Emulator.waitForCurrent(display, midlet.mainCanvas);
        // Only the part before the "-" is kept as the city.
        assertEquals("Frankfurt", midlet.mainCanvas.cityName);
        // The test waits for the record of type 9 to appear before it reads the answer 1 from type
        // 8.
        Emulator.waitFor(() -> Emulator.storedRecord(9) != null);
        assertEquals(1, Emulator.storedSetting(8));

        // After the restart, the values come back from the record store and not from the old
        // canvas.
        PrayerTimesCanvas restarted = Emulator.restart(midlet).mainCanvas;
        assertEquals(1, restarted.daylightSaving);
        assertEquals("Germany", restarted.countryName);
        // The check compares exact values, so the reloaded latitude must equal what parse makes of
        // the same text.
        assertEquals(FixedPoint.parse("50.1109"), restarted.latitudeValue);
    }

    /** Waits until the picker's saving thread has stored this location and gone back to the clock. */
    private static void saved(PrayerTimes midlet, int continent, int country, int city) {
        // The record is the type byte 3 followed by the three indices, each cast to a byte.
        Emulator.waitFor(() -> java.util.Arrays.equals(new byte[] {3, (byte) continent, (byte) country, (byte) city},
                Emulator.storedRecord(3)));
        // The last element of a stack is its outermost frame, so the check holds once no thread
        // started from CityScreen is left.
        Emulator.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> stack.length > 0 && stack[stack.length - 1].getClassName().equals("CityScreen")));
        Emulator.showsClock(midlet);
    }

    /** The Info form's text. */
    private static String info(PrayerTimes midlet) {
        // Info opens a Summary Info form whose first item holds the text, and OK returns to the
        // clock.
        Emulator.press(midlet.display, "Info");
        Form form = (Form) Emulator.waitForTitle(midlet.display, "Summary Info");
        String text = ((StringItem) form.get(0)).getText();
        Emulator.press(midlet.display, "OK");
        Emulator.waitForCurrent(midlet.display, midlet.mainCanvas);
        return text;
    }

    @Test
    public void southernAndEasternPlacesAndTheirZonesAreLabelled() {
        PrayerTimes midlet = Emulator.startAtClock();
        Display display = midlet.display;
        Emulator.openSettingsRow(midlet, 1);
        choose(display, "Select Continent", 6);
        choose(display, "Select Country", 0);
        choose(display, "Select City", 0);
        Emulator.waitForTitle(display, "Enable Daylight Savings?");
        Emulator.press(display, "No");
        saved(midlet, 6, 0, 0);
        String sydney = info(midlet);
        for (String line : new String[] {"Sydney, Australia", "Latitude: 33.8S", "Longitude: 151.2E",
                "Timezone: GMT+10", "Daylight Savings: OFF"}) {
            // Each label must sit between a newline with a leading space and a newline, so it has
            // to match a whole line.
            assertTrue(sydney, sydney.contains("\n " + line + "\n"));
        }

        Emulator.openSettingsRow(midlet, 1);
        choose(display, "Select Continent", 2);
        choose(display, "Select Country", 0);
        choose(display, "Select City", 0);
        saved(midlet, 2, 0, 0);
        String delhi = info(midlet);
        // A half-hour zone keeps its fraction, while a whole one, such as GMT+10 above, has none.
        assertTrue(delhi, delhi.contains("\n Timezone: GMT+5.5\n"));
        assertTrue(delhi, delhi.contains("\n Latitude: 28.6N\n Longitude: 77.2E\n"));
    }

    @Test
    public void backStepsToThePreviousListAndCancelLeavesThePicker() {
        PrayerTimes midlet = Emulator.startAtClock();
        Display display = midlet.display;
        Emulator.openSettingsRow(midlet, 1);

        // choose returns the form it acted on, so Back can be checked to bring back that same
        // continent form.
        Form continents = choose(display, "Select Continent", 4);
        Emulator.waitForTitle(display, "Select Country");
        Emulator.press(display, "Back");
        Emulator.waitForCurrent(display, continents);
        Form countries = choose(display, "Select Continent", 4);
        choose(display, "Select Country", 2);
        ChoiceGroup cities = quickFind(display, "Select City", "Chi");
        // "Chi" selects the second city of this country.
        assertEquals(1, cities.getSelectedIndex());
        Emulator.press(display, "Back");
        Emulator.waitForTitle(display, "Select Country");
        // The same country line of another continent lists that country's own cities.
        Emulator.press(display, "Back");
        choose(display, "Select Continent", 2);
        choose(display, "Select Country", 2);
        ChoiceGroup malaysia = (ChoiceGroup) ((Form) Emulator.waitForTitle(display, "Select City")).get(1);
        assertEquals(1, malaysia.size());
        assertEquals("Kuala Lumpur", malaysia.getString(0));
        Emulator.press(display, "Cancel");
        Emulator.waitForCurrent(display, midlet.mainCanvas);
        // Cancel leaves no setup behind and keeps London, with record 3 still holding continent 3,
        // country 30 and city 1.
        assertNull(midlet.mainCanvas.homeCitySetup);
        assertEquals("London", midlet.mainCanvas.cityName);
        assertArrayEquals(new byte[] {3, 3, 30, 1}, Emulator.storedRecord(3));
    }

    @Test
    public void aCountryListOfAnotherSizeCannotBeLoaded() {
        PrayerTimes midlet = Emulator.startAtClock();
        // As if Africa's index.bin had lost a byte.
        midlet.mainCanvas.countryListSizes[0]++;
        Emulator.openSettingsRow(midlet, 1);
        choose(midlet.display, "Select Continent", 0);
        // With the expected size off by one, loading continent 0 fails and shows this alert
        // instead of the country form.
        Alert alert = (Alert) Emulator.waitForCurrent(midlet.display, Alert.class);
        assertEquals("Error", alert.getTitle());
        assertEquals("Cannot load data", alert.getString());
    }
}
