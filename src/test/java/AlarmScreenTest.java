/*
 * Checks the alarm screen through the emulator by moving the canvas clock by hand. Each test
 * starts the MIDlet at the clock and cancels its clock timer task. tick then sets the canvas hour
 * and minute and calls the private updatePrayerState on the display thread, so an alarm rings at
 * exactly the chosen prayer minute. ring and waitForTune wait until an AlarmScreen is current and
 * its player has reached STARTED. The volume tests open settings row 4, which shows the same
 * AlarmScreen class, move the level with game-action keys, and check the level kept by the canvas
 * and the value stored in the record of type 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

import app.fixed.FixedPoint;

/** Job 14, the alarm at prayer time, and job 7, the volume setting: both play the tune. */
public class AlarmScreenTest {

    /** The clock as started, with its own ticking stopped: the test moves the minutes. */
    private static PrayerTimes startWithStoppedClock() {
        PrayerTimes midlet = Emulator.startAtClock();
        ((TimerTask) Emulator.field(midlet.mainCanvas, "clockTask")).cancel();
        midlet.mainCanvas.serviceRepaints();
        return midlet;
    }

    /**
     * Puts the canvas's clock on this minute of prayer i and lets it update its prayer state, on
     * the display's thread, between its paints.
     */
    private static void tick(PrayerTimes midlet, int prayer, int minutesAfter) {
        PrayerTimesCanvas canvas = midlet.mainCanvas;
        // prayerTimeHours holds fixed-point hours, so times 60 gives fixed-point minutes and round
        // makes them whole: 5.25 hours gives 315.0 and then 315, which the lambda splits into hour
        // 5 and minute 15.
        int minutes = (int) FixedPoint.round(canvas.prayerTimeHours[prayer] * 60) + minutesAfter;
        AtomicBoolean done = new AtomicBoolean();
        // callSerially runs the update on the display's event thread between paints, so no paint
        // reads a half-set hour and minute.
        midlet.display.callSerially(() -> {
            canvas.hour = minutes / 60;
            canvas.minute = minutes % 60;
            Emulator.call(canvas, "updatePrayerState");
            done.set(true);
        });
        // The test thread blocks until the queued update has run, or fails after Emulator's
        // ten-second limit.
        Emulator.waitFor(done::get);
    }

    /** Ticks onto prayer i's minute and returns the alarm screen that rings, once its tune plays. */
    private static AlarmScreen ring(PrayerTimes midlet, int prayer) {
        tick(midlet, prayer, 0);
        AlarmScreen alarm = (AlarmScreen) Emulator.waitForCurrent(midlet.display, AlarmScreen.class);
        waitForTune(alarm);
        return alarm;
    }

    private static void waitForTune(AlarmScreen screen) {
        // The player is created on the screen's own thread, so it may still be null or not yet
        // started; a failed read counts only as not ready.
        Emulator.waitFor(() -> screen.player != null && screen.player.getState() == Player.STARTED);
    }

    private static void volumeKey(Display display, AlarmScreen screen, int gameAction, int times, int level) {
        for (int i = 0; i < times; i++) {
            Emulator.key(display, gameAction);
        }
        // Keys go through the event queue, so the test polls the private field until it reaches
        // the level.
        Emulator.waitFor(() -> Emulator.field(screen, "volume").equals(level));
    }

    @Test
    public void atFajrTheAlarmScreenPlaysTheTuneUntilStop() {
        PrayerTimes midlet = startWithStoppedClock();
        AlarmScreen alarm = ring(midlet, 0);
        assertEquals("It's Fajr time", Emulator.field(alarm, "message"));
        // "Beep 1 minute", the default, loops the tune.
        assertEquals(-1, Emulator.field(alarm.player, "iLoopCount"));

        Emulator.press(midlet.display, "Stop");
        // No wait is needed here, because Stop is handled inside press.
        assertNull(alarm.player);
        Emulator.waitForCurrent(midlet.display, midlet.mainCanvas);
        // A playback thread that comes only after Stop starts no tune.
        alarm.run();
        assertNull(alarm.player);
    }

    @Test
    public void theAlarmIsDismissedOnceItsMinuteHasPassed() {
        PrayerTimes midlet = startWithStoppedClock();
        PrayerTimesCanvas canvas = midlet.mainCanvas;
        AlarmScreen alarm = ring(midlet, 3);
        assertEquals("It's Asr time", Emulator.field(alarm, "message"));

        // One minute after Asr's minute, the alarm must close by itself and clear the fired state.
        tick(midlet, 3, 1);
        Emulator.waitForCurrent(midlet.display, canvas);
        assertNull(alarm.player);
        assertEquals(-1, canvas.firedIndex);
        assertEquals(false, canvas.alarmFired[3]);
    }

    @Test
    public void onlyPrayersWithTheirToneOnRingAndBeepOnceDoesNotLoop() {
        PrayerTimes midlet = startWithStoppedClock();
        PrayerTimesCanvas canvas = midlet.mainCanvas;
        // Sunrise's tone is off by default.
        tick(midlet, 1, 0);
        // The current screen is still the canvas, so no alarm screen was built for a prayer whose
        // tone is off.
        assertSame(canvas, midlet.display.getCurrent());
        assertNull(canvas.alarmScreen);

        // With alarmBeep 0, the loop count must differ from -1, which in MMAPI means endless
        // looping.
        canvas.alarmBeep = 0;
        AlarmScreen alarm = ring(midlet, 2);
        assertNotEquals(-1, Emulator.field(alarm.player, "iLoopCount"));
    }

    @Test
    public void theVolumeSettingLoopsTheTuneAndSavesTheLevel() {
        PrayerTimes midlet = Emulator.startAtClock();
        // Row 4 of settings opens the volume screen, which is the AlarmScreen class playing the
        // tune.
        Emulator.openSettingsRow(midlet, 4);
        AlarmScreen volume = (AlarmScreen) Emulator.waitForCurrent(midlet.display, AlarmScreen.class);
        waitForTune(volume);
        assertEquals(-1, Emulator.field(volume.player, "iLoopCount"));
        // RIGHT raises the level, and the test waits until two presses have brought it to 7.
        volumeKey(midlet.display, volume, Canvas.RIGHT, 2, 7);

        Emulator.press(midlet.display, "Save");
        Emulator.waitForCurrent(midlet.display, SettingsCanvas.class);
        assertNull(volume.player);
        assertEquals(7, midlet.mainCanvas.volume);
        // storedSetting reads the value byte of the record whose type byte is 16.
        assertEquals(7, Emulator.storedSetting(16));
    }

    @Test
    public void theVolumeStaysWithinTenBarsStopKeepsItAndCancelDropsIt() {
        PrayerTimes midlet = Emulator.startAtClock();
        Emulator.openSettingsRow(midlet, 4);
        AlarmScreen volume = (AlarmScreen) Emulator.waitForCurrent(midlet.display, AlarmScreen.class);
        // Eight UP presses go past the top, so the level stops at 10.
        volumeKey(midlet.display, volume, Canvas.UP, 8, 10);
        Emulator.press(midlet.display, "Stop");
        Emulator.waitForCurrent(midlet.display, SettingsCanvas.class);
        assertEquals(10, midlet.mainCanvas.volume);

        // FIRE reopens the volume row, since the menu still has it selected.
        Emulator.key(midlet.display, Canvas.FIRE);
        AlarmScreen again = (AlarmScreen) Emulator.waitForCurrent(midlet.display, AlarmScreen.class);
        // Twelve DOWN presses go past the bottom, so the level stops at 0.
        volumeKey(midlet.display, again, Canvas.DOWN, 12, 0);
        Emulator.press(midlet.display, "Cancel");
        Emulator.waitForCurrent(midlet.display, SettingsCanvas.class);
        // Cancel drops the 0, so both the canvas and the store keep the 10 that Stop left.
        assertEquals(10, midlet.mainCanvas.volume);
        assertEquals(10, Emulator.storedSetting(16));
    }
}
