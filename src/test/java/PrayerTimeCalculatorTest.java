/*
 * Builds the calculator against the one canvas that the MIDlet started in @BeforeClass, and checks
 * the results the calculator writes into that canvas. These are the prayer time strings (Fajr at
 * index 0, Asr at 3, Isha at 5), the Hijri date and month name, and the Qibla bearing. The canvas
 * is static and shared, so each test sets its own place first. Tests that switch to the 24-hour
 * clock switch it back before they finish.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import app.fixed.FixedPoint;

/**
 * The calculator as the started MIDlet's canvas builds it, on fixed dates. On 2026-12-18 the
 * expected times agree with an independent solar computation to the minute.
 */
public class PrayerTimeCalculatorTest {

    private static PrayerTimesCanvas canvas;

    @BeforeClass
    public static void startMidlet() {
        canvas = Emulator.startBehindExpiry().mainCanvas;
    }

    /** Computes the stored city's day with these methods into the canvas. */
    private static PrayerTimeCalculator compute(int calcMethod, int asrMethod, int year, int month, int day) {
        // Passes asrMethod ahead of calcMethod, the reverse of compute's own order, and hands in
        // the canvas as the place the results are written.
        return new PrayerTimeCalculator(canvas.latitudeValue, canvas.longitudeValue, canvas.timezoneValue,
                asrMethod, calcMethod, 0, 0, 0, year, month, day, canvas.daylightSaving, canvas);
    }

    private static void place(String latitude, String longitude, long timezone) {
        // Decimal degrees in text; a west longitude is negative, as with London's -0.1.
        canvas.latitudeValue = FixedPoint.parse(latitude);
        canvas.longitudeValue = FixedPoint.parse(longitude);
        // Whole-hour zones only: 3 for Makkah, 0 for London.
        canvas.timezoneValue = FixedPoint.fromLong(timezone);
    }

    @Test
    public void theBuiltInLocationGivesLondonsTimesHijriDateAndQibla() {
        place("51.5167", "-0.1", 0);
        canvas.use24Hour = false;
        // Method 4 with Asr method 1 is the setup the later test stores as the Umm Al-Qura
        // baseline.
        PrayerTimeCalculator calculator = compute(4, 1, 2026, 12, 18);
        assertEquals("5:51am", canvas.prayerTimeStrings[0]);
        // Sunrise may land on either minute, 8:01 or 8:02.
        assertTrue(canvas.prayerTimeStrings[1], canvas.prayerTimeStrings[1].matches("8:0[12]am"));
        assertArrayEquals(new String[] {"11:57am", "1:36pm", "3:52pm", "5:22pm"},
                java.util.Arrays.copyOfRange(canvas.prayerTimeStrings, 2, 6));
        assertEquals("09/07/1448 A.H", canvas.hijriDateText);
        assertEquals("Rajab", canvas.hijriMonthName);
        // Whole degrees, the same 119 the Info summary shows.
        assertEquals(119, calculator.getQiblaDirection());
    }

    @Test
    public void makkahsTimesInItsOwnZone() {
        place("21.4225", "39.8262", 3);
        canvas.use24Hour = false;
        compute(4, 1, 2026, 12, 18);
        assertEquals("5:28am", canvas.prayerTimeStrings[0]);
        assertTrue(canvas.prayerTimeStrings[1], canvas.prayerTimeStrings[1].matches("6:5[12]am"));
        assertArrayEquals(new String[] {"12:17pm", "3:21pm", "5:42pm", "7:12pm"},
                java.util.Arrays.copyOfRange(canvas.prayerTimeStrings, 2, 6));
    }

    @Test
    public void theTwentyFourHourClockDropsTheSuffixes() {
        place("21.4225", "39.8262", 3);
        canvas.use24Hour = true;
        compute(4, 1, 2026, 12, 18);
        // In 24-hour form Dhuhr stays 12:17, and 7:12pm becomes 19:12 with no suffix.
        assertArrayEquals(new String[] {"12:17", "19:12"},
                new String[] {canvas.prayerTimeStrings[2], canvas.prayerTimeStrings[5]});
        // Restores the shared flag so later tests read am/pm strings.
        canvas.use24Hour = false;
    }

    @Test
    public void theMethodMovesFajrAndIshaAndHanafiMovesAsr() {
        place("21.4225", "39.8262", 3);
        canvas.use24Hour = true;
        compute(4, 1, 2026, 12, 18);
        // Cloning keeps a snapshot, because the next compute writes new strings into the same
        // canvas field.
        String[] ummAlQura = canvas.prayerTimeStrings.clone();
        compute(1, 1, 2026, 12, 18);
        // Muslim World League: Fajr at 18 degrees instead of 19, Isha at 17 degrees instead of
        // 90 minutes after Maghrib.
        assertEquals("5:33", canvas.prayerTimeStrings[0]);
        assertEquals("18:57", canvas.prayerTimeStrings[5]);
        // Changing the calculation method leaves Asr alone.
        assertEquals(ummAlQura[3], canvas.prayerTimeStrings[3]);
        compute(4, 2, 2026, 12, 18);
        // Hanafi: twice the shadow length, 45 minutes later here.
        assertEquals("16:07", canvas.prayerTimeStrings[3]);
        // Changing the Asr method leaves Fajr alone.
        assertEquals(ummAlQura[0], canvas.prayerTimeStrings[0]);
        canvas.use24Hour = false;
    }

    @Test
    public void theHijriMonthTurnsAfterTwentyNineDays() {
        place("51.5167", "-0.1", 0);
        // The eighth month here has 29 days: the 17th is its 29th day, and the next day is 1
        // Ramadan.
        compute(4, 1, 2026, 2, 17);
        assertEquals("29/08/1447 A.H", canvas.hijriDateText);
        compute(4, 1, 2026, 2, 18);
        assertEquals("01/09/1447 A.H", canvas.hijriDateText);
        assertEquals("Ramadan", canvas.hijriMonthName);
        compute(4, 1, 2026, 2, 19);
        assertEquals("02/09/1447 A.H", canvas.hijriDateText);
        // Months that begin in December and July: a thirtieth day turns only where the next month
        // begins.
        compute(4, 1, 2026, 12, 10);
        // 10 December 2026 opens Rajab 1448.
        assertEquals("01/07/1448 A.H", canvas.hijriDateText);
        compute(4, 1, 2024, 7, 6);
        // 6 July 2024 is the thirtieth day of month 12 of 1445, so that month runs past 29 days.
        assertEquals("30/12/1445 A.H", canvas.hijriDateText);
    }
}
