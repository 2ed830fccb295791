/*
 * Runs the main prayer-clock screen. It loads settings from a record store and a location from
 * bundled data files, then builds a PrayerTimeCalculator for that place and today's date. It
 * paints the current time, the countdown to the next prayer, the six daily times and a qibla
 * compass. A one-second ClockTask refreshes the clock and prayer state whenever the minute
 * changes. paint sizes the layout once on its first call and redraws with that layout afterwards.
 * Settings changes go back through saveSettings, which always ends by showing this canvas again.
 */
import app.fixed.FixedPoint;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Passes false to GameCanvas so key events still reach keyPressed. It is its own CommandListener
 * for the expiry form, the summary form, confirmation alerts and the first-run home-city prompt.
 */
public class PrayerTimesCanvas extends GameCanvas implements CommandListener {

    public Display display;
    public static java.lang.String releaseDate = "01-09-2006";


    /**
     * Fraction used for the compass arrow head. Each barb starts at (1 - epsilon) of the needle
     * length and is pushed sideways by epsilon of it, so 0.1 means 90% along the needle and 10% to
     * the side.
     */
    private long epsilonValue = FixedPoint.parse("0.1");
    /**
     * Set only by resetDefaults, when the store had no records. While true, paint shows no clock,
     * and leaving the splash offers the home-city prompt; either answer to that prompt clears it.
     */
    private boolean firstRun = false;
    //* OK command of the summary form.
    private final Command okCommand = new Command("OK", Command.SCREEN, 1);
    //* Record types in the settings store; the first byte of each record holds its type.
    //* Type 3 holds the location indices.

    public static final byte RECORD_VERSION = 1;
    public static final byte RECORD_RESERVED_2 = 2;
    public static final byte RECORD_LOCATION = 3;
    /**
     * A timezone kept as text from byte 1 to the end of the record. loadSettings uses it only
     * while no location record has set the zone, so a type-3 record always wins whatever the
     * record order.
     */
    public static final byte RECORD_TIMEZONE_TEXT = 5;
    /**
     * A 1-based index into methodNames. saveSettings(RECORD_CALC_METHOD) writes it together with
     * the RECORD_ASR_METHOD record.
     */
    public static final byte RECORD_CALC_METHOD = 6;
    public static final byte RECORD_ASR_METHOD = 7;
    public static final byte RECORD_DST = 8;
    public static final byte RECORD_24_HOUR = 9;
    /**
     * Records 10 to 15 hold one byte per prayer, in prayerNames order.
     * saveSettings(RECORD_ALERT_0) rewrites all six of them plus RECORD_ALARM_BEEP.
     */
    public static final byte RECORD_ALERT_0 = 10;
    public static final byte RECORD_ALERT_1 = 11;
    public static final byte RECORD_ALERT_2 = 12;
    public static final byte RECORD_ALERT_3 = 13;
    public static final byte RECORD_ALERT_4 = 14;
    public static final byte RECORD_ALERT_5 = 15;
    /**
     * Stores volume as one signed byte.
     */
    public static final byte RECORD_VOLUME = 16;
    /**
     * Stores autoAlerts as 1 or 0; any other byte reads back as false.
     */
    public static final byte RECORD_AUTO_ALERTS = 17;
    public static final byte RECORD_ALARM_BEEP = 18;

    private static final byte RECORD_PREFIX = 2;
    public Image titleImage;
    public Image qiblaImage;
    public Image prayerPicture;
    /**
     * Width of the label column under the picture; content text starts at leftX plus this.
     */
    public final int labelColumnWidth = 50;
    /**
     * Height kept for the picture panel. In the compact layout the compass starts just below
     * scrollY plus this, and in the wide layout so do the moved method and city lines.
     */
    public final int panelHeight = 101;
    public Image prayerCaption;
    /**
     * Space kept to the right of rightX. The right content edge is rightX + rightPad, and times
     * and right-hand labels are aligned one pixel inside it.
     */
    public final int rightPad = 78;
    /**
     * Vertical distance from scrollY to the first text row, the one under the picture.
     */
    public final int rowOffset = 30;
    public Image selectorImage;
    /**
     * initLayout replaces this with a longer label on level-3 screens at least 240 pixels wide and
     * on every level-4 screen.
     */
    private String timeLeftLabel = "Left:";
    private Calendar calendar;
    private String countdown;
    /**
     * Milliseconds to the next prayer. Every countdownText call recomputes it from the gap rounded
     * to whole minutes.
     */
    public long countdownMillis = 0;
    private String gmtOffsetText;
    private String locationLabel;
    private String longitudeText;
    private String latitudeText;
    private String dateText;
    /**
     * Style 1 gives the long date with weekday and month name, style 0 the numeric form. The first
     * layout pass drops it to 0 when the long form does not fit.
     */
    private int dateStyle = 1;
    public String hijriMonthName;
    public String hijriDateText;
    public boolean daylightSavingAvailable = false;
    public boolean autoAlerts = false;
    private static final int colorRed = 0xFF3300;
    private static final int colorBlue = 0x3300FF;
    private static final int colorBlueAlt = 0x3300FF;
    private static final int colorDarkGreen = 0x336600;
    private static final int colorDarkBlue = 0x3300CC;
    private static final int colorGreen = 0x33CC00;
    private static final int colorCrimson = 0xCC0033;
    private static final int colorGrey = 0x999999;
    private static final int colorDarkGrey = 0x666666;
    private static final int colorBlack = 0x000000;
    private static final int colorLightBlue = 0x99CCFF;
    /**
     * Off-screen image, created only when the platform is not double buffered. paint draws into it
     * and then copies it to the screen in one call.
     */
    Image backBuffer = null;
    //* Prayer labels.
    public static final String[][] prayerNames = {
                                                 {"Fajr", "fajr"}, {"Sunrise", "shoroq"}, {"Dhuhor", "dhuhor"}, {
            "Asr", "asr"}, {"Maghrib", "maghrib"}, {"Isha", "isha"}
    };
    //* Prayer times.
    public final short[] alarmSettings = new short[6];
    /**
     * One flag per prayer, set once its alarm screen has been shown so a matching minute opens it
     * only once. dismissAlarm's caller and clearAlarmFlags reset it.
     */
    public final boolean[] alarmFired = new boolean[6];
    /**
     * Display texts of the six times, indexed like prayerNames. They are drawn right-aligned and
     * also used for the "@ time" label of the next prayer.
     */
    public String[] prayerTimeStrings = new String[6];
    /**
     * Compared directly with hour + minute / 60 in FixedPoint form. Each entry is therefore a time
     * of day in hours in that form. The current-prayer search assumes the
     * entries are in ascending order.
     */
    public long[] prayerTimeHours = new long[6];

    private String nextPrayerLabel = "";
    //* Track when the next prayer time changes; used to trigger reload of scene artwork.
    private int lastPrayerIndex = -1;

    /**
     * Non-null only while an alarm is showing. dismissAlarm stops it and returns to this canvas.
     */
    AlarmScreen alarmScreen;
    /**
     * The time of day, in the same fixed-point hours as prayerTimeHours, at which the current
     * alarm matched; 0 when no alarm is pending.
     */
    public long alarmTime = 0;
    /**
     * Index of the prayer whose time matched the current minute, or -1 when none is pending.
     */
    public int firedIndex = -1;
    public int alarmBeep = 1;
    //* Qibla direction.
    public int qiblaDegrees = 0;
    /**
     * The sine and cosine of the qibla angle minus 90 degrees. The compass needle uses the cosine
     * as its x step and the sine as its y step.
     */
    public long qiblaSin = 0;
    public long qiblaCos = 0;
    /**
     * Holds the result of getDistanceToMecca(true) from the calculator most recently built by
     * updateTimeZone.
     */
    public long meccaDistance = 0;
    /**
     * Set on the first compact pass when the current prayer's bold name and time cannot share a
     * row. Its time is then drawn lower, in the small font.
     */
    private boolean compactLayout = false;
    // Latitude, longitude and timezone.
    long latitudeValue = 0;
    long longitudeValue = 0;
    /**
     * Timezone offset in FixedPoint form; loadSettings replaces this starting value.
     * updateTimeZone writes 0 as "GMT 0".
     */
    long timezoneValue = FixedPoint.fromLong(5);
    //* Asr method: 1 = standard, otherwise Hanafi.
    int asrMethod = 1;

    /**
     * Indexed by calcMethodIndex - 1, which is why loadSettings forces calcMethodIndex into 1 to
     * 5.
     */
    private String[] methodNames = {
                                    "Muslim World League",
                                    "Egyptian Genernal...",
                                    "University of Islamic...",
                                    "Umm Al-Qura",
                                    "ISNA"
    };

    /**
     * The default 4 makes the labels show the fourth entry of methodNames.
     */
    int calcMethodIndex = 4;
    //* Time.
    String clockText;
    /**
     * Clock fields refreshed by updateClock. formatDate also overwrites year, month and day, and
     * these feed the calculator built in updateTimeZone.
     */
    int hour = 0;
    int minute = 0;
    int year = 2006;
    int month = 1;
    int day = 1;
    int daylightSaving = 0; //could be 1 or 0
    String ampm = "";
    //* Location data indices and names.
    public int continentIndex = 3;
    public int countryIndex = 30;
    public int cityIndex = 1;
    public String cityName;
    public String countryName;
    public int[] countryListSizes = {306, 42, 406, 288, 158, 63, 50, 7};
    //* Weekday and month labels.
    private static final String[] weekdayNames = {
                                                 "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };
    private static final String[] monthNames = {
                                               "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };
    //* Hijri month labels.
    public static final String[] islamicMonthNames = {
                                                     "Muharram", "Safar", "Rabi Al-Awwal", "Rabi Al-Akhar", "Jumada Al-Awwal",
                                                     "Jumada Al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhul-Qadah",
                                                     "Dhul-Hijjah"};
    //* Current prayer index.
    public int currentPrayer = 0;
    //* Various state.
    private int layoutMode = 1;
    /**
     * Width class chosen by initLayout: 1 up to 128 pixels, 2 up to 200, 3 up to 300, 4 wider.
     * Level 4 draws with drawWideLayout, the others with drawCompactLayout. layoutMode, by
     * contrast, runs from 1 to 5 and records how many rows the first pass dropped to fit the
     * height.
     */
    private int layoutLevel = 1;
    /**
     * True until the first drawWideLayout or drawCompactLayout call ends. That call mostly
     * measures, and it fixes layoutMode, dateStyle and the scroll offsets.
     */
    private boolean initialPass = true;
    private int contentWidth = 0;
    private int compactLevel = 0;
    private int gapTop = 15;
    private int gapBottom = 12;
    //* True to use 24 hour time.
    public boolean use24Hour = false;
    //* Application flow.
    public static boolean initialised = false;
    /**
     * Static flags shared by every instance. initialised is set by the first paint and gates
     * ClockTask work. started and showSplash switch from the splash to the clock on the first key
     * press or in showMainScreen.
     */
    public static boolean started = false;
    public static boolean showSplash = true;
    PrayerTimes midlet = null;
    //* Canvas properties.
    public int canvasWidth = 0;
    public int canvasHeight = 0;

    //* Panel positions.
    int leftX = 0;
    /**
     * Vertical start of the picture and text block. The first layout pass sets it to a quarter of
     * the spare height when everything fits, or to 0 when rows were dropped; scrollOffset follows
     * it and places the caption image.
     */
    int scrollY = 0;
    int rightX = 0;
    int scrollOffset = 0;
    //* Alarm volume, 0 to 10.
    public int volume = 5;

    /**
     * Size of the read buffer for location data files. readFully never reads more than this, and
     * loadLocation allocates exactly this many bytes.
     */
    public int bufferSize = 50000;
    // Font heights.
    public int largeHeight = 0;
    public int smallHeight = 0;
    public int boldHeight = 0;
    public int plainHeight = 0;
    public int labelHeight = 0;
    // Expiration.
    boolean expired = false;
    /**
     * Holds the expiry notice; while expired is true, paint keeps making it the current screen.
     */
    private Form summaryForm = null;
    private Form aboutForm = null;
    private StringItem summaryItem = null;
    // Timer.
    public Timer timer = null;
    private ClockTask clockTask = null;
    /**
     * Runs once a second on the Timer thread and does nothing until the first paint has set
     * initialised. After that it refreshes the clock and prayer state and repaints whenever the
     * minute changes. It sets needsRepaint when the day changes, so the next paint rebuilds the
     * calculator for the new date.
     */
    private static class ClockTask extends TimerTask {

        private final PrayerTimesCanvas owner;
        /**
         * Minute read on the latest run. It is compared with owner.lastMinute, not with its own
         * previous value.
         */
        private int minute = -1;

        public void run() {
            // The clock fields are written here and read by paint on the display's thread: both
            // hold the canvas's lock.
            synchronized (owner) {
                // Each run reads a fresh Calendar and replaces the owner's calendar field as a
                // side effect.
                owner.calendar = Calendar.getInstance();
                minute = owner.calendar.get(Calendar.MINUTE);
                if (!initialised) {
                    return;
                }
                if (owner.lastMinute != minute) {
                    owner.lastMinute = minute;
                    owner.updateClock();
                    owner.updatePrayerState();
                    owner.repaint();
                }
                // owner.day is refreshed by updateClock in the minute branch above. At midnight
                // the minute change and the day change are therefore seen on the same run.
                if (owner.lastDay != owner.day) {
                    owner.lastDay = owner.day;
                    owner.needsRepaint = true;
                }
                // Each repaint made while needsRepaint is set makes paint call updateTimeZone
                // before drawing.
                if (owner.needsRepaint) {
                    owner.repaint();
                }
            }
        }

        private ClockTask(PrayerTimesCanvas owner) {
            this.owner = owner;
        }

    }

    /**
     * Written only by ClockTask and starts at 0, as does lastDay.
     */
    private int lastMinute = 0;
    private int lastDay = 0;
    //* Fonts.
    public Font currentFont = null;
    public Font titleFont = null;
    public Font smallFont = null;
    public Font labelFont = null;
    public Font boldFont = null;
    public Font plainFont = null;
    //* Commands.
    private final Command expiredOkCommand = new Command("Ok", Command.OK, 0);
    public final Command yesCommand = new Command("Yes", Command.OK, 1);
    public final Command noCommand = new Command("No", Command.CANCEL, 2);
    /**
     * Buttons of the first-run home-city prompt, handled in commandAction.
     */
    public final Command setHomeYesCommand = new Command("Yes", Command.OK, 1);
    public final Command setHomeNoCommand = new Command("No", Command.CANCEL, 2);
    public AboutMenuCanvas aboutMenu = null;
    public SettingsCanvas settingsScreen = null;
    public List cityList = null;
    //* Prayer calculator.
    private PrayerTimeCalculator prayerCalculator = null;
    /**
     * When true, paint calls updateTimeZone before drawing, which rebuilds the calculator, prayer
     * state, qibla values and labels.
     */
    public boolean needsRepaint = false;
    /**
     * When true, updateTimeZone saves every setting with saveSettings(-1); saveSettings clears it
     * again.
     */
    public boolean saveAllPending = false;
    public Alert alertBox = null;
    public String statusText = "";
    Date now;

    /**
     * The order matters. Settings must be loaded before updateTimeZone builds the calculator, and
     * the calculator must exist before any paint or ClockTask run calls countdownText.
     */
    public PrayerTimesCanvas(Display display, PrayerTimes midlet) {
        super(false);
        this.display = display;
        this.midlet = midlet;
        now = new Date();
        clearAlarmFlags();
        // May call resetDefaults, which writes the store and, through saveSettings, makes this
        // canvas current.
        loadSettings();
        updateTimeZone();
        // The beta copy expires on 1 September 2006.
        Date today = new Date();
        Calendar cutoffCalendar = Calendar.getInstance();
        cutoffCalendar.set(Calendar.MONTH, 8);
        cutoffCalendar.set(Calendar.DAY_OF_MONTH, 1);
        cutoffCalendar.set(Calendar.YEAR, 2006);
        cutoffCalendar.set(Calendar.HOUR_OF_DAY, 0);
        cutoffCalendar.set(Calendar.MINUTE, 0);
        cutoffCalendar.set(Calendar.SECOND, 0);
        cutoffCalendar.set(Calendar.MILLISECOND, 0);
        Date cutoff = cutoffCalendar.getTime();
        // Once the current time reaches the fixed cutoff, the canvas is marked expired and an
        // expiry form becomes current. From then on paint keeps returning to this form, and
        // commandAction acts only on its OK command.
        if (today.getTime() >= cutoff.getTime()) {
            expired = true;
            summaryForm = new Form("Copy has expired");
            summaryItem = new StringItem(
                "",
                "This beta copy has now expired. Please get the latest version for FREE from www.prayerapps.example");
            summaryForm.append(summaryItem);
            summaryForm.addCommand(expiredOkCommand);
            summaryForm.setCommandListener(this);
            display.setCurrent(summaryForm);
        }
        // Start clock ticking.
        showSplash = true;
        started = false;
        // The task starts at once and repeats every 1000 ms, but stays idle until the first paint
        // sets initialised.
        clockTask = new ClockTask(this);
        timer = new Timer();
        timer.scheduleAtFixedRate(clockTask, 0, 1000);
        repaint();
    }

    /*
     * Settings
     */

    private final void loadSettings() {
        // Reads every record of the settings store, dispatching on the type byte in data[0], then
        // fills any setting no record supplied with its default. A missing location file makes
        // loadLocation return null. The field access on location then throws
        // NullPointerException, and the catch below falls back to resetDefaults.
        RecordStore recordStore = null;
        try {
            // One flag per record type; each tells the default block after the loop whether that
            // setting was read.
            boolean foundTimezone = false;
            boolean foundLocation = false;
            boolean foundMethod = false;
            boolean foundMadhab = false;
            boolean foundDst = false;
            boolean found24Hour = false;
            boolean foundAlert0 = false;
            boolean foundAlert1 = false;
            boolean foundAlert2 = false;
            boolean foundAlert3 = false;
            boolean foundAlert4 = false;
            boolean foundAlert5 = false;
            boolean foundVolume = false;
            boolean foundAutoAlerts = false;
            boolean foundAlarmBeep = false;

            // Fallback coordinate texts. The location record's fields replace them before
            // buildLocationLabels uses them.
            String latitude = "51.5167";
            String longitude = "-0.1";

            // Read settings.
            recordStore = RecordStore.openRecordStore(AppStrings.recordStoreName, true);
            // A new or empty store means first use: resetDefaults writes the location record and
            // sets firstRun.
            if (recordStore.getNumRecords() == 0) {
                resetDefaults();
            }
            else {
                // Walks record IDs 1 to getNumRecords, so it relies on the IDs being dense from 1.
                for (short recordID = 1;
                     recordID <= recordStore.getNumRecords(); recordID++) {
                    byte[] data = recordStore.getRecord(recordID);
                    // Record 3 holds three index bytes. They select the location in the bundled
                    // data, which supplies the names, coordinates and timezone.
                    if (data[0] == RECORD_LOCATION) {
                        // Location record: load latitude, longitude and timezone.
                        continentIndex = data[1];
                        countryIndex = data[2];
                        cityIndex = data[3];

                        LocationRecord location = loadLocation(continentIndex, countryIndex,
                            cityIndex);

                        cityName = location.cityName;
                        countryName = location.countryName;
                        longitude = location.longitude;
                        latitude = location.latitude;
                        latitudeValue = FixedPoint.parse(latitude);
                        longitudeValue = FixedPoint.parse(longitude);
                        timezoneValue = location.timeZone;
                        foundTimezone = true;
                        // Both flags are set, so a later type-5 record cannot override the zone
                        // taken from the location.
                        foundLocation = true;
                    }
                    else if (data[0] == RECORD_TIMEZONE_TEXT && !foundTimezone) {
                        // The bytes after the type byte are turned into a String with the
                        // platform's default encoding and parsed as a timezone.
                        timezoneValue = FixedPoint.parse(new String(data, 1, data.length - 1));
                        foundTimezone = true;
                    }
                    else if (data[0] == RECORD_CALC_METHOD) {
                        calcMethodIndex = data[1];
                        //Calculation Method
                        if (calcMethodIndex <= 0 || calcMethodIndex >= 6) {
                            calcMethodIndex = 4;
                        }
                        foundMethod = true;
                    }
                    else if (data[0] == RECORD_ASR_METHOD) {
                        asrMethod = data[1]; //Asr Method Madhab
                        // Only 1 (standard) and 2 are accepted; any other stored value becomes 1.
                        if (asrMethod <= 0 || asrMethod > 2) {
                            asrMethod = 1;
                        }
                        foundMadhab = true;
                    }
                    else if (data[0] == RECORD_DST) {
                        daylightSaving = data[1]; //Daylight Savings
                        foundDst = true;
                    }
                    else if (data[0] == RECORD_24_HOUR) {
                        use24Hour = data[1] == 1;
                        found24Hour = true;
                    }
                    else if (data[0] == RECORD_ALERT_0) {
                        // Alert bytes are widened to short. A non-zero value lets
                        // updatePrayerState show the alarm for that prayer.
                        alarmSettings[0] = (short) data[1];
                        foundAlert0 = true;
                    }
                    else if (data[0] == RECORD_ALERT_1) {
                        alarmSettings[1] = (short) data[1];
                        foundAlert1 = true;
                    }
                    else if (data[0] == RECORD_ALERT_2) {
                        alarmSettings[2] = (short) data[1];
                        foundAlert2 = true;
                    }
                    else if (data[0] == RECORD_ALERT_3) {
                        alarmSettings[3] = (short) data[1];
                        foundAlert3 = true;
                    }
                    else if (data[0] == RECORD_ALERT_4) {
                        alarmSettings[4] = (short) data[1];
                        foundAlert4 = true;
                    }
                    else if (data[0] == RECORD_ALERT_5) {
                        alarmSettings[5] = (short) data[1];
                        foundAlert5 = true;
                    }
                    else if (data[0] == RECORD_VOLUME) {
                        // Kept on disk as one signed byte, so only values from -128 to 127 survive
                        // a save and load unchanged.
                        volume = data[1];
                        foundVolume = true;
                    }
                    else if (data[0] == RECORD_AUTO_ALERTS) {
                        autoAlerts = data[1] == 1;
                        foundAutoAlerts = true;
                    }
                    else if (data[0] == RECORD_ALARM_BEEP) {
                        alarmBeep = data[1];
                        foundAlarmBeep = true;
                    }
                }
            }
            // Without a location record, the default indices 3, 30 and 1 are loaded. A type-5
            // record's timezone is kept; otherwise the one they supply is replaced by 0 below.
            if (!foundLocation) {
                continentIndex = 3;
                countryIndex = 30;
                cityIndex = 1;
                LocationRecord location = loadLocation(continentIndex, countryIndex,
                    cityIndex);
                cityName = location.cityName;
                countryName = location.countryName;
                longitude = location.longitude;
                latitude = location.latitude;
                latitudeValue = FixedPoint.parse(latitude);
                longitudeValue = FixedPoint.parse(longitude);
                if (!foundTimezone) {
                    timezoneValue = location.timeZone;
                }
            }
            if (!foundTimezone) {
                timezoneValue = 0;
            }
            if (!foundMethod) {
                calcMethodIndex = 4;
            }
            if (!foundMadhab) {
                asrMethod = 1;
            }
            if (!foundDst) {
                daylightSaving = 0;
            }
            if (!found24Hour) {
                use24Hour = false;
            }
            // The defaults enable every alarm except index 1, the entry prayerNames labels
            // Sunrise.
            if (!foundAlert0) {
                alarmSettings[0] = 1;
            }
            if (!foundAlert1) {
                alarmSettings[1] = 0;
            }
            if (!foundAlert2) {
                alarmSettings[2] = 1;
            }
            if (!foundAlert3) {
                alarmSettings[3] = 1;
            }
            if (!foundAlert4) {
                alarmSettings[4] = 1;
            }
            if (!foundAlert5) {
                alarmSettings[5] = 1;
            }
            if (!foundVolume) {
                volume = 5;
            }
            if (!foundAutoAlerts) {
                autoAlerts = false;
            }
            if (!foundAlarmBeep) {
                alarmBeep = 1;
            }
            // Needs latitudeValue and longitudeValue already set, because their signs choose the
            // hemisphere letters.
            buildLocationLabels(latitude, longitude);
        }
        catch (NullPointerException npe) {
            resetDefaults();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing is attempted even after a failure; errors while closing are ignored.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception e2) {
            }
        }
    }

    /**
     * Restores the built-in location (indices 3, 30, 1) and default options, then saves only the
     * location group. It sets firstRun so the user is offered a home city after the splash. If the
     * location file is missing, location is null here too.
     */
    private final void resetDefaults() {

        continentIndex = 3;
        countryIndex = 30;
        cityIndex = 1;

        LocationRecord location = loadLocation(continentIndex, countryIndex, cityIndex);
        cityName = location.cityName;
        countryName = location.countryName;

        String latitude = location.latitude;

        String longitude = location.longitude;

        latitudeValue = FixedPoint.parse(latitude);
        longitudeValue = FixedPoint.parse(longitude);

        buildLocationLabels(latitude, longitude);
        daylightSaving = 1;

        calcMethodIndex = 4;
        asrMethod = 1;

        timezoneValue = 0;
        use24Hour = false;
        volume = 5;
        daylightSavingAvailable = true;
        for (int i = 0; i < alarmSettings.length; i++) {
            alarmSettings[i] = 1;
        }
        // Index 1 (Sunrise) starts with its alarm off.
        alarmSettings[1] = 0;

        // Save settings.
        saveSettings(RECORD_LOCATION);
        // Set after the save. paint then skips the clock until the home-city prompt is answered.
        firstRun = true;
        autoAlerts = false;
        alarmBeep = 1;
        statusText = "";
    }

    /**
     * Writes one group of settings, or all groups when recordID is -1. It builds the byte arrays
     * first. An empty store is filled by appends; otherwise the store is scanned, matching records
     * are overwritten in place and missing ones appended. Groups: RECORD_LOCATION for location,
     * RECORD_CALC_METHOD for method and Asr, RECORD_24_HOUR for DST and 24-hour, RECORD_ALERT_0
     * for the six alerts and alarm beep, then RECORD_VOLUME and RECORD_AUTO_ALERTS alone.
     */
    public final void saveSettings(int recordID) {
        RecordStore recordStore = null;
        try {
            boolean hasRecord3 = false;
            boolean hasRecord6 = false;
            boolean hasRecord7 = false;
            boolean hasRecord8 = false;
            boolean hasRecord9 = false;
            boolean hasRecord10 = false;
            boolean hasRecord11 = false;
            boolean hasRecord12 = false;
            boolean hasRecord13 = false;
            boolean hasRecord14 = false;
            boolean hasRecord15 = false;
            boolean hasRecord16 = false;
            boolean hasRecord17 = false;
            boolean hasRecord18 = false;
            byte[] data3 = null;
            byte[] data7 = null;
            byte[] data6 = null;
            byte[] data8 = null;
            byte[] data9 = null;
            byte[] data10 = null;
            byte[] data11 = null;
            byte[] data12 = null;
            byte[] data13 = null;
            byte[] data14 = null;
            byte[] data15 = null;
            byte[] data16 = null;
            byte[] data17 = null;
            byte[] data18 = null;

            // Each record is its type byte followed by its values, one signed byte each, so an int
            // above 127 wraps when cast.
            if (recordID == -1 || recordID == RECORD_LOCATION) {
                data3 = new byte[] {
                    RECORD_LOCATION, (byte) continentIndex,
                    (byte) countryIndex, (byte) cityIndex};
            }
            if (recordID == -1 || recordID == RECORD_CALC_METHOD) {
                data6 = new byte[] {RECORD_CALC_METHOD, (byte) calcMethodIndex};
                data7 = new byte[] {RECORD_ASR_METHOD, (byte) asrMethod};
            }
            // The DST and 24-hour arrays are also built for RECORD_LOCATION, so a location save
            // refreshes those records when they already exist.
            if (recordID == -1 || recordID == RECORD_24_HOUR ||
                recordID == RECORD_LOCATION) {
                data8 = new byte[] {RECORD_DST, (byte) daylightSaving};
                data9 = new byte[] {RECORD_24_HOUR, (byte) (use24Hour ? 1 : 0)};
            }
            if (recordID == -1 || recordID == RECORD_ALERT_0) {
                data10 = new byte[] {RECORD_ALERT_0, (byte) alarmSettings[0]};
                data11 = new byte[] {RECORD_ALERT_1, (byte) alarmSettings[1]};
                data12 = new byte[] {RECORD_ALERT_2, (byte) alarmSettings[2]};
                data13 = new byte[] {RECORD_ALERT_3, (byte) alarmSettings[3]};
                data14 = new byte[] {RECORD_ALERT_4, (byte) alarmSettings[4]};
                data15 = new byte[] {RECORD_ALERT_5, (byte) alarmSettings[5]};
                data18 = new byte[] {RECORD_ALARM_BEEP, (byte) alarmBeep};
            }
            if (recordID == -1 || recordID == RECORD_VOLUME) {
                data16 = new byte[] {RECORD_VOLUME, (byte) volume};
            }
            if (recordID == -1 || recordID == RECORD_AUTO_ALERTS) {
                data17 = new byte[] {RECORD_AUTO_ALERTS, (byte) (autoAlerts ? 1 : 0)};
            }
            // Save required settings.
            recordStore = RecordStore.openRecordStore(AppStrings.recordStoreName, true);
            // On an empty store only the requested group, or every group for -1, is appended.
            // RECORD_LOCATION here adds just the location record.
            if (recordStore.getNumRecords() == 0) {
                // Add new location record.
                if (recordID == -1 || recordID == RECORD_LOCATION) {
                    recordStore.addRecord(data3, 0, data3.length);
                }
                if (recordID == -1 || recordID == RECORD_CALC_METHOD) {
                    recordStore.addRecord(data6, 0, data6.length);
                    recordStore.addRecord(data7, 0, data7.length);
                }
                // Add settings record.
                if (recordID == -1 || recordID == RECORD_24_HOUR) {
                    recordStore.addRecord(data8, 0, data8.length);
                    recordStore.addRecord(data9, 0, data9.length);
                }
                if (recordID == -1 || recordID == RECORD_ALERT_0) {
                    recordStore.addRecord(data10, 0, data10.length);
                    recordStore.addRecord(data11, 0, data11.length);
                    recordStore.addRecord(data12, 0, data12.length);
                    recordStore.addRecord(data13, 0, data13.length);
                    recordStore.addRecord(data14, 0, data14.length);
                    recordStore.addRecord(data15, 0, data15.length);
                    recordStore.addRecord(data18, 0, data18.length);
                }
                if (recordID == -1 || recordID == RECORD_VOLUME) {
                    recordStore.addRecord(data16, 0, data16.length);
                }
                if (recordID == -1 || recordID == RECORD_AUTO_ALERTS) {
                    recordStore.addRecord(data17, 0, data17.length);
                }
            }
            else {
                // Overwrite pass: every existing record whose type byte belongs to the requested
                // group is replaced, and its hasRecord flag remembers that it was found.
                for (short recordID_ = 1;
                     recordID_ <= recordStore.getNumRecords(); recordID_++) {
                    byte[] data = recordStore.getRecord(recordID_);
                    if (recordID == -1 || recordID == RECORD_LOCATION) {
                        if (data[0] == RECORD_LOCATION) {
                            recordStore.setRecord(recordID_, data3, 0, data3.length);
                            hasRecord3 = true;
                        }
                    }
                    if (recordID == -1 || recordID == RECORD_CALC_METHOD) {
                        if (data[0] == RECORD_CALC_METHOD) {
                            recordStore.setRecord(recordID_, data6, 0, data6.length);
                            hasRecord6 = true;
                        }
                        if (data[0] == RECORD_ASR_METHOD) {
                            recordStore.setRecord(recordID_, data7, 0, data7.length);
                            hasRecord7 = true;
                        }
                    }
                    if (recordID == -1 || recordID == RECORD_24_HOUR ||
                        recordID == RECORD_LOCATION) {
                        if (data[0] == RECORD_DST) {
                            recordStore.setRecord(recordID_, data8, 0, data8.length);
                            hasRecord8 = true;
                        }
                        if (data[0] == RECORD_24_HOUR) {
                            recordStore.setRecord(recordID_, data9, 0, data9.length);
                            hasRecord9 = true;
                        }
                    }
                    if (recordID == -1 || recordID == RECORD_ALERT_0) {
                        if (data[0] == RECORD_ALERT_0) {
                            recordStore.setRecord(recordID_, data10, 0, data10.length);
                            hasRecord10 = true;
                        }
                        if (data[0] == RECORD_ALERT_1) {
                            recordStore.setRecord(recordID_, data11, 0, data11.length);
                            hasRecord11 = true;
                        }
                        if (data[0] == RECORD_ALERT_2) {
                            recordStore.setRecord(recordID_, data12, 0, data12.length);
                            hasRecord12 = true;
                        }
                        if (data[0] == RECORD_ALERT_3) {
                            recordStore.setRecord(recordID_, data13, 0, data13.length);
                            hasRecord13 = true;
                        }
                        if (data[0] == RECORD_ALERT_4) {
                            recordStore.setRecord(recordID_, data14, 0, data14.length);
                            hasRecord14 = true;
                        }
                        if (data[0] == RECORD_ALERT_5) {
                            recordStore.setRecord(recordID_, data15, 0, data15.length);
                            hasRecord15 = true;
                        }
                        if (data[0] == RECORD_ALARM_BEEP) {
                            recordStore.setRecord(recordID_, data18, 0, data18.length);
                            hasRecord18 = true;
                        }
                    }
                    if (recordID == -1 || recordID == RECORD_VOLUME) {
                        if (data[0] == RECORD_VOLUME) {
                            recordStore.setRecord(recordID_, data16, 0, data16.length);
                            hasRecord16 = true;
                        }
                    }
                    if (recordID == -1 || recordID == RECORD_AUTO_ALERTS) {
                        if (data[0] == RECORD_AUTO_ALERTS) {
                            recordStore.setRecord(recordID_, data17, 0, data17.length);
                            hasRecord17 = true;
                        }
                    }
                }
                // Append pass: each record of the group not found above is added at the end, so
                // after a save the group's record types exist in the store.
                if (recordID == -1 || recordID == RECORD_LOCATION) {
                    if (!hasRecord3) {
                        recordStore.addRecord(data3, 0, data3.length);
                    }
                }
                if (recordID == -1 || recordID == RECORD_CALC_METHOD) {
                    if (!hasRecord6) {
                        recordStore.addRecord(data6, 0, data6.length);
                    }
                    if (!hasRecord7) {
                        recordStore.addRecord(data7, 0, data7.length);
                    }
                }
                // This block is skipped for RECORD_LOCATION, so a location save never creates
                // missing DST or 24-hour records.
                if (recordID == -1 || recordID == RECORD_24_HOUR) {
                    if (!hasRecord8) {
                        recordStore.addRecord(data8, 0, data8.length);
                    }
                    if (!hasRecord9) {
                        recordStore.addRecord(data9, 0, data9.length);
                    }
                }
                if (recordID == -1 || recordID == RECORD_ALERT_0) {
                    if (!hasRecord10) {
                        recordStore.addRecord(data10, 0, data10.length);
                    }
                    if (!hasRecord11) {
                        recordStore.addRecord(data11, 0, data11.length);
                    }
                    if (!hasRecord12) {
                        recordStore.addRecord(data12, 0, data12.length);
                    }
                    if (!hasRecord13) {
                        recordStore.addRecord(data13, 0, data13.length);
                    }
                    if (!hasRecord14) {
                        recordStore.addRecord(data14, 0, data14.length);
                    }
                    if (!hasRecord15) {
                        recordStore.addRecord(data15, 0, data15.length);
                    }
                    if (!hasRecord18) {
                        recordStore.addRecord(data18, 0, data18.length);
                    }
                }
                if (recordID == -1 || recordID == RECORD_AUTO_ALERTS) {
                    if (!hasRecord17) {
                        recordStore.addRecord(data17, 0, data17.length);
                    }
                }
                if (recordID == -1 || recordID == RECORD_VOLUME) {
                    if (!hasRecord16) {
                        recordStore.addRecord(data16, 0, data16.length);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception e2) {
            }
        }
        // Cleared even if the save failed, so updateTimeZone does not repeat it.
        saveAllPending = false;
        // Restore current screen.
        display.setCurrent(this);
    }

    /**
     * Returns the string in DataOutputStream.writeUTF form, a two-byte length followed by modified
     * UTF-8. If writing fails, the bytes written so far are returned.
     */
    private final byte[] toUtfBytes(String s) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            stream.writeUTF(s);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return buffer.toByteArray();
    }

    /**
     * Formats the latitude and longitude texts into locationLabel as [lat:lon], plus separate
     * latitudeText and longitudeText. Each value is cut to one digit after its decimal point. For
     * a negative value the first character, the sign, is dropped and S or W replaces N or E. The
     * sign comes from latitudeValue and longitudeValue, not from the texts. For example "51.5167"
     * and "-0.1" give "[51.5N:0.1W]", "51.5N" and "0.1W".
     */
    private final void buildLocationLabels(String latitude, String longitude) {
        StringBuffer buffer = new StringBuffer();
        StringBuffer lon = new StringBuffer();
        StringBuffer lat = new StringBuffer();
        buffer.append("[");
        int index = 0;
        if (latitudeValue < 0) { // Southern latitude: drop the sign.
            index = latitude.indexOf(".");
            // The text is truncated only when more than one digit follows the point. "-0.1" has
            // length 4, which is not above its point index 2 plus 2, so only the sign is removed.
            if (latitude.length() > latitude.indexOf(".") + 2) {
                buffer.append(latitude.substring(1, index + 2));
                lat.append(latitude.substring(1, index + 2));
            }
            else {
                buffer.append(latitude.substring(1));
                lat.append(latitude.substring(1));
            }

            buffer.append("S:");
            lat.append("S");
        }
        else {
            index = latitude.indexOf(".");
            if (latitude.length() > latitude.indexOf(".") + 2) {
                buffer.append(latitude.substring(0, index + 2));
                lat.append(latitude.substring(0, index + 2));
            }
            else {
                buffer.append(latitude.substring(0));
                lat.append(latitude.substring(0));
            }
            buffer.append("N:");
            lat.append("N");
        }

        if (longitudeValue < 0) {
            index = longitude.indexOf(".");
            if (longitude.length() > longitude.indexOf(".") + 2) {
                buffer.append(longitude.substring(1, index + 2));
                lon.append(longitude.substring(1, index + 2));
            }
            else {
                buffer.append(longitude.substring(1));
                lon.append(longitude.substring(1));
            }
            buffer.append("W]");
            lon.append("W");
        }
        else {
            index = longitude.indexOf(".");
            if (longitude.length() > longitude.indexOf(".") + 2) {
                buffer.append(longitude.substring(0, index + 2));
                lon.append(longitude.substring(0, index + 2));
            }
            else {
                buffer.append(longitude.substring(0));
                lon.append(longitude.substring(0));
            }
            buffer.append("E]");
            lon.append("E");
        }
        locationLabel = buffer.toString();
        longitudeText = lon.toString();
        latitudeText = lat.toString();
    }

    /*
     * Methods
     */
    public final void restartTimer() {
        try {
            // The old timer is ended, and a new task is made: a task runs on one timer only.
            timer.cancel();
            timer = new Timer();
            clockTask = new ClockTask(this);
            timer.scheduleAtFixedRate(clockTask, 0, 1000);
        }
        catch (Exception e) {
        }

        // needsRepaint makes the next paint call updateTimeZone, which rebuilds the calculator
        // before drawing.
        needsRepaint = true;
        repaint();

    }

    /**
     * Runs on the first paint, and again if the title image is still missing while the splash
     * shows. It creates the back buffer only when the platform does not double buffer, then picks
     * fonts, records their heights and loads images. It chooses layoutLevel and the panel edges
     * leftX and rightX from the width. The final draw call runs with initialPass still true, so
     * its text rows are only measured.
     */
    private final void initLayout(Graphics g) {
        // Create back buffer if needed.
        backBuffer = isDoubleBuffered() ? null : Image.createImage(
            getWidth(), getHeight());
        // Create fonts.
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Get font height(s).
        largeHeight = titleFont.getHeight();
        smallHeight = smallFont.getHeight();
        boldHeight = boldFont.getHeight();
        plainHeight = plainFont.getHeight();
        labelHeight = labelFont.getHeight();
        // Initialise metrics.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // Load images.
        try {
            selectorImage = Image.createImage(AppStrings.selectorImagePath);
            titleImage = Image.createImage(AppStrings.titleImagePath);
            qiblaImage = Image.createImage("/images/qibla-small.png");
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Choose the layout level from the screen width.
        if (canvasWidth <= 128) {
            layoutLevel = 1;
            leftX = 0;
            rightX = leftX + labelColumnWidth;
        }
        else if (canvasWidth <= 200) {
            layoutLevel = 2;
            leftX = 0;
            rightX = canvasWidth - rightPad;
            contentWidth = canvasWidth;
        }
        else if (canvasWidth <= 300) {
            // Level 3 insets the panel by an eighth of the width beyond 128. At 240 pixels leftX
            // is 112 >> 3 = 14, rightX is 240 - 14 - 78 = 148 and contentWidth is 148 + 78 - 14 =
            // 212. If the label column plus a sample time row is wider than that, the inset is
            // dropped.
            layoutLevel = 3;

            int contentExtent = labelColumnWidth + boldFont.stringWidth("12:59pm  Left:  12:59");
            leftX = canvasWidth - 128 >> 3;
            rightX = canvasWidth - leftX - rightPad;
            contentWidth = rightX + rightPad - leftX;
            if (contentExtent > contentWidth) {
                leftX = 0;
                rightX = canvasWidth - rightPad;
                contentWidth = canvasWidth;
            }
            if (canvasWidth >= 240) {
                timeLeftLabel = "Time left:";
            }
        }
        else {
            layoutLevel = 4;
            // Level 4 insets the panel by three eighths of the width beyond 128. At 320 pixels
            // (192 >> 2) = 48 plus 24 gives leftX = 72, and rightX = 320 - 72 - 78 = 170.
            // drawWideLayout may move both on its first pass.
            leftX = canvasWidth - 128 >> 2;
            leftX += leftX >> 1;
            rightX = canvasWidth - leftX - rightPad;
            timeLeftLabel = "Time left:";
        }
        if (layoutLevel == 4) {
            drawWideLayout(g);
        }
        else {
            drawCompactLayout(g);
        }

    }

    /**
     * Paints the canvas.
     *
     * @param g the graphics instance.
     */
    public final synchronized void paint(Graphics g) {
        // Create back buffer if needed.
        Graphics bufferGraphics;
        // Draws into the back buffer when one exists, otherwise straight onto the screen graphics.
        if (backBuffer != null) {
            bufferGraphics = backBuffer.getGraphics();
        }
        else {
            bufferGraphics = g;
        }

        try {
            if (!expired) {
                // Update time.
                if (needsRepaint) {
                    // A pending refresh recomputes the calculator, prayer state, qibla values and
                    // labels before anything is drawn.
                    updateTimeZone();
                }

                // Initialise.
                if (!initialised) {
                    // The first paint lays out the screen, and the draw call it makes is the
                    // measuring pass.
                    initLayout(bufferGraphics);
                    initialised = true;
                }
                // Clear background.
                bufferGraphics.setColor(0xFFFFFF);
                bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                // Paint splash.
                if (showSplash) {
                    // Runs the layout again if the images were not loaded yet.
                    if (titleImage == null) {
                        initLayout(bufferGraphics);
                        initialised = true;
                    }
                    // Paint splash screen.
                    bufferGraphics.drawImage(titleImage,
                                             canvasWidth - 128 >> 1,
                                             canvasHeight - 128 >> 1,
                                             Graphics.TOP | Graphics.LEFT);
                }
                // Paint clock.
                else if (!firstRun) {
                    // The clock view is drawn only once firstRun is cleared by the home-city
                    // prompt; until then the canvas stays white.
                    if (layoutLevel == 4) {
                        drawWideLayout(bufferGraphics);
                    }
                    else {
                        drawCompactLayout(bufferGraphics);
                    }
                }
            }
            else {
                // While expired, every paint puts the expiry form back on screen.
                display.setCurrent(summaryForm);
            }
        }
        catch (Exception e) {
        }
        // Dump back buffer.
        if (backBuffer != null) {
            // The back buffer is copied even when drawing threw, because the block above swallows
            // its exceptions.
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Refreshes the clock and formats the GMT label. It builds a new PrayerTimeCalculator for the
     * stored location, methods and today's date, then recomputes the prayer state and qibla needle
     * and rebuilds the coordinate labels. It is called from the constructor and from paint while
     * needsRepaint is set. When saveAllPending is set it also saves every setting, which makes this
     * canvas current.
     */
    public final void updateTimeZone() {
        updateClock();
        String timezone;
        if (timezoneValue == 0) {
            timezone = "0";
        }
        else {
            // Keeps one digit after the decimal point. If that digit is 0, the rounded whole
            // number is used instead, so a text such as 5.0 gives "5" and 5.75 gives "5.7".
            timezone = FixedPoint.toString2(timezoneValue);

            timezone = timezone.substring(0, timezone.indexOf(".") + 2);
            if (timezone.substring(timezone.indexOf(".") + 1, timezone.length()).compareTo("0") ==
                0) {
                timezone = String.valueOf((int) FixedPoint.round(timezoneValue));
            }
        }
        // Zero gets a space ("GMT 0"). Negative texts already carry their minus sign ("GMT-3").
        // Others get a plus ("GMT+5.5").
        if (timezone.compareTo("0") == 0) {
            gmtOffsetText = "GMT " + timezone;
        }
        else if (timezone.indexOf("-") != -1) {
            gmtOffsetText = "GMT" + timezone;
        }
        else {
            gmtOffsetText = "GMT+" + timezone;
        }

        // Uses the year, month and day just set by updateClock. The three zero arguments are fixed
        // here, and this canvas is passed in as well.
        prayerCalculator = new PrayerTimeCalculator(latitudeValue,
            longitudeValue,
            timezoneValue,
            asrMethod, calcMethodIndex,
            0,
            0,
            0,
            year,
            month,
            day,
            daylightSaving,
            this);
        updatePrayerState();
        // The angle is shifted by -90 degrees before taking sine and cosine. The compact compass
        // draws its N marker at -90 as well, so a qibla angle of 0 points at that marker.
        qiblaDegrees = prayerCalculator.getQiblaDirection() % 360;
        qiblaSin = FixedPoint.sine(Trigonometry.fromDegrees(qiblaDegrees - 90));
        qiblaCos = FixedPoint.cosine(Trigonometry.fromDegrees(qiblaDegrees - 90));
        // Pinned to exactly 0 at these angles, so the needle's step on that axis is exactly
        // nothing.
        if (qiblaDegrees == 180 || qiblaDegrees == 360) {
            qiblaCos = 0;
        }
        if (qiblaDegrees == 270) {
            qiblaSin = 0;
        }
        meccaDistance = prayerCalculator.getDistanceToMecca(true);
        // The labels are rebuilt from the FixedPoint texts of the current coordinates.
        buildLocationLabels(FixedPoint.toString2(latitudeValue),
                            FixedPoint.toString2(longitudeValue));
        if (saveAllPending) {
            saveSettings( -1);
        }
    }

    /**
     * Paints the layout for wide screens. On the first pass nothing is drawn; the panel positions are measured and
     * the layout mode is chosen so that as much of the state as possible fits on the canvas.
     *
     * @param g the graphics instance.
     */
    private void drawWideLayout(Graphics g) {
        try {
            // First pass: adds up the widest row. That row is the label column, the long date, a
            // 12-pixel gap, the time-left label, another 12-pixel gap, the countdown, an 18-pixel
            // gap, a prayer name, another 18 and a sample time.
            if (initialPass) {
                // Measure the widest row.
                int width = leftX;
                width += labelColumnWidth + 1;
                int timeRowWidth = 0;
                int dateWidth = smallFont.stringWidth(formatDate(1));
                width += dateWidth;
                timeRowWidth += dateWidth;
                width += 12;
                timeRowWidth += 12;
                width += smallFont.stringWidth(timeLeftLabel);
                timeRowWidth += smallFont.stringWidth(timeLeftLabel);
                width += 12;
                timeRowWidth += 12;
                width += boldFont.stringWidth(countdownText());
                timeRowWidth += boldFont.stringWidth(countdownText());
                width += 18;
                timeRowWidth += 18;
                width += boldFont.stringWidth("Maghrib");
                width += 18;
                width += boldFont.stringWidth("12:59");
                // When too wide, the time-row part is replaced by the wider of hijriMonthName and
                // the short date. If it is still too wide, the gaps shrink and 5 pixels are saved.
                // Failing that, the screen falls back to layout level 3, and the compact layout
                // runs its own first pass.
                if (width > canvasWidth) {
                    // Try the short date form.
                    int reducedWidth = width - timeRowWidth;
                    int hijriMonthWidth = smallFont.stringWidth(hijriMonthName);
                    int shortDateWidth = smallFont.stringWidth(formatDate(0));
                    reducedWidth += hijriMonthWidth > shortDateWidth ? hijriMonthWidth : shortDateWidth;
                    dateStyle = 0;
                    compactLevel = 1;
                    if (reducedWidth > canvasWidth) {
                        gapTop -= 3;
                        gapBottom -= 2;
                        reducedWidth -= 5;
                        compactLevel = 2;
                        // If it still doesn't fit, fall back to the compact layout.
                        if (reducedWidth > canvasWidth) {
                            // From here on paint also uses drawCompactLayout, since layoutLevel is
                            // no longer 4.
                            layoutLevel = 3;
                            leftX = canvasWidth - 128 >> 3;
                            rightX = canvasWidth - leftX - rightPad;
                            drawCompactLayout(g);
                            return;
                        }
                    }
                }

                // Shifts the panel by an eighth of the slack. A 320-pixel canvas and a 280-pixel
                // row give leftX = 40 >> 3 = 5 and rightX = 320 - 5 - 78 = 237. When the short
                // form was needed, width still exceeds the canvas, the slack is negative and leftX
                // becomes 0.
                leftX = canvasWidth - width >> 3;
                if (canvasWidth - width <= 20) {
                    leftX = 0;
                }
                rightX = canvasWidth - leftX - rightPad;
            }
            // Recomputed on every call from the current panel edges.
            contentWidth = rightX + rightPad - leftX;
            // Clear panel background.
            if (!initialPass) {
                g.setColor(0xFFFFFF);
                g.fillRect(leftX, 0, rightX + rightPad - leftX, canvasHeight);
            }
            // Paint picture.
            if (!initialPass) {
                // prayerPicture and prayerCaption are the artwork for the next prayer, loaded by
                // updatePrayerState.
                g.drawImage(prayerPicture, leftX, scrollY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(prayerCaption, rightX, scrollOffset, Graphics.TOP | Graphics.LEFT);
            }
            int y = scrollY + rowOffset;

            int contentX = leftX + labelColumnWidth;
            // The split point of the panel. Prayer names start at middle + (rightX - middle) / 4,
            // and the vertical separator sits at middle + (rightX - middle) / 8.
            int middle = leftX + (contentWidth >> 1);
            // Draw line separator below image.
            if (!initialPass) {
                g.setColor(0xCCCCCC);
                g.drawLine(leftX + labelColumnWidth,
                           y + smallHeight - 1,
                           rightX + rightPad,
                           scrollY + rowOffset + smallHeight - 1);
            }
            // Draw next prayer time label.
            y += smallHeight - 1;
            if (!initialPass) {
                g.setColor(colorRed);
                g.setFont(labelFont);
                // Right-aligned to the content edge when the label would run past it; otherwise it
                // starts just after rightX.
                g.drawString(nextPrayerLabel,
                             labelFont.stringWidth(nextPrayerLabel) + rightX >
                             leftX + contentWidth ?
                             rightX + rightPad - labelFont.stringWidth(nextPrayerLabel) : rightX + 1,
                             y - labelHeight,
                             Graphics.TOP | Graphics.LEFT);
            }
            y += 2;

            // Draw clock and time left.
            countdown = countdownText();
            int countdownWidth = boldFont.stringWidth(countdown);
            int clockWidth = labelFont.stringWidth(clockText);
            // Modes 1 and 2 put the clock, the time-left label and the countdown on one row right
            // of the split, without advancing y. From mode 3 that row moves to the left column and
            // pushes the lines below it down.
            if (layoutMode < 3) {
                if (!initialPass) {
                    g.setColor(colorBlueAlt);
                    g.setFont(labelFont);
                    g.drawString(clockText, middle + (rightX - middle >> 2), y + boldHeight -
                                 labelHeight, Graphics.TOP | Graphics.LEFT);
                    g.setFont(smallFont);
                    g.setColor(colorDarkGreen);
                    int countdownX = rightX + rightPad - 1 - countdownWidth;
                    int labelStart = middle + (rightX - middle >> 2) + clockWidth;
                    // The time-left label is centred between the end of the clock text and the
                    // start of the countdown.
                    g.drawString(timeLeftLabel,
                                 labelStart + (countdownX - labelStart >> 1) -
                                 (smallFont.stringWidth(timeLeftLabel) >> 1), y + boldHeight -
                                 smallHeight, Graphics.TOP | Graphics.LEFT);

                    g.setColor(colorDarkBlue);
                    g.setFont(boldFont);
                    g.drawString(countdown, countdownX, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                if (!initialPass) {
                    g.setColor(colorBlueAlt);
                    g.setFont(labelFont);
                    g.drawString(clockText, contentX + 1, y + boldHeight - labelHeight,
                                 Graphics.TOP | Graphics.LEFT);
                    g.setFont(smallFont);
                    g.setColor(colorDarkGreen);
                    int countdownX = middle + (rightX - middle >> 2 >> 1) - 1 - countdownWidth;
                    int labelStart = contentX + 1 + clockWidth;
                    g.drawString(timeLeftLabel,
                                 labelStart + (countdownX - labelStart >> 1) -
                                 (smallFont.stringWidth(timeLeftLabel) >> 1), y + boldHeight -
                                 smallHeight, Graphics.TOP | Graphics.LEFT);
                    g.setColor(colorDarkBlue);
                    g.setFont(boldFont);
                    g.drawString(countdown, countdownX, y, Graphics.TOP | Graphics.LEFT);
                }
                y += boldHeight + (smallHeight >> 1);
            }
            // Draw date line.
            if (!initialPass) {
                g.setColor(colorGreen);
                g.setFont(smallFont);
                dateText = formatDate(dateStyle);
                g.drawString(dateText,
                             contentX + (middle + (rightX - middle >> 2 >> 1) - contentX >> 1) -
                             (smallFont.stringWidth(dateText) >> 1), y, Graphics.TOP |
                             Graphics.LEFT);
            }
            // Draw Hijri month line.
            y += smallHeight - 1;
            if (!initialPass) {
                g.drawString(hijriMonthName,
                             contentX + (middle + (rightX - middle >> 2 >> 1) - contentX >> 1) -
                             (smallFont.stringWidth(hijriMonthName) >> 1), y, Graphics.TOP |
                             Graphics.LEFT);
            }
            // Draw Hijri date.
            y += smallHeight - 1;
            if (!initialPass) {
                int textWidth = smallFont.stringWidth(hijriDateText);
                g.setColor(colorCrimson);
                g.drawString(hijriDateText, contentX + (middle - contentX >> 1) - (textWidth >> 1), y,
                             Graphics.TOP | Graphics.LEFT);
            }
            y += smallHeight - 1;
            // Top of the free area in the left column below the text lines. The compass starts
            // here, and in modes 2 and 3 so do the method and city lines.
            int blockTop = y + 2;
            y += 2;

            // Draw the entire list of prayer times.
            int next = currentPrayer + 1;
            if (next >= prayerNames.length) {
                next = 0;
            }

            int listY;
            // In modes 1 and 2 the list starts below the clock row on the right; from mode 3 it
            // starts right under the separator line.
            if (layoutMode < 3) {
                listY = scrollY + rowOffset + smallHeight + boldHeight + 2;
            }
            else {
                listY = scrollY + rowOffset + smallHeight + 1;
            }

            for (int i = 0; i < prayerNames.length; i++) {
                int rowHeight;
                // The current prayer is drawn in bold and one pixel higher, the next one in red,
                // the others in grey.
                if (i == currentPrayer) {
                    g.setColor(colorBlack);
                    g.setFont(boldFont);
                    currentFont = boldFont;
                    rowHeight = boldHeight - 1;
                    listY--;
                }
                else if (i == next) {
                    g.setColor(colorRed);
                    g.setFont(smallFont);
                    currentFont = smallFont;
                    rowHeight = smallHeight;
                }
                else {
                    g.setColor(colorGrey);
                    g.setFont(smallFont);
                    currentFont = smallFont;
                    rowHeight = smallHeight;
                }
                if (!initialPass) {
                    g.drawString(prayerNames[i][0], middle + (rightX - middle >> 2), listY,
                                 Graphics.TOP | Graphics.LEFT);
                    if (i == next) {
                        g.setColor(colorRed);
                    }
                    else if (i == currentPrayer) {
                        g.setColor(colorBlue);
                    }
                    else {
                        g.setColor(colorDarkGrey);
                    }
                    // Times are right-aligned one pixel inside rightX + rightPad, measured with
                    // the row's own font.
                    g.drawString(prayerTimeStrings[i],
                                 rightX + rightPad -
                                 currentFont.stringWidth(prayerTimeStrings[i]) - 1, listY,
                                 Graphics.TOP | Graphics.LEFT);
                }
                listY += rowHeight;
            }
            listY++;
            // Where the right column continues below the list. The GMT label and the coordinates
            // are stacked from here while they end above canvasHeight + scrollY.
            int rightColumnY = listY;
            // Draw vertical separator.
            if (!initialPass) {
                g.setColor(0xCCCCCC);
                g.drawLine(middle + (rightX - middle >> 2 >> 1), scrollY + rowOffset +
                           smallHeight - 1, middle + (rightX - middle >> 2 >> 1), listY - 1);
            }
            // Draw qibla compass.
            if (layoutMode <= 3) {
                // The compass is a quarter of the left column wide. It is drawn only when there
                // are at least diameter + 10 pixels between blockTop and the bottom of the list.
                int availableHeight = listY - blockTop;
                int diameter = middle - contentX >> 1 >> 1;
                int compassX = contentX + (middle - contentX >> 1) - (diameter >> 1);
                int compassY = blockTop + 2;
                int centerX = compassX + (diameter >> 1);
                int centerY = compassY + (diameter >> 1);
                String str = Integer.toString(qiblaDegrees) + "° from TRUE North";
                int textWidth = smallFont.stringWidth(str);

                if (availableHeight >= diameter + 10) {
                    g.setColor(colorBlue);
                    g.drawArc(compassX, compassY, diameter, diameter, 0, 360);

                    if (qiblaDegrees == 180 || qiblaDegrees == 360) {
                        qiblaCos = 0;
                    }
                    if (qiblaDegrees == 270) {
                        qiblaSin = 0;
                    }

                    // The needle length is the radius minus one pixel. The tip is the centre plus
                    // length times qiblaCos on x and length times qiblaSin on y.
                    long length = FixedPoint.fromLong( (diameter >> 1) - 1);
                    g.setColor(colorBlack);

                    g.drawLine(centerX,
                               centerY,
                               centerX +
                               (int) FixedPoint.round(FixedPoint.multiply(qiblaCos, length)),
                               centerY + (int) FixedPoint.round(FixedPoint.multiply(qiblaSin, length)));
                    int startX = centerX +
                        (int) FixedPoint.round(FixedPoint.multiply(qiblaCos, length));
                    int startY = centerY +
                        (int) FixedPoint.round(FixedPoint.multiply(qiblaSin, length));
                    // x2, y2 is the needle vector. Each barb starts at (1 - e) of it, plus or
                    // minus e of its perpendicular (y2, -x2), where e is epsilonValue, and ends at
                    // the tip. For a needle pointing up with x2 = 0, y2 = -11 and e = 0.1, the
                    // barbs start near (-1, -10) and (1, -10) from the centre.
                    int x2 = startX - centerX;
                    int y2 = startY - centerY;

                    // Arrow head.
                    g.drawLine(centerX +
                               (int) FixedPoint.round(FixedPoint.add(FixedPoint.multiply(
                               FixedPoint.subtract(FixedPoint.fromLong(1), epsilonValue),
                               FixedPoint.fromLong(x2)),
                               FixedPoint.multiply(epsilonValue, FixedPoint.fromLong(y2)))),
                               centerY +
                               (int) FixedPoint.round(FixedPoint.subtract(FixedPoint.multiply(
                               FixedPoint.subtract(FixedPoint.fromLong(1), epsilonValue),
                               FixedPoint.fromLong(y2)),
                               FixedPoint.multiply(epsilonValue, FixedPoint.fromLong(x2)))),
                               startX, startY);

                    // The second barb mirrors the first across the needle.
                    g.drawLine(centerX +
                               (int) FixedPoint.round(FixedPoint.subtract(FixedPoint.multiply(
                               FixedPoint.subtract(FixedPoint.fromLong(1), epsilonValue),
                               FixedPoint.fromLong(x2)),
                               FixedPoint.multiply(epsilonValue, FixedPoint.fromLong(y2)))),
                               centerY +
                               (int) FixedPoint.round(FixedPoint.add(FixedPoint.multiply(
                               FixedPoint.subtract(FixedPoint.fromLong(1), epsilonValue),
                               FixedPoint.fromLong(y2)),
                               FixedPoint.multiply(epsilonValue, FixedPoint.fromLong(x2)))),
                               startX, startY);

                    // The qibla image is drawn at the tip. It moves 12 pixels left for angles 180
                    // to 269 and 12 pixels right for 276 to 359.
                    int extra = 0;
                    if (qiblaDegrees < 270 && qiblaDegrees >= 180) {
                        extra = 12;
                    }
                    else if (qiblaDegrees > 275 && qiblaDegrees < 360) {
                        extra = -12;
                    }
                    // Draw image.
                    g.drawImage(qiblaImage,
                                centerX + 1 + (int) FixedPoint.round(FixedPoint.multiply(qiblaCos, length)) -
                                extra,
                                centerY + (int) FixedPoint.round(FixedPoint.multiply(qiblaSin, length)),
                                Graphics.TOP | Graphics.LEFT);
                    // Draw direction.
                    g.setFont(smallFont);
                    // The degree text is drawn only when it is narrower than the left column.
                    if (textWidth < middle - contentX) {
                        g.drawString(str, contentX + (middle - contentX >> 1) - (textWidth >> 1),
                                     compassY + diameter + 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            g.setColor(colorLightBlue);
            g.setFont(smallFont);

            // Draw calculation method and timezone.
            if (layoutMode < 4) {
                if (!initialPass) {
                    // From mode 2 the method and city lines leave the list area. They are stacked
                    // from blockTop, which is never above the bottom of the picture panel.
                    if (layoutMode >= 2) {
                        if (blockTop < scrollY + panelHeight) {
                            blockTop = scrollY + panelHeight + 2;
                        }
                        listY = blockTop;
                        blockTop += smallHeight - 1;
                    }
                    // calcMethodIndex must be between 1 and 5 here, which loadSettings ensures.
                    g.drawString(methodNames[calcMethodIndex - 1], leftX + 1, listY,
                                 Graphics.TOP | Graphics.LEFT);
                    if (canvasWidth >= 180 && layoutMode < 4 &&
                        rightColumnY + smallHeight < canvasHeight + scrollY) {
                        g.drawString(gmtOffsetText,
                                     rightX + rightPad -
                                     smallFont.stringWidth(gmtOffsetText) - 1, rightColumnY,
                                     Graphics.TOP | Graphics.LEFT);
                        rightColumnY += smallHeight - 1;
                    }
                }
                listY += smallHeight - 1;
            }
            // Draw city and coordinates.
            if (layoutMode < 5) {
                if (!initialPass) {
                    if (layoutMode >= 2) {
                        listY = blockTop;
                        blockTop += smallHeight - 1;
                    }
                    if (smallFont.stringWidth(cityName + ", " + countryName) <
                        contentX + (middle - contentX >> 1) - (middle - contentX >> 1 >> 1 >> 1)) {
                        g.drawString(cityName + ", " + countryName, leftX + 1, listY,
                                     Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        g.drawString(cityName, leftX + 1, listY, Graphics.TOP | Graphics.LEFT);
                    }

                    if (rightColumnY + smallHeight < canvasHeight + scrollY) {
                        g.drawString(locationLabel,
                                     rightX + rightPad -
                                     smallFont.stringWidth(locationLabel) - 1, rightColumnY,
                                     Graphics.TOP | Graphics.LEFT);
                    }
                }
                listY += smallHeight - 1;
            }
            // On the first pass, drop rows until the content fits.
            if (listY > canvasHeight && initialPass) {
                // Fitting: starting from the full measured height, each step moves to the next
                // layoutMode and subtracts what that mode saves. Mode 2 saves two small lines, but
                // only if the panel plus two lines fits. Mode 3 saves a bold row, and modes 4 and
                // 5 one small line each. It stops as soon as the estimate fits.
                int contentHeight = listY - scrollY;
                scrollY = 0;
                scrollOffset = 0;
                if (contentHeight > canvasHeight) {
                    layoutMode = 2;
                    if (scrollY + panelHeight + smallHeight * 2 < canvasHeight + scrollY) {
                        contentHeight -= smallHeight * 2 - 1;
                    }
                }
                if (contentHeight > canvasHeight) {
                    layoutMode = 3;
                    contentHeight -= boldHeight - 1;
                }
                if (contentHeight > canvasHeight) {
                    layoutMode = 4;
                    contentHeight -= smallHeight - 1;
                }
                if (contentHeight > canvasHeight) {
                    layoutMode = 5;
                    contentHeight -= smallHeight - 1;
                }
            }

            // If everything fits, center vertically.
            if (layoutMode == 1 && initialPass) {
                // When everything fits, the block moves down by a quarter of the spare height; a
                // 320-pixel-high canvas gives (320 - 101) >> 2 = 54.
                scrollY = canvasHeight - panelHeight >> 2;
                scrollOffset = scrollY;
            }
            // Later calls draw with the fixed layoutMode and offsets.
            initialPass = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the layout for narrow screens. On the first pass the layout mode is chosen so that as much of the state
     * as possible fits on the canvas.
     *
     * @param g the graphics instance.
     */
    private void drawCompactLayout(Graphics g) {
        if (!initialPass) {
            // Clear panel background.
            g.setColor(0xFFFFFF);
            g.fillRect(leftX, 0, rightX + rightPad - leftX, canvasHeight);
            // Paint picture.
            g.drawImage(prayerPicture, leftX, scrollY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(prayerCaption, rightX, scrollOffset, Graphics.TOP | Graphics.LEFT);
        }
        int y = scrollY + rowOffset;
        int contentX = leftX + labelColumnWidth;
        // Draw line separator below picture.
        if (!initialPass) {
            g.setColor(0xCCCCCC);
            g.drawLine(leftX + labelColumnWidth,
                       y + smallHeight - 1,
                       rightX + rightPad,
                       scrollY + rowOffset + smallHeight - 1);
        }
        // Draw next prayer time label.
        y += smallHeight - 1;

        if (!initialPass) {
            g.setColor(colorRed);
            g.setFont(labelFont);
            g.drawString(nextPrayerLabel,
                         labelFont.stringWidth(nextPrayerLabel) + rightX >
                         leftX + contentWidth ?
                         rightX + rightPad - labelFont.stringWidth(nextPrayerLabel) : rightX + 1,
                         y - labelHeight,
                         Graphics.TOP | Graphics.LEFT);

        }
        y += 2;
        int elementWidth = labelFont.stringWidth(clockText);
        countdown = countdownText();
        int spareWidth = boldFont.stringWidth(countdown);
        // Without room for the "time left" label, mark the countdown with a plus sign.
        boolean branch = true;
        // The time-left label needs room for the clock, a 6-pixel gap, the countdown and the label
        // inside the panel. Otherwise the countdown gets a "+" prefix and the label is left out.
        if (contentX + 1 + elementWidth + 6 + spareWidth +
            smallFont.stringWidth(timeLeftLabel) > rightX + rightPad - leftX) {
            countdown = "+" + countdown;
            spareWidth = boldFont.stringWidth(countdown);
            branch = false;
        }
        if (layoutMode < 5) {
            if (!initialPass) {
                g.setColor(colorBlueAlt);
                g.setFont(labelFont);
                g.drawString(clockText, contentX + 1, y + boldHeight - labelHeight,
                             Graphics.TOP | Graphics.LEFT);
                g.setFont(smallFont);
                // Layout level 1 never shows the time-left label.
                if (layoutLevel != 1) {
                    if (branch) {
                        g.setColor(colorDarkGreen);
                        g.drawString(timeLeftLabel,
                                     contentX + 1 + elementWidth +
                                     (rightX + rightPad - spareWidth - 1 -
                                      (contentX + 1 + elementWidth) >> 1) -
                                     (smallFont.stringWidth(timeLeftLabel) >> 1),
                                     y + boldHeight - smallHeight,
                                     Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setColor(colorDarkBlue);
                g.setFont(boldFont);
                g.drawString(countdown, rightX + rightPad - spareWidth - 1, y,
                             Graphics.TOP | Graphics.LEFT);
            }
            y += boldHeight - 1;
        }
        else if (!initialPass) {
            // Mode 5 drops the countdown row. The clock is drawn on the top row instead, except on
            // level 1, and y is not advanced.
            if (layoutLevel != 1) {
                g.setColor(colorBlueAlt);
                g.setFont(labelFont);
                g.drawString(clockText, contentX + 1, scrollY + rowOffset,
                             Graphics.TOP | Graphics.LEFT);
            }
        }
        // First-pass checks. The date falls back to the short form when the label column plus the
        // long date reaches the canvas width. compactLayout is set when the current prayer's bold
        // name and time, plus 6 pixels, do not fit.
        if (initialPass) {
            if (labelColumnWidth + smallFont.stringWidth(formatDate(1)) + 2 >= canvasWidth) {
                dateStyle = 0;
            }
            if (labelColumnWidth + 2 + boldFont.stringWidth(prayerTimeStrings[currentPrayer]) +
                boldFont.stringWidth(prayerNames[currentPrayer][0]) + 4 >= canvasWidth) {
                compactLayout = true;
            }
        }
        // Draw date line.
        g.setColor(colorGreen);
        g.setFont(smallFont);
        // The date line appears only in mode 1.
        if (layoutMode < 2) {
            dateText = formatDate(dateStyle);
            if (!initialPass) {
                g.drawString(dateText,
                             contentX +
                             (rightX + rightPad - (contentX + 1) >> 1) -
                             (smallFont.stringWidth(dateText) >> 1), y, Graphics.TOP |
                             Graphics.LEFT);
            }
            y += smallHeight - 1;
        }
        // Draw Hijri month line.
        if (layoutMode < 3) {
            // Modes 1 and 2 show the Hijri month name, which is skipped when it is too wide for
            // the panel, and then the Hijri date.
            int width = smallFont.stringWidth(hijriMonthName);
            if (width < rightX + rightPad - (contentX + 1)) {
                if (!initialPass) {
                    g.drawString(hijriMonthName, contentX +
                                 (rightX + rightPad - (contentX + 1) >> 1) -
                                 (width >> 1), y, Graphics.TOP | Graphics.LEFT);
                }
                y += smallHeight - 1;
            }

            // Draw Hijri date.
            width = smallFont.stringWidth(hijriDateText);
            if (!initialPass) {
                g.setColor(colorCrimson);
                g.drawString(hijriDateText, contentX +
                             (rightX + rightPad - (contentX + 1) >> 1) - (width >> 1), y,
                             Graphics.TOP | Graphics.LEFT);
            }
            y += smallHeight - 1;
        }
        // Draw times.
        y += 2;
        int next = currentPrayer + 1;
        if (next >= prayerNames.length) {
            next = 0;
        }
        for (int i = 0; i < prayerNames.length; i++) {
            int rowHeight;
            if (i == currentPrayer) {
                g.setColor(colorBlack);
                g.setFont(boldFont);
                currentFont = boldFont;
                rowHeight = boldHeight - 1;
                y--;
            }
            else if (i == next) {
                g.setColor(colorRed);
                g.setFont(smallFont);
                currentFont = smallFont;
                rowHeight = smallHeight;
            }
            else {
                g.setColor(colorGrey);
                g.setFont(smallFont);
                currentFont = smallFont;
                rowHeight = smallHeight;
            }

            if (!initialPass) {
                g.drawString(prayerNames[i][0], contentX + 1, y,
                             Graphics.TOP | Graphics.LEFT);
                if (i == next) {
                    g.setColor(colorRed);
                }
                else if (i == currentPrayer) {
                    g.setColor(colorBlue);
                    // Too narrow for the bold time: put it on the next line in the small font.
                    if (compactLayout) {
                        currentFont = smallFont;
                        g.setFont(smallFont);
                        y += boldHeight - smallHeight - 1;
                    }
                }
                else {
                    g.setColor(colorDarkGrey);
                }
                g.drawString(prayerTimeStrings[i],
                             rightX + rightPad - currentFont.stringWidth(prayerTimeStrings[i]) - 1,
                             y, Graphics.TOP | Graphics.LEFT);
            }
            // Rows overlap by two pixels, which is tighter than in the wide layout.
            y += rowHeight - 2;
        }
        // Draw calculation method and location.
        y += 2;
        g.setColor(colorLightBlue);
        g.setFont(smallFont);

        // Y of the method line, or 0 when it is not drawn. The compass has to end above it.
        int methodY = 0;
        if (layoutMode < 2) {
            if (!initialPass) {
                methodY = y;
                g.drawString(methodNames[calcMethodIndex - 1], leftX + 1, y,
                             Graphics.TOP | Graphics.LEFT);
                // The GMT text shares the method line only when both fit within contentWidth - 4.
                if (leftX + 1 + smallFont.stringWidth(methodNames[calcMethodIndex - 1]) +
                    smallFont.stringWidth(gmtOffsetText) < contentWidth - 4) {
                    g.drawString(gmtOffsetText,
                                 rightX + rightPad - smallFont.stringWidth(gmtOffsetText) - 1, y,
                                 Graphics.TOP | Graphics.LEFT);
                }
            }
            y += smallHeight - 1;
        }
        // The city line appears in modes 1 to 3. The coordinates follow on the right when both fit
        // within contentWidth - 2.
        if (!initialPass && layoutMode < 4) {
            g.drawString(cityName + ", " + countryName, leftX + 1, y,
                         Graphics.TOP | Graphics.LEFT);
            if (!initialPass &&
                leftX + 1 + smallFont.stringWidth(cityName + ", " + countryName) +
                smallFont.stringWidth(locationLabel) < contentWidth - 2) {
                g.drawString(locationLabel,
                             rightX + rightPad - smallFont.stringWidth(locationLabel) - 1, y,
                             Graphics.TOP | Graphics.LEFT);
            }
        }
        // One small line below the last row. It decides both the space for the compass and the
        // fitting step.
        int contentBottom = y + (smallHeight - 1);
        // Draw qibla compass below the picture.
        if (layoutMode <= 5) {
            // Without a method line, the compass is limited to one small line above contentBottom.
            if (methodY == 0) {
                methodY = contentBottom - smallHeight;
            }
            int availableHeight = methodY - (scrollY + panelHeight);
            // A fixed 25-pixel compass in the label column. Its left edge is at leftX + 13, its
            // top just under the picture panel, and its needle length is (25 >> 1) - 1 = 11.
            int diameter = 25;
            int compassX = leftX + (25 - (diameter >> 1));
            int compassY = scrollY + panelHeight + 1;
            int centerX = compassX + (diameter >> 1);
            int centerY = compassY + (diameter >> 1);
            String str = Integer.toString(qiblaDegrees);
            int textWidth = smallFont.stringWidth(str);
            if (availableHeight >= diameter + 10) {
                g.setColor(colorBlue);
                g.drawArc(compassX, compassY, diameter, diameter, 0, 360);
                long length = FixedPoint.fromLong( (diameter >> 1) - 1);
                g.setColor(colorBlack);

                g.drawLine(centerX,
                           centerY,
                           centerX + (int) FixedPoint.round(FixedPoint.multiply(qiblaCos, length)),
                           centerY +
                           (int) FixedPoint.round(FixedPoint.multiply(qiblaSin, length)));
                int startX = centerX + (int) FixedPoint.round(FixedPoint.multiply(qiblaCos, length));
                int startY = centerY + (int) FixedPoint.round(FixedPoint.multiply(qiblaSin, length));
                int x2 = startX - centerX;
                int y2 = startY - centerY;

                // Arrow head.
                g.drawLine(centerX +
                           (int) FixedPoint.round(FixedPoint.add(FixedPoint.multiply(FixedPoint.subtract(
                           FixedPoint.fromLong(1), epsilonValue),
                           FixedPoint.fromLong(x2)),
                           FixedPoint.multiply(epsilonValue, FixedPoint.fromLong(y2)))),
                           centerY +
                           (int) FixedPoint.round(FixedPoint.subtract(FixedPoint.multiply(FixedPoint.subtract(
                           FixedPoint.fromLong(1), epsilonValue),
                           FixedPoint.fromLong(y2)),
                           FixedPoint.multiply(epsilonValue, FixedPoint.fromLong(x2)))),
                           startX, startY);

                g.drawLine(centerX +
                           (int) FixedPoint.round(FixedPoint.subtract(FixedPoint.multiply(FixedPoint.subtract(
                           FixedPoint.fromLong(1), epsilonValue),
                           FixedPoint.fromLong(x2)),
                           FixedPoint.multiply(epsilonValue, FixedPoint.fromLong(y2)))),
                           centerY +
                           (int) FixedPoint.round(FixedPoint.add(FixedPoint.multiply(FixedPoint.subtract(
                           FixedPoint.fromLong(1), epsilonValue),
                           FixedPoint.fromLong(y2)),
                           FixedPoint.multiply(epsilonValue, FixedPoint.fromLong(x2)))),
                           startX, startY);

                int extra = 0;
                if (qiblaDegrees < 270 && qiblaDegrees >= 180) {
                    extra = 12;
                }
                else if (qiblaDegrees > 275 && qiblaDegrees < 360) {
                    extra = -12;
                }
                // Draw image.
                g.drawImage(qiblaImage,
                            centerX + 1 + (int) FixedPoint.round(FixedPoint.multiply(qiblaCos, length)) -
                            extra,
                            centerY +
                            (int) FixedPoint.round(FixedPoint.multiply(qiblaSin, length)),
                            Graphics.TOP | Graphics.LEFT);

                // The width test reduces to textWidth < labelColumnWidth, so the degree text is
                // drawn only when it is narrower than 50 pixels.
                if (textWidth < leftX + labelColumnWidth - leftX) {
                    // The degrees go below the compass when the needle tip is higher than one
                    // pixel under the bottom edge; otherwise they are centred inside it.
                    if (compassY + diameter + 1 > centerY +
                        (int) FixedPoint.round(FixedPoint.multiply(qiblaSin, length))) {
                        // Degrees below the compass.
                        g.setFont(smallFont);
                        g.drawString(str + "°",
                                     compassX + (diameter >> 1) - (textWidth >> 1),
                                     compassY + diameter + 1, Graphics.TOP | Graphics.LEFT);

                    }
                    else {
                        // Degrees inside the compass.
                        g.setFont(smallFont);
                        g.drawString(str + "°", compassX + (diameter >> 1) - (textWidth >> 1),
                                     compassY + (diameter >> 1) - (smallHeight >> 1),
                                     Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Mark north.
                g.setColor(colorBlack);
                // N is drawn at the -90 degree point of the circle, the same shift the qibla angle
                // gets. It is centred on its character width and line height.
                int halfCharWidth = smallFont.charWidth('N') >> 1;
                g.drawString("N",
                             centerX + (int) FixedPoint.round(FixedPoint.multiply(FixedPoint.cosine(
                             Trigonometry.fromDegrees(-90L)), length)) - halfCharWidth,
                             centerY + (int) FixedPoint.round(FixedPoint.multiply(FixedPoint.sine(
                             Trigonometry.fromDegrees(-90L)), length)) - (smallHeight >> 1),
                             Graphics.TOP | Graphics.LEFT);
            }
        }

        // On the first pass, drop rows until the content fits.
        if (contentBottom > canvasHeight && initialPass) {
            // Fitting: scrollY is first removed from the measured bottom, then layoutMode steps up
            // until the height fits. Mode 2 drops the date and method lines, mode 3 the two
            // Hijri lines, mode 4 the city line and mode 5 the countdown row, each
            // subtracting its height.
            contentBottom -= scrollY;
            scrollY = 0;
            scrollOffset = 0;
            if (contentBottom > canvasHeight) {
                layoutMode = 2;
                contentBottom -= (smallHeight - 1) + (smallHeight - 1);
            }
            if (contentBottom > canvasHeight) {
                layoutMode = 3;
                contentBottom -= (smallHeight - 1) + (smallHeight - 1);
            }
            if (contentBottom > canvasHeight) {
                layoutMode = 4;
                contentBottom -= smallHeight - 1;
            }
            if (contentBottom > canvasHeight) {
                layoutMode = 5;
                contentBottom -= boldHeight - 1;
            }
        }

        // If everything fits, center vertically.
        if (layoutMode == 1 && initialPass) {
            // When everything fits, the block moves down by a quarter of the free height; a
            // 208-pixel canvas with contentBottom 180 gives 28 >> 2 = 7.
            scrollY = canvasHeight - contentBottom >> 2;
            scrollOffset = scrollY;
        }
        initialPass = false;
    }

    /**
     * Handles key presses.
     *
     * @param keyCode the key code.
     */
    public final void keyPressed(int keyCode) {

        // Splash screen: jump to main clock.
        if (showSplash) {
            // On the splash screen the first key only switches to the clock. The start command is
            // replaced by the menu commands, and on first run the home-city prompt is shown; the
            // key itself is not processed further.
            showSplash = false;
            started = true;
            removeCommand(midlet.startCommand);
            addCommand(midlet.qiblaCommand);
            addCommand(midlet.infoCommand);
            addCommand(midlet.settingsCommand);
            addCommand(midlet.loadCityCommand);
            addCommand(midlet.saveCityCommand);
            addCommand(midlet.aboutCommand);
            repaint();
            if (firstRun) {
                Form f = new Form("Set a home city");
                f.append(
                    "Would you like to select a city, as you're using Prayer Times for the first time?");
                f.addCommand(setHomeYesCommand);
                f.addCommand(setHomeNoCommand);
                f.setCommandListener(this);
                display.setCurrent(f);
            }
            return;
        }

        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                break;
            case Canvas.LEFT:
                break;
            case Canvas.RIGHT:
                break;
            case Canvas.DOWN:
                break;
            case Canvas.FIRE:
                break;
        }
    }

    /**
     * Held UP or DOWN keys are fed back into keyPressed; other repeats are ignored.
     */
    public final void keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            keyPressed(keyCode);
        }
    }

    /**
     * Handle changes to clock state.
     */
    private final void updateClock() {

        // Reads the current time once and derives the clock text and date fields from that single
        // reading.
        calendar = Calendar.getInstance();
        StringBuffer clockBuffer = new StringBuffer();

        // Hour of the day is specified between 0 to 23.
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        int cHour = hour;
        // 12-hour form: 0 shows as 12am, 12 as 12pm and 13 to 23 as 1pm to 11pm. For example 13:05
        // gives "1:05pm", while with use24Hour the same time gives "13:05".
        if (!use24Hour) {
            ampm = "am";
            if (cHour > 12) {
                cHour -= 12;
                ampm = "pm";
            }
            else if (cHour <= 0) {
                cHour += 12;
            }
            else if (cHour == 12) {
                ampm = "pm";
            }
        }
        else {
            ampm = "";
        }
        minute = calendar.get(Calendar.MINUTE);
        clockBuffer.append(cHour);
        clockBuffer.append(":");
        if (minute < 10) {
            clockBuffer.append("0");
        }

        clockBuffer.append(minute);
        clockBuffer.append(ampm);

        // year, month (1-based) and day feed the calculator, and let ClockTask notice a new day.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        clockText = clockBuffer.toString();
    }

    /**
     * Finds the current prayer from the time of day and raises or dismisses an alarm. It sets the
     * "@ time" label for the next prayer and reloads that prayer's artwork when the next prayer
     * changes. ClockTask calls it once per new minute, and updateTimeZone calls it after each
     * rebuild.
     */
    private final void updatePrayerState() {
        // Determine current prayer.
        long m = FixedPoint.add(FixedPoint.fromLong(hour), FixedPoint.divide(FixedPoint.fromLong(
            minute), FixedPoint.fromLong(60)));
        currentPrayer = -1;
        int nh = -1;
        for (int i = 0; i < 6; i++) {

            // An alarm matches only when a time equals hour + minute / 60 exactly and has not
            // fired yet. Since this runs once per minute, each time gets a single chance.
            if (prayerTimeHours[i] == m && !alarmFired[i]) {
                firedIndex = i;
                alarmTime = m;
            }
            // The alarm minute has passed: dismiss the alarm.
            if (firedIndex != -1 && m > alarmTime && initialised) {
                // Once the clock has passed the alarm minute, the alarm screen is closed and the
                // flag reset, so that prayer can alarm again later.
                dismissAlarm();
                alarmFired[firedIndex] = false;
                firedIndex = -1;
            }
            // With ascending times, currentPrayer ends as the last time already reached and nh as
            // the last time still ahead.
            if (m >= prayerTimeHours[i]) {
                currentPrayer = i;
            }
            if (prayerTimeHours[i] > m) {
                nh = i;
            }
        }
        // If none, then get first prayer time in list.
        if (currentPrayer == -1 && nh != -1) {
            // Before the day's first time every entry is still ahead, so nh is 5 and the last
            // prayer of the list counts as current.
            currentPrayer = nh;
        }
        else if (currentPrayer == -1) {
            currentPrayer = 0;
        }
        if (firedIndex != -1 && initialised) {

            // Shows the alarm screen only for prayers whose alarmSettings entry is non-zero, and
            // only once per match.
            if (!alarmFired[firedIndex] && alarmSettings[firedIndex] != 0) {
                alarmScreen = new AlarmScreen(this, false, null);
                display.setCurrent(alarmScreen);
                alarmFired[firedIndex] = true;
            }
        }

        int nextPrayer = currentPrayer + 1;
        if (nextPrayer >= prayerTimeStrings.length) {
            nextPrayer = 0;
        }

        nextPrayerLabel = "@ " + prayerTimeStrings[nextPrayer];
        // Load next prayer time graphics.
        if (lastPrayerIndex != nextPrayer) {
            // The artwork is reloaded only when the next prayer changes. The files are
            // /images/<key>-pic.png and /images/<key>-txt.png, where key is the second column of
            // prayerNames. An image that fails to load stays as it was.
            lastPrayerIndex = nextPrayer;
            try {
                prayerPicture = Image.createImage("/images/" +
                    prayerNames[nextPrayer][1] + "-pic.png");
                prayerCaption = Image.createImage("/images/" +
                    prayerNames[nextPrayer][1] + "-txt.png");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls stopQuietly on a showing alarm screen, returns to this canvas and clears alarmTime.
     * The caller resets the fired flag and firedIndex.
     */
    private void dismissAlarm() {
        if (alarmScreen != null) {
            alarmScreen.stopQuietly();
            display.setCurrent(this);
            alarmScreen = null;
        }
        alarmTime = 0;

    }

    /**
     * Style 1 on levels above 1 gives "weekday month, DD/MM/YYYY"; everything else gives
     * "DD/MM/YYYY". It also overwrites the day, month and year fields from the calendar it reads.
     */
    private final String formatDate(int dateStyle) {
        calendar = Calendar.getInstance();
        StringBuffer dateBuffer;
        if (layoutLevel != 1) {
            if (dateStyle != 0) {
                dateBuffer = new StringBuffer(weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) -
                                              1]);
                dateBuffer.append(" ");
                month = calendar.get(Calendar.MONTH) + 1;
                dateBuffer.append(monthNames[month - 1]);
                dateBuffer.append(", ");
                day = calendar.get(Calendar.DAY_OF_MONTH);
                if (day < 10) {
                    dateBuffer.append("0");
                }

                dateBuffer.append(day);
                dateBuffer.append("/");
                if (month < 10) {
                    dateBuffer.append("0");
                }

                dateBuffer.append(month);
                dateBuffer.append("/");

                year = calendar.get(Calendar.YEAR);
                dateBuffer.append(year);
                return dateBuffer.toString();
            }
        }
        dateBuffer = new StringBuffer();
        day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            dateBuffer.append("0");
        }
        dateBuffer.append(day);
        dateBuffer.append("/");
        month = calendar.get(Calendar.MONTH) + 1;
        if (month < 10) {
            dateBuffer.append("0");
        }

        dateBuffer.append(month);
        dateBuffer.append("/");

        year = calendar.get(Calendar.YEAR);
        dateBuffer.append(year);

        return dateBuffer.toString();
    }

    /**
     * Gets the time left until the next prayer.
     *
     * @return the time left as hours and minutes, e.g. "2:05".
     */
    public final String countdownText() {
        // Time to the next prayer. If the next time is earlier in the day than now, it belongs to
        // tomorrow and the gap is 24 - now + next. At 22:30 (22.5) with a next time of 4.25, the
        // gap is 5.75 hours, shown as "5:45", and countdownMillis becomes 345 × 60 000 = 20 700
        // 000.
        countdownMillis = 0;
        int nextPrayer = currentPrayer + 1;
        if (nextPrayer >= prayerNames.length) {
            nextPrayer = 0;
        }
        long v = 0;
        long m = FixedPoint.add(FixedPoint.fromLong(hour), FixedPoint.divide(FixedPoint.fromLong(
            minute), FixedPoint.fromLong(60)));
        if (prayerTimeHours[nextPrayer] < m) {
            v = FixedPoint.add(FixedPoint.subtract(FixedPoint.fromLong(24), m),
                               prayerTimeHours[nextPrayer]);
        }
        else {
            v = FixedPoint.subtract(prayerTimeHours[nextPrayer], m);
        }
        // Work out the offset milliseconds.
        countdownMillis = FixedPoint.round(FixedPoint.multiply(v, FixedPoint.fromLong(60))) *
            60L * 1000L;
        StringBuffer buffer = new StringBuffer();
        // Print hour and minute.
        int hoursLeft = (int) FixedPoint.round(prayerCalculator.floor(v));
        int minutesLeft = (int) FixedPoint.round(prayerCalculator.floor(FixedPoint.multiply(FixedPoint.
            fromLong(60), FixedPoint.
            subtract(v, FixedPoint.fromLong(hoursLeft)))));
        if (minutesLeft == 60) {
            hoursLeft++;
            minutesLeft = 0;
        }
        buffer.append(hoursLeft);
        buffer.append(":");
        // Negative minutes are shown by their magnitude.
        if (minutesLeft < 0) {
            minutesLeft = -minutesLeft;
        }

        // A zero minute part is shown as 01 whenever the next time is not earlier than now.
        if (minutesLeft == 0 && FixedPoint.min(prayerTimeHours[nextPrayer], m) == m) {
            minutesLeft = 1;
        }
        if (minutesLeft < 10) {
            buffer.append("0");
        }

        buffer.append(minutesLeft);
        return buffer.toString();
    }

    /*
     * Methods
     */
    public void commandAction(Command command, Displayable screen) {
        // While expired, only the expiry OK does anything, and it exits the application. Otherwise
        // OK, Yes and No return to this canvas. Either home-city answer clears firstRun so the
        // clock is painted again, and Yes also creates a CityScreen for this canvas.
        try {
            if (expired) {
                if (command == expiredOkCommand) {
                    PrayerTimes.exitApp();
                }
                return;
            }
            else if (command == okCommand) {
                display.setCurrent(this);
            }
            else if (command == yesCommand) {
                display.setCurrent(this);
            }
            else if (command == noCommand) {
                display.setCurrent(this);
            }
            else if (command == setHomeYesCommand) {
                firstRun = false;
                homeCitySetup = new CityScreen(this);
            }
            else if (command == setHomeNoCommand) {
                firstRun = false;
                display.setCurrent(this);
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * The last CityScreen created from the first-run prompt.
     */
    public CityScreen homeCitySetup;
    /**
     * Show the about menu.
     */
    public final void showAboutMenu() {
        // A new AboutMenuCanvas is created on every call.
        aboutMenu = new AboutMenuCanvas(this);
        display.setCurrent(aboutMenu);
    }

    /**
     * Show the settings menu.
     */
    public final void showSettings() {
        // A new SettingsCanvas is created on every call.
        settingsScreen = new SettingsCanvas(this);
        display.setCurrent(settingsScreen);
    }

    /**
     * Show main screen.
     */
    public final void showMainScreen() {
        // Show screen.
        if (showSplash) {
            // Makes the same switch from splash to clock as the first key press. The command
            // changes and the first-run prompt run even when the splash is already gone.
            showSplash = false;
            started = true;
        }
        removeCommand(midlet.startCommand);
        addCommand(midlet.qiblaCommand);
        addCommand(midlet.infoCommand);
        addCommand(midlet.settingsCommand);
        addCommand(midlet.loadCityCommand);
        addCommand(midlet.saveCityCommand);
        addCommand(midlet.aboutCommand);
        repaint();
        // Offer to choose a home city on first run.
        if (firstRun) {
            Form f = new Form("Set a home city");
            f.append(
                "Would you like to select a city, as you're using Prayer Times for the first time?");
            f.addCommand(setHomeYesCommand);
            f.addCommand(setHomeNoCommand);
            f.setCommandListener(this);
            display.setCurrent(f);
        }
    }

    /**
     * Clears all alarm flags.
     */
    public final void clearAlarmFlags() {
        // Lets every prayer alarm once more; the constructor calls it before the settings are
        // loaded.
        for (int i = 0; i < 6; i++) {
            alarmFired[i] = false;
        }
    }

    /**
     * alertType 1 shows an error, 2 information and 3 a confirmation whose Yes and No go to
     * commandAction. Any other value leaves alertBox null, so callers must pass 1 to 3. The alert
     * stays until the user dismisses it.
     */
    public final void showAlert(String message, String title, int alertType) {
        alertBox = null;
        if (alertType == 1) {
            alertBox = new Alert(title, message, null, AlertType.ERROR);
        }
        else if (alertType == 2) {
            alertBox = new Alert(title, message, null, AlertType.INFO);
        }
        else if (alertType == 3) {
            alertBox = new Alert(title, message, null, AlertType.CONFIRMATION);
            alertBox.addCommand(yesCommand);
            alertBox.addCommand(noCommand);
            alertBox.setCommandListener(this);
        }
        alertBox.setTimeout(Alert.FOREVER);
        display.setCurrent(alertBox);
    }

    /**
     * Reads from inputStream into sd until bufferSize bytes are in or the stream ends. After the
     * first read it also stops once available() reports nothing more, and sd must hold at least
     * bufferSize bytes. Returns the count read: the count so far on EOFException, and 0 on any
     * other failure.
     */
    public int readFully(byte[] sd, InputStream inputStream) {
        int i = 0;
        int status = 0;
        try {
            while (i != bufferSize && status != -1) {
                if (i > 0 && inputStream.available() <= 0) {
                    status = -1;
                }
                else {
                    status = inputStream.read(sd, i, bufferSize - i);
                    if (status != -1) {
                        i += status;
                    }
                }
            }
        }
        catch (EOFException e) {
            return i;
        }
        catch (Exception exc) {
            return 0;
        }
        return i;
    }

    /**
     * Loads one location from the bundled data, counting lines from 0. /data/<continent>/index.bin
     * gives the country name on line country, and /data/<continent>/<country>.bin gives the city
     * on line city. Returns null when either file is missing; parse errors are printed and the
     * partly filled record is returned.
     */
    private final LocationRecord loadLocation(int continent,
                                              int country, int city) {
        LocationRecord rec = new LocationRecord();
        try {
            byte[] data = new byte[bufferSize];
            int dataSize = 0;

            InputStream stream = getClass().getResourceAsStream("/data/" + continent + "/index.bin");
            if (stream != null) {
                // Read entire field.
                dataSize = readFully(data, stream);
                stream.close();
                // Read name of country.
                StringBuffer countryBuffer = new StringBuffer();
                int j = -1;
                boolean ready = false;
                for (int i = 0; i < dataSize; i++) {
                    if (i == 0 && j + 1 == country) {
                        ready = true;
                    }
                    if (j == country) {
                        break;
                    }
                    // Is it a newline token?
                    if (data[i] == 0xA) {
                        j++;
                        if (j + 1 == country) {
                            ready = true;
                        }
                        else if (j == country) {
                            break;
                        }
                    }
                    else {
                        // Append if it's ready.
                        if (ready) {
                            // Characters are stored offset by 127.
                            if ( (data[i] & 0xFF) - 127 >= 0) {
                                // Bytes below 127 decode to a negative value and are skipped.
                                countryBuffer.append( (char) ( (data[i] & 0xFF) - 127));
                            }
                        }
                    }
                }
                rec.countryName = countryBuffer.toString().trim();
                // Now read the location line.
                data[dataSize] = (byte) 0x80;
                dataSize = 0;
                stream = getClass().getResourceAsStream("/data/" + continent + "/" + country + ".bin");
                if (stream != null) {
                    // Read entire field.
                    dataSize = readFully(data, stream);
                    stream.close();
                    // Comma separated fields: name, latitude, longitude, timezone, DST flag.
                    boolean readingLatitude = false;
                    boolean readingLongitude = false;
                    boolean readingTimeZone = false;
                    boolean readingDstFlag = false;
                    // readingName stays true while the name is read. The other reading flags then
                    // mark which comma-separated field after it is being read.
                    boolean readingName = true;
                    j = -1;
                    StringBuffer latitude = new StringBuffer();
                    StringBuffer longitude = new StringBuffer();
                    StringBuffer timeZone = new StringBuffer();
                    char dstFlag = '\0';
                    ready = false;
                    StringBuffer name = new StringBuffer();
                    for (int i = 0; i < dataSize; i++) {
                        if (i == 0 && j + 1 == city) {
                            ready = true;
                        }
                        if (j == city) {
                            break;
                        }
                        // Is it a newline token?
                        if (data[i] == 0xA) {
                            // A newline clears the field flags. readingName is not reset, but reading
                            // stops at the end of the wanted line anyway.
                            readingLatitude = false;
                            readingLongitude = false;
                            readingTimeZone = false;
                            readingDstFlag = false;
                            j++;
                            if (j + 1 == city) {
                                ready = true;
                            }
                            else if (j == city) {
                                break;
                            }
                        }
                        else {
                            // Append the name while it's being read.
                            if (ready && readingName) {
                                // The comma byte is below 127, so it is never added to the name.
                                if ( (data[i] & 0xFF) - 127 >= 0) {
                                    name.append( (char) ( (data[i] & 0xFF) - 127));
                                }
                            }
                            // A comma moves on to the next field.
                            if (data[i] == ',' && ready) {
                                // Commas are matched on the raw byte, before decoding. The first
                                // comma ends the name, and the next three step from latitude to
                                // longitude to timezone to the DST flag.
                                if (readingName) {
                                    readingName = false;
                                    readingLatitude = true;
                                    continue;
                                }
                                if (readingLatitude) {
                                    readingLatitude = false;
                                    readingLongitude = true;
                                    continue;
                                }
                                if (readingLongitude) {
                                    readingLongitude = false;
                                    readingTimeZone = true;
                                    continue;
                                }
                                if (readingTimeZone) {
                                    readingTimeZone = false;
                                    readingDstFlag = true;
                                    continue;
                                }
                            }
                            // Append to the current field.
                            if (readingLatitude) {
                                latitude.append( (char) ( (data[i] & 0xFF) - 127));
                            }
                            if (readingLongitude) {
                                longitude.append( (char) ( (data[i] & 0xFF) - 127));
                            }
                            if (readingTimeZone) {
                                timeZone.append( (char) ( (data[i] & 0xFF) - 127));
                            }
                            if (readingDstFlag) {
                                // Only the first character after the fourth comma is kept; parsing
                                // then stops.
                                dstFlag = (char) ( (data[i] & 0xFF) - 127);
                                break;
                            }
                        }
                    }
                    rec.latitude = latitude.toString();
                    rec.longitude = longitude.toString();
                    rec.utcOffset = 0;
                    // Any flag other than '0', including none read, means daylight saving.
                    rec.daylightSaving = dstFlag == '0' ? false : true;
                    // A timezone text of exactly "0" gives 0 without parsing.
                    rec.timeZone = timeZone.toString().compareTo("0") == 0 ? 0 :
                        FixedPoint.parse(timeZone.toString());
                    rec.cityName = name.toString().trim();
                }
                else {
                    rec = null;
                }
            }
            else {
                rec = null;
            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
        return rec;
    }

    /**
     * Shows a read-only form built from the current fields: next prayer, date, place, coordinates,
     * qibla angle, timezone, DST, calculation method and Asr choice. dateText is whatever the last
     * paint formatted, and calcMethodIndex must be 1 to 5.
     */
    public final void showSummaryInfo() {
        Form form = new Form("Summary Info");
        String madhab = null;
        if (asrMethod == 1) {
            madhab = "Standard (Imam Shafi, Hanbali, Maliki)";
        }
        else {
            madhab = "Hanafi";
        }
        form.append(" " + hijriMonthName + " " + hijriDateText + "\n " + dateText +
                    "\n----\n " + cityName + ", " + countryName + "\n Latitude: " + latitudeText +
                    "\n Longitude: " + longitudeText + "\n----\n Qibla: " +
                    Integer.toString(qiblaDegrees) + "° from TRUE North clockwise" +
                    "\n----\n Timezone: " + gmtOffsetText + "\n Daylight Savings: " +
                    (daylightSaving == 1 ? "ON" : "OFF") +
                    "\n----\n Calculation Method: " + methodNames[calcMethodIndex - 1] +
                    "\n Asr Method: " + madhab + "\n----\nPlease choose settings from Menu to change anything");
        form.addCommand(okCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

}
