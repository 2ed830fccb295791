import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 1 to 3: the expiry check, the splash and clock, and the first-run home city. */
public class StartTest {

    @Test
    public void anExpiredCopyKeepsShowingItsNoticeAndOkExits() {
        PrayerTimes midlet = Emulator.start();
        Displayable notice = Emulator.waitForTitle(midlet.display, "Copy has expired");

        // Showing the clock again only brings the notice back, once the clock has been shown.
        midlet.display.setCurrent(midlet.mainCanvas);
        java.util.concurrent.atomic.AtomicBoolean shown = new java.util.concurrent.atomic.AtomicBoolean();
        midlet.display.callSerially(() -> shown.set(true));
        Emulator.waitFor(shown::get);
        Emulator.waitForCurrent(midlet.display, notice);

        int pushAlarms = Emulator.pushAlarms.size();
        Emulator.press(midlet.display, "Ok");
        assertEquals(null, PrayerTimes.instance);
        assertEquals("an expired copy registers no wake-up", pushAlarms, Emulator.pushAlarms.size());
    }

    @Test
    public void theSplashLeadsToTheClockWhichTheTickKeepsCurrent() throws InterruptedException {
        PrayerTimes midlet = Emulator.startBehindExpiry();
        PrayerTimesCanvas canvas = midlet.mainCanvas;
        assertSame(canvas, midlet.display.getCurrent());
        assertTrue(PrayerTimesCanvas.showSplash);

        Emulator.keyCode(canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        Emulator.waitForTitle(midlet.display, "Set a home city");
        Emulator.press(midlet.display, "No");
        Emulator.waitForCurrent(midlet.display, canvas);
        assertFalse(PrayerTimesCanvas.showSplash);

        Calendar now = Calendar.getInstance();
        String today = String.format("%02d/%02d/%d", now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
        // The date line is formatted as the clock layout is painted.
        Emulator.waitFor(() -> String.valueOf(Emulator.field(canvas, "dateText")).endsWith(today));
        for (String time : canvas.prayerTimeStrings) {
            assertTrue(time, time.matches("\\d{1,2}:\\d\\d[ap]m"));
        }
        assertTrue(canvas.hijriDateText, canvas.hijriDateText.matches("\\d\\d/\\d\\d/14\\d\\d A.H"));
        assertEquals(119, canvas.qiblaDegrees);

        // At 23:15 Isha has begun and Fajr is next, tomorrow.
        assertEquals(5, canvas.currentPrayer);
        int fajr = (int) app.fixed.FixedPoint.round(canvas.prayerTimeHours[0] * 60);
        int minutesLeft = 24 * 60 - (canvas.hour * 60 + canvas.minute) + fajr;
        // The text drops a minute where the fixed-point gap falls a hair short of it.
        String countdown = canvas.countdownText();
        assertTrue(countdown, countdown.equals(hoursAndMinutes(minutesLeft))
                || countdown.equals(hoursAndMinutes(minutesLeft - 1)));
        assertEquals(minutesLeft * 60000L, canvas.countdownMillis);

        // startApp restarts the clock on every resume: the timer that the canvas keeps is the one
        // that ticks, so cancelling it stops the clock.
        canvas.restartTimer();
        synchronized (canvas) {
            canvas.timer.cancel();
        }
        canvas.serviceRepaints();
        canvas.clockText = "stale";
        Thread.sleep(1500);
        assertEquals("stale", canvas.clockText);

        canvas.restartTimer();
        canvas.clockText = "stale";
        Emulator.waitFor(() -> canvas.clockText.equals(canvas.hour % 12 + ":" + String.format("%02d", canvas.minute) + "pm"));
    }

    private static String hoursAndMinutes(int minutes) {
        return minutes / 60 + ":" + String.format("%02d", minutes % 60);
    }

    @Test
    public void aFirstRunUsesLondonAndOffersTheCityPicker() {
        PrayerTimes midlet = Emulator.startBehindExpiry();
        assertEquals("London", midlet.mainCanvas.cityName);
        assertEquals("United Kingdom", midlet.mainCanvas.countryName);

        Emulator.press(midlet.display, "Start");
        Form prompt = (Form) Emulator.waitForTitle(midlet.display, "Set a home city");
        assertNotNull(prompt);
        Emulator.press(midlet.display, "Yes");
        Emulator.waitForTitle(midlet.display, "Select Continent");
    }
}
