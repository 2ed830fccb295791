/*
 * Shows a prayer-times screen on a MIDP device: it loads settings from the PRTB_record record
 * store, builds a PrayerCalculator from them, and draws the current time, the countdown to the
 * upcoming prayer, the date lines, the six prayer times, a qibla compass and location rows. The
 * constructor loads settings, runs recalculate and starts ClockTask, which checks every second for
 * a new minute or day and then drives updateClock, updateCurrentPrayer and repaint. The first
 * paint runs one measuring pass through drawNarrowLayout or drawWideLayout while firstLayout is
 * true, choosing layoutMode, margins and scroll offsets. Every later paint draws with those
 * values. Settings are written back in groups by saveSettings. The canvas also owns the prayer
 * alarm screen, the first-run home city prompt and the expiry form.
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
import javax.microedition.rms.RecordStore;

/**
 * Registered as the CommandListener of the expiry form, the home city prompt, the summary form and
 * type 3 alerts, so commandAction tells their commands apart by identity.
 */
public class PrayerCanvas extends Canvas implements CommandListener
{

    //~ Instance fields ------------------------------------------------------------

    /**
     * Every screen switch in this class goes through this Display, including the alarm screen
     * opened from ClockTask's timer thread.
     */
    public Display display;

    public static String buildDate = "01-09-2006";

    /** Spread of the qibla arrow head. */
    private long epsilon = FixedPoint.parse("0.1");

    /** Set on the first run, asks the user to pick a home city. */
    private boolean showHomePrompt = false;

    /**
     * Dismiss command of the summary form; commandAction answers it by returning to this canvas.
     */
    private final Command okCommand = new Command("OK", Command.SCREEN, 1);

    // record types, stored in the first byte of each record
    public static final byte TYPE_LATITUDE = 1;

    /**
     * loadSettings tests the raw numbers 1 to 16 rather than these names, so each value here must
     * keep matching the number tested there.
     */
    public static final byte TYPE_LONGITUDE = 2;

    public static final byte TYPE_CITY = 3;

    public static final byte TYPE_COUNTRY = 4;

    public static final byte TYPE_TIMEZONE = 5;

    public static final byte TYPE_METHOD = 6;

    public static final byte TYPE_ASR = 7;

    public static final byte TYPE_DST = 8;

    public static final byte TYPE_24H = 9;

    /**
     * The six alarm types follow prayer order: TYPE_ALARM_1 plus i holds alarmStates[i] for
     * PRAYER_NAMES[i].
     */
    public static final byte TYPE_ALARM_1 = 10;

    public static final byte TYPE_ALARM_2 = 11;

    public static final byte TYPE_ALARM_3 = 12;

    public static final byte TYPE_ALARM_4 = 13;

    public static final byte TYPE_ALARM_5 = 14;

    public static final byte TYPE_ALARM_6 = 15;

    /**
     * Type 18, used for the run count by checkRunCount and saveRunCount, is not among these and
     * must stay distinct from them.
     */
    public static final byte TYPE_ADJUST = 16;

    private static final byte DEFAULT_METHOD = 2;

    /**
     * Splash picture, loaded in prepareLayout and drawn by paint centred as a 128 by 128 square.
     */
    public Image titleImage;

    /**
     * Small picture drawn next to the tip of the qibla needle in both layouts.
     */
    public Image qiblaImage;

    /**
     * Picture of the upcoming prayer, drawn at (leftMargin, scrollY); updateCurrentPrayer reloads
     * it only when the upcoming prayer changes.
     */
    public Image prayerImage;

    /**
     * Horizontal distance from leftMargin to the text column; it is also the widest a compass
     * angle label may be in the narrow layout.
     */
    public final int labelPad = 50;

    /**
     * Distance below scrollY where the area under the prayer picture begins; the narrow compass
     * and the wide info rows are placed from it.
     */
    public final int headerBottom = 101;

    /**
     * Text picture of the upcoming prayer, drawn at (rightX, scrollOffset) and loaded together
     * with prayerImage.
     */
    public Image textImage;

    /**
     * Width of the right column; rightX + columnWidth is the edge that times and texts are right
     * aligned against.
     */
    public final int columnWidth = 78;

    /**
     * Offset below scrollY of the first header row in both layouts.
     */
    public final int rowOffset = 30;

    public Image selectorImage;

    /**
     * Shared with ClockTask, which replaces it every tick; updateClock and formatDate also replace
     * it before reading from it.
     */
    private Calendar calendar;

    /**
     * Label between the current time and the countdown; prepareLayout widens it to "Time left:" on
     * screens 240 pixels wide or more.
     */
    private String remainingLabel = "Left:";

    private String hourSuffix;

    /**
     * Countdown text rebuilt by formatCountdown on each layout pass; the narrow layout may prefix
     * it with "+".
     */
    private String remainingTime;

    /**
     * Set by formatCountdown as a side effect and reset to 0 at the start of each call.
     */
    public long timeLeftMillis = 0;

    /**
     * Text such as "GMT 3h", built in recalculate.
     */
    private String gmtOffsetText;

    /**
     * Bracketed latitude and longitude text built by formatLocation.
     */
    private String locationText;

    private String dateText;

    /** 1 = date with day and month names, 0 = numeric date only */
    private int dateStyle = 1;

    /**
     * Line drawn under the Gregorian date in both layouts.
     */
    public String hijriText;

    /**
     * Drawn in purple below hijriText and listed in showSummary.
     */
    public String hijriDate;

    /**
     * Colours are 0xRRGGBB values for Graphics.setColor; several names share one value, such as
     * COLOR_BLUE, COLOR_BLUE_ALT and COLOR_BLUE_DEEP.
     */
    private static final int COLOR_RED = 0xFF3300;

    private static final int COLOR_BLUE = 0x3300FF;

    private static final int COLOR_BLUE_ALT = 0x3300FF;

    private static final int COLOR_GREEN = 0x336600;

    private static final int COLOR_TEXT = 0x3300CC;

    private static final int COLOR_BROWN = 0x33CC00;

    private static final int COLOR_PURPLE = 0xCC0033;

    private static final int COLOR_GRAY = 0x999999;

    private static final int COLOR_DARK_GRAY = 0x666666;

    private static final int ZERO = 0;

    private static final int COLOR_BLUE_DEEP = 0x3300FF;

    private static final int COLOR_RED_ALT = 0xFF3300;

    private static final int COLOR_LIGHT_BLUE = 0x99CCFF;

    /**
     * Created in prepareLayout only when the device does not double buffer; paint then draws into
     * it and copies it to the screen at the end.
     */
    Image offscreenBuffer = null;

    /**
     * Column 0 is the text shown in the prayer list and column 1 the lower-case stem of the image
     * paths, so "asr" gives /images/asr-pic.png. The row index is the prayer index shared by
     * prayerTimes, prayerMinutes, alarmStates and alarmShown.
     */
    public static final String[][] PRAYER_NAMES =
    {
        { "Fajr", "fajr" }, { "Shoroq", "shoroq" }, { "Dhuhor", "dhuhor" }, { "Asr", "asr" },
        { "Maghrib", "maghrib" }, { "Isha", "isha" }
    };

    /** Alarm state per prayer: 0 = not active, 1 = light on, 2 = sound on. */
    public final short[] alarmStates = new short[6];

    /**
     * Marks per prayer that the alarm screen has been opened for the current match, so
     * updateCurrentPrayer opens it once; cleared when the alarm minute has passed.
     */
    public final boolean[] alarmShown = new boolean[6];

    /**
     * Display text of each prayer time, right aligned in the prayer list and indexed like
     * PRAYER_NAMES.
     */
    public String[] prayerTimes = new String[6];

    /**
     * Compared directly with currentMin in updateCurrentPrayer and formatCountdown, so both must
     * use the same scale and the entries must run in prayer order.
     */
    public long[] prayerMinutes = new long[6];

    /**
     * "@ " followed by the upcoming prayer's time, drawn at the top right of the header.
     */
    private String headerText = "";

    /**
     * Index of the prayer whose pictures are loaded; -1 forces a load on the first
     * updateCurrentPrayer.
     */
    private int lastImageIndex = -1;

    /**
     * Open alarm screen, or null; dismissAlarm stops its player and clears it.
     */
    AthanPlayerCanvas alarmScreen;

    /**
     * currentMin value at which the alarm was raised; once currentMin passes it, the alarm is
     * dismissed.
     */
    public long alarmTime = 0;

    /**
     * Prayer whose alarm is pending, or -1 when none is.
     */
    public int alarmIndex = -1;

    /**
     * Set from prayerCalc.getDayOffset(true) on each recalculate.
     */
    public long dayOffset = 0;

    /**
     * Qibla bearing in whole degrees, reduced with % 360 and shown with a degree sign.
     */
    public int qiblaAngle = 0;

    /**
     * Needle components: qiblaY scales the horizontal offset of the needle tip and qiblaX the
     * vertical one; qiblaY is forced to 0 at 180 degrees and qiblaX at 270.
     */
    public long qiblaX = 0;

    public long qiblaY = 0;

    /**
     * Location picker created when the user accepts the home city prompt.
     */
    public LocationPicker cityForm;

    /**
     * Set by the first narrow pass when the current prayer's name and time do not fit on one row
     * in midFont; its time is then drawn lower in smallFont.
     */
    private boolean compactLabels = false;

    /**
     * Kept in the FixedPoint form; recalculate passes both values to PrayerCalculator and turns
     * them into text with toString2 for formatLocation.
     */
    long latitude = 0;

    long longitude = 0;

    /**
     * Only a field default: loadSettings always replaces it, with 0L when no record exists.
     */
    long timezone = FixedPoint.fromLong(5L);

    /**
     * showSummary shows 1 as Standard and any other value as Hanafi.
     */
    int asrMethod = 1;

    /**
     * Indexed by calcMethod - 1, so calcMethod must lie in 1..5; loadSettings forces stored values
     * outside that range to 4.
     */
    private String[] METHOD_NAMES =
    {
        "Muslim World League", "Egyptian Genernal...", "University of Islamic...",
        "Umm Al-Qura", "ISNA"
    };

    int calcMethod = 4;

    /**
     * Current time text such as "1:05pm" or "13:05", built by updateClock.
     */
    String timeText;

    /**
     * Set by updateClock from the device clock: hour and minute form currentMin, while year, month
     * and day are passed to PrayerCalculator.
     */
    int hour = 0;

    int minute = 0;

    int year = 2006;

    int month = 1;

    int day = 1;

    /**
     * 1 turns daylight saving on; recalculate sets dstEnabled when it is 1 and passes 1 or 0 as ds
     * to PrayerCalculator.
     */
    int dstSetting = 0;

    boolean dstEnabled = false;

    /**
     * "am" or "pm", or empty in 24 hour mode.
     */
    String ampmText = "";

    public String city;

    public String country;

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, since Calendar counts Sunday as 1.
     */
    private static final String[] DAYS =
    { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

    /**
     * Indexed by month - 1.
     */
    private static final String[] MONTHS =
    {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
        "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    public static final String[] HIJRI_MONTHS =
    {
        "Muharram", "Safar", "Rabi Al-Awwal", "Rabi Al-Akhar", "Jumada Al-Awwal",
        "Jumada Al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhul-Qadah",
        "Dhul-Hijjah"
    };

    /**
     * Holds the latest prayer whose time has been reached; the prayer after it, wrapping to 0, is
     * the upcoming one shown in red and counted down to.
     */
    public int nextPrayerIndex = 0;

    /** 1 = everything shown, higher values drop more rows to fit the screen */
    private int layoutMode = 1;

    /** 1 = up to 128 wide, 2 = up to 200, 3 = up to 300, 4 = wider */
    private int layoutLevel = 1;

    /**
     * True until the first call of drawWideLayout or drawNarrowLayout finishes; that call only
     * measures, choosing layoutMode, margins and scroll offsets.
     */
    private boolean firstLayout = true;

    /**
     * Usable width right of leftMargin; the header text is right aligned once it would pass
     * leftMargin + contentRight.
     */
    private int contentRight = 0;

    /** 0 = as is, 1 = reduced date, 2 = reduced fonts */
    private int fitLevel = 0;

    /**
     * Reduced by 5 and by 2 when the wide layout has to go to fitLevel 2.
     */
    private int fontShrinkX = 15;

    private int fontShrinkY = 12;

    /**
     * 24 hour clock when true; stored as 1 or 0 in the TYPE_24H record.
     */
    public boolean use24Hour = false;

    /**
     * Static, so shared by all instances: initialized is set after the first prepareLayout and
     * gates ClockTask and the alarm handling, and splashShown stays true until a key press or
     * showMenu.
     */
    public static boolean initialized = false;

    public static boolean menuShown = false;

    public static boolean splashShown = true;

    /**
     * Supplies the commands swapped in when the splash screen is left.
     */
    PrayerTimes menu = null;

    public int canvasWidth = 0;

    public int canvasHeight = 0;

    int leftMargin = 0;

    /**
     * Top of the picture and the first header row, while scrollOffset is the top of the text
     * picture; both are 0 or a downward shift chosen in the measuring pass.
     */
    int scrollY = 0;

    /**
     * Left edge of the right column that holds the times and the text picture.
     */
    int rightX = 0;

    int scrollOffset = 0;

    /**
     * Stored as one byte in the TYPE_ADJUST record, with 5 as the default.
     */
    public int adjustment = 5;

    /**
     * Number of bytes readFully tries to read; buffers passed to it must hold at least this many.
     */
    public int bufferSize = 50000;

    public int bigFontHeight = 0;

    public int smallFontHeight = 0;

    public int midFontHeight = 0;

    public int normalFontHeight = 0;

    public int boldSmallHeight = 0;

    /**
     * Set by the constructor once the cutoff has been reached; paint and commandAction then deal
     * only with expiredForm.
     */
    boolean expired = false;

    private Form expiredForm = null;

    private Form infoForm = null;

    private StringItem expiredText = null;

    /**
     * Runs ClockTask once a second.
     */
    public Timer timer = null;

    private ClockTask clockTask = null;

    /**
     * Minute seen by the last ClockTask tick that updated the clock.
     */
    private int lastMinute = 0;

    /**
     * Day seen by ClockTask; it starts at 0, so the first tick after initialization also sets
     * needsRepaint.
     */
    private int lastDay = 0;

    /**
     * Font of the row being drawn in the prayer loops, used to right align that row's time.
     */
    public Font currentFont = null;

    public Font titleFont = null;

    public Font smallFont = null;

    public Font boldSmallFont = null;

    public Font midFont = null;

    public Font normalFont = null;

    private final Command expiredOkCommand = new Command("Ok", Command.OK, 0);

    /**
     * Commands of type 3 alerts from showAlert; commandAction only returns to this canvas for
     * them.
     */
    public final Command yesCommand = new Command("Yes", Command.OK, 1);

    public final Command noCommand = new Command("No", Command.CANCEL, 2);

    /**
     * Commands of the first-run home city prompt that paint builds.
     */
    public final Command homeYesCommand = new Command("Yes", Command.OK, 1);

    public final Command homeNoCommand = new Command("No", Command.CANCEL, 2);

    /**
     * Built fresh by showAboutMenu on each call.
     */
    public AboutMenuCanvas aboutMenu = null;

    /**
     * Built fresh by showSettings on each call.
     */
    public SettingsCanvas settingsScreen = null;

    public List list = null;

    /**
     * Rebuilt by every recalculate; formatCountdown rounds with it, so recalculate must run before
     * the first countdown is formatted, which the constructor ensures.
     */
    private PrayerCalculator prayerCalc = null;

    /**
     * While set, paint calls recalculate before drawing and ClockTask repaints on every tick;
     * restartTimer and a new day set it.
     */
    public boolean needsRepaint = false;

    /**
     * When set, the next recalculate writes every setting with saveSettings(-1), which clears it.
     */
    public boolean pendingSave = false;

    public Alert alert = null;

    //~ Constructors ---------------------------------------------------------------

    /**
     * Creates a new instance of PrayerCanvas
     *
     * @param display the display to show screens on
     * @param menu the MIDlet holding the menu commands
     */
    public PrayerCanvas(Display display, PrayerTimes menu)
    {
        super();
        this.display = display;
        this.menu = menu;

        // Settings must be loaded before recalculate, which builds the calculator and every text
        // from them; on the first run loadSettings also arms the home city prompt.
        clearAlarmFlags();
        loadSettings();
        recalculate();

        //check the expiration date
        Date today = new Date();
        // Builds the cutoff moment as the start of a fixed day in the device's local time zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MONTH, Calendar.SEPTEMBER);
        c.set(Calendar.DATE, 1);
        c.set(Calendar.YEAR, 2006);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Date eDay = c.getTime();

        // From the cutoff on, only the expiry form is shown; paint keeps putting it back and its
        // OK command exits the program.
        if (today.getTime() >= eDay.getTime())
        {
            expired = true;

            expiredForm = new Form("Copy has expired");
            expiredText = new StringItem("",
                    "This beta copy has now expired. Please get the latest version for FREE from www.prayertimes.example");
            expiredForm.append(expiredText);
            expiredForm.addCommand(expiredOkCommand);
            expiredForm.setCommandListener(this);

            this.display.setCurrent(expiredForm);
        }

        // Every new canvas starts on the splash screen, even though these flags are static.
        splashShown = true;
        menuShown = false;

        // Ticks start at once and repeat every 1000 ms; ClockTask does nothing until paint has set
        // initialized.
        clockTask = new ClockTask(this);
        timer = new Timer();
        timer.scheduleAtFixedRate(clockTask, 0, 1000);

        // Asks for the first paint, which loads fonts and images and runs the measuring pass.
        repaint();
    }

    //~ Methods --------------------------------------------------------------------

    /**
     * Loads the city, location, timezone and the other settings,
     * falling back to defaults for anything not stored.
     */
    private final void loadSettings()
    {
        // The store is closed in the finally block whatever happens; a failure is printed, keeps
        // the values read so far and skips the defaulting below.
        RecordStore store = null;

        try
        {
            // One flag per record type, so any type not found gets its default after the loop.
            boolean cityset = false;
            boolean countryset = false;
            boolean latitudeset = false;
            boolean timezoneset = false;
            boolean longitudeset = false;
            boolean calcset = false;
            boolean asrset = false;
            boolean dstset = false;
            boolean h24set = false;
            boolean a1set = false;
            boolean a2set = false;
            boolean a3set = false;
            boolean a4set = false;
            boolean a5set = false;
            boolean a6set = false;
            boolean adjset = false;

            // Default location used when nothing is stored; it is parsed with FixedPoint.parse just
            // like the stored text.
            String DEFAULT_LATITUDE = "51.5167";
            String DEFAULT_LONGITUDE = "-0.1";

            // The second argument creates the store when it is missing, so an empty store means
            // the first run.
            store = RecordStore.openRecordStore("PRTB_record", true);
            if (store.getNumRecords() == 0)
            {
                //a record store didn't exist, so create one
                city = "London";
                country = "United Kingdom";
                latitude = FixedPoint.parse(DEFAULT_LATITUDE);
                longitude = FixedPoint.parse(DEFAULT_LONGITUDE);
                formatLocation(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
                dstSetting = 0;
                dstEnabled = false;
                calcMethod = 4;
                timezone = 0L;
                use24Hour = false;
                adjustment = 5;

                for (int i = 0; i < alarmStates.length; i++)
                {
                    alarmStates[i] = 1;
                }

                // saveSettings also makes this canvas current; showHomePrompt then makes paint
                // show the home city form.
                saveSettings(-1);

                showHomePrompt = true;
            }
            else
            {
                int numRecords = 0;

                // Reads record ids 1 up to the record count, so ids are expected without gaps; the
                // first byte of a record selects the setting it holds.
                for (short record_num = 1;
                        record_num <= store.getNumRecords();
                        record_num++)
                {
                    byte[] bites = store.getRecord(record_num);

                    //do latitude
                    if (bites[0] == 1)
                    {
                        // Text records are the type byte followed by the text, so the text starts
                        // at offset 1.
                        latitude = FixedPoint.parse(new String(bites, 1,
                                    bites.length - 1));
                        latitudeset = true;
                    }

                    //do longitude
                    if (bites[0] == 2)
                    {
                        longitude = FixedPoint.parse(new String(bites, 1,
                                    bites.length - 1));
                        longitudeset = true;
                    }

                    //do city
                    if (bites[0] == 3)
                    {
                        city = new String(bites, 1, bites.length - 1);
                        cityset = true;
                    }

                    //do country
                    if (bites[0] == 4)
                    {
                        country = new String(bites, 1, bites.length - 1);
                        countryset = true;
                    }

                    //do timezone
                    if (bites[0] == 5)
                    {
                        timezone = FixedPoint.parse(new String(bites, 1,
                                    bites.length - 1));
                        timezoneset = true;
                    }

                    //do method
                    if (bites[0] == 6)
                    {
                        // Numeric records hold their value in the second byte.
                        calcMethod = bites[1];

                        // Values outside 1..5 would index past METHOD_NAMES, so they fall back to
                        // 4.
                        if ((calcMethod <= 0) || (calcMethod >= 6))
                        {
                            calcMethod = 4;
                        }

                        calcset = true;
                    }

                    //do asr method
                    if (bites[0] == 7)
                    {
                        asrMethod = bites[1];

                        // Any stored value other than 1 and 2 is replaced by 1.
                        if ((asrMethod <= 0) || (asrMethod > 2))
                        {
                            asrMethod = 1;
                        }

                        asrset = true;
                    }

                    //do daylight savings setting
                    if (bites[0] == 8)
                    {
                        dstSetting = bites[1];

                        // dstEnabled mirrors dstSetting == 1.
                        if (dstSetting == 1)
                        {
                            dstEnabled = true;
                        }
                        else
                        {
                            dstEnabled = false;
                        }

                        dstset = true;
                    }

                    //do 24 hour setting
                    if (bites[0] == 9)
                    {
                        use24Hour = (bites[1] == 1) ? true : false;
                        h24set = true;
                    }

                    // The second byte becomes the alarm state 0, 1 or 2 of the matching prayer
                    // index.
                    if (bites[0] == 10)
                    {
                        //alarm1
                        alarmStates[0] = (short) bites[1];
                        a1set = true;
                    }

                    if (bites[0] == 11)
                    {
                        //alarm2
                        alarmStates[1] = (short) bites[1];
                        a2set = true;
                    }

                    if (bites[0] == 12)
                    {
                        //alarm3
                        alarmStates[2] = (short) bites[1];
                        a3set = true;
                    }

                    if (bites[0] == 13)
                    {
                        //alarm4
                        alarmStates[3] = (short) bites[1];
                        a4set = true;
                    }

                    if (bites[0] == 14)
                    {
                        //alarm5
                        alarmStates[4] = (short) bites[1];
                        a5set = true;
                    }

                    if (bites[0] == 15)
                    {
                        //alarm6
                        alarmStates[5] = (short) bites[1];
                        a6set = true;
                    }

                    if (bites[0] == 16)
                    {
                        // The byte is sign-extended, so values 128 to 255 written by saveSettings
                        // come back negative.
                        adjustment = bites[1];
                        adjset = true;
                    }
                }
            }

            //defaults for everything that was not stored
            if (!latitudeset)
            {
                // Only types that had no record get a default; stored values are kept.
                latitude = FixedPoint.parse(DEFAULT_LATITUDE);
            }

            if (!longitudeset)
            {
                longitude = FixedPoint.parse(DEFAULT_LONGITUDE);
            }

            if (!cityset)
            {
                city = "London";
            }

            if (!countryset)
            {
                country = "United Kingdom";
            }

            if (!timezoneset)
            {
                timezone = 0L;
            }

            if (!calcset)
            {
                calcMethod = 4;
            }

            if (!asrset)
            {
                asrMethod = 1;
            }

            if (!dstset)
            {
                dstSetting = 0;
                dstEnabled = false;
            }

            if (!h24set)
            {
                use24Hour = false;
            }

            // Alarm state 1 is the default for every prayer.
            if (!a1set)
            {
                alarmStates[0] = 1;
            }

            if (!a2set)
            {
                alarmStates[1] = 1;
            }

            if (!a3set)
            {
                alarmStates[2] = 1;
            }

            if (!a4set)
            {
                alarmStates[3] = 1;
            }

            if (!a5set)
            {
                alarmStates[4] = 1;
            }

            if (!a6set)
            {
                alarmStates[5] = 1;
            }

            if (!adjset)
            {
                adjustment = 5;
            }

            // Builds locationText from the default strings with the signs of the loaded latitude
            // and longitude; recalculate, which the constructor calls next, rebuilds it from the
            // stored values.
            formatLocation(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception cex)
            {
            }
        }
    }

    /**
     * Stores a group of settings.
     *
     * @param setting -1 for all, 3 for location, 6 for methods,
     *        9 for time display, 10 for alarms, 16 for the adjustment
     */
    public final void saveSettings(int setting)
    {
        // Works in two stages: it builds the records of the chosen group, then adds them to an
        // empty store, or overwrites matching records and appends the missing ones.
        RecordStore store = null;

        try
        {
            // Records which types were found and overwritten, so the missing ones can be appended
            // afterwards.
            boolean cityset = false;
            boolean countryset = false;
            boolean latitudeset = false;
            boolean timezoneset = false;
            boolean longitudeset = false;
            boolean calcset = false;
            boolean asrset = false;
            boolean dstset = false;
            boolean h24set = false;
            boolean a1set = false;
            boolean a2set = false;
            boolean a3set = false;
            boolean a4set = false;
            boolean a5set = false;
            boolean a6set = false;
            boolean adjustset = false;

            byte[] latitudecount = null;
            byte[] longitudecount = null;
            byte[] timezonecount = null;
            byte[] methodcount = null;
            byte[] asrcount = null;
            byte[] citycount = null;
            byte[] countrycount = null;
            byte[] dstcount = null;
            byte[] h24count = null;
            byte[] a1 = null;
            byte[] a2 = null;
            byte[] a3 = null;
            byte[] a4 = null;
            byte[] a5 = null;
            byte[] a6 = null;
            byte[] adjust = null;

            // text records: the second byte of the UTF length prefix is replaced by the type
            if ((setting == -1) || (setting == 3))
            {
                // writeUTF gives two length bytes and then the text; the low length byte is
                // replaced by the type and the record is stored from offset 1. For example,
                // "London" gives 0,6,L,o,n,d,o,n, which becomes 0,3,L,o,n,d,o,n and is stored as
                // 3,L,o,n,d,o,n. The high length byte is dropped.
                latitudecount = encodeUtf(FixedPoint.toString2(latitude));
                latitudecount[1] = TYPE_LATITUDE;
                longitudecount = encodeUtf(FixedPoint.toString2(longitude));
                longitudecount[1] = TYPE_LONGITUDE;
                citycount = encodeUtf(city);
                citycount[1] = TYPE_CITY;
                countrycount = encodeUtf(country);
                countrycount[1] = TYPE_COUNTRY;
                timezonecount = encodeUtf(FixedPoint.toString2(timezone));
                timezonecount[1] = TYPE_TIMEZONE;
            }

            if ((setting == -1) || (setting == 6))
            {
                // Numeric records are two bytes: the type and the value.
                methodcount = new byte[] { TYPE_METHOD, (byte) calcMethod };
                asrcount = new byte[] { TYPE_ASR, (byte) asrMethod };
            }

            // The location group also rewrites existing DST and 24 hour records, but appends them
            // only for -1 and 9.
            if ((setting == -1) || (setting == 9) || (setting == 3))
            {
                dstcount = new byte[] { TYPE_DST, (byte) dstSetting };
                h24count = new byte[] { TYPE_24H, (byte) (use24Hour ? 1 : 0) };
            }

            if ((setting == -1) || (setting == 10))
            {
                a1 = new byte[] { TYPE_ALARM_1, (byte) alarmStates[0] };
                a2 = new byte[] { TYPE_ALARM_2, (byte) alarmStates[1] };
                a3 = new byte[] { TYPE_ALARM_3, (byte) alarmStates[2] };
                a4 = new byte[] { TYPE_ALARM_4, (byte) alarmStates[3] };
                a5 = new byte[] { TYPE_ALARM_5, (byte) alarmStates[4] };
                a6 = new byte[] { TYPE_ALARM_6, (byte) alarmStates[5] };
            }

            if ((setting == -1) || (setting == 16))
            {
                adjust = new byte[] { TYPE_ADJUST, (byte) adjustment };
            }

            // Opened only after the records are built, so nothing is written when building them
            // fails.
            store = RecordStore.openRecordStore("PRTB_record", true);

            // A fresh store receives only the chosen group's records.
            if (store.getNumRecords() == 0)
            {
                //a record store didn't exist, so create one
                if ((setting == -1) || (setting == 3))
                {
                    store.addRecord(latitudecount, 1, latitudecount.length - 1);
                    store.addRecord(longitudecount, 1,
                        longitudecount.length - 1);
                    store.addRecord(citycount, 1, citycount.length - 1);
                    store.addRecord(countrycount, 1, countrycount.length - 1);
                    store.addRecord(timezonecount, 1, timezonecount.length - 1);
                }

                if ((setting == -1) || (setting == 6))
                {
                    store.addRecord(methodcount, 0, methodcount.length);
                    store.addRecord(asrcount, 0, asrcount.length);
                }

                if ((setting == -1) || (setting == 9))
                {
                    store.addRecord(dstcount, 0, dstcount.length);
                    store.addRecord(h24count, 0, h24count.length);
                }

                if ((setting == -1) || (setting == 10))
                {
                    store.addRecord(a1, 0, a1.length);
                    store.addRecord(a2, 0, a2.length);
                    store.addRecord(a3, 0, a3.length);
                    store.addRecord(a4, 0, a4.length);
                    store.addRecord(a5, 0, a5.length);
                    store.addRecord(a6, 0, a6.length);
                }

                if ((setting == -1) || (setting == 16))
                {
                    store.addRecord(adjust, 0, adjust.length);
                }
            }
            else
            {
                int numRecords = 0;

                //overwrite the records that are already there
                for (short record_num = 1;
                        record_num <= store.getNumRecords();
                        record_num++)
                {
                    // Each existing record of the chosen group is overwritten in place; records of
                    // other groups are left as they are.
                    byte[] bites = store.getRecord(record_num);

                    if ((setting == -1) || (setting == 3))
                    {
                        //do latitude
                        if (bites[0] == TYPE_LATITUDE)
                        {
                            store.setRecord(record_num, latitudecount, 1,
                                latitudecount.length - 1);
                            latitudeset = true;
                        }

                        //do longitude
                        if (bites[0] == TYPE_LONGITUDE)
                        {
                            store.setRecord(record_num, longitudecount, 1,
                                longitudecount.length - 1);
                            longitudeset = true;
                        }

                        //do city
                        if (bites[0] == TYPE_CITY)
                        {
                            store.setRecord(record_num, citycount, 1,
                                citycount.length - 1);
                            cityset = true;
                        }

                        //do country
                        if (bites[0] == TYPE_COUNTRY)
                        {
                            store.setRecord(record_num, countrycount, 1,
                                countrycount.length - 1);
                            countryset = true;
                        }

                        //do timezone
                        if (bites[0] == TYPE_TIMEZONE)
                        {
                            store.setRecord(record_num, timezonecount, 1,
                                timezonecount.length - 1);
                            timezoneset = true;
                        }
                    }

                    if ((setting == -1) || (setting == 6))
                    {
                        //do method
                        if (bites[0] == TYPE_METHOD)
                        {
                            store.setRecord(record_num, methodcount, 0,
                                methodcount.length);
                            calcset = true;
                        }

                        //do asr
                        if (bites[0] == TYPE_ASR)
                        {
                            store.setRecord(record_num, asrcount, 0,
                                asrcount.length);
                            asrset = true;
                        }
                    }

                    //do daylight savings setting
                    if ((setting == -1) || (setting == 9) || (setting == 3))
                    {
                        if (bites[0] == TYPE_DST)
                        {
                            store.setRecord(record_num, dstcount, 0,
                                dstcount.length);
                            dstset = true;
                        }

                        //do 24 hour mode
                        if (bites[0] == TYPE_24H)
                        {
                            store.setRecord(record_num, h24count, 0,
                                h24count.length);
                            h24set = true;
                        }
                    }

                    if ((setting == -1) || (setting == 10))
                    {
                        //update a1 - a6
                        if (bites[0] == TYPE_ALARM_1)
                        {
                            store.setRecord(record_num, a1, 0, a1.length);
                            a1set = true;
                        }

                        if (bites[0] == TYPE_ALARM_2)
                        {
                            store.setRecord(record_num, a2, 0, a2.length);
                            a2set = true;
                        }

                        if (bites[0] == TYPE_ALARM_3)
                        {
                            store.setRecord(record_num, a3, 0, a3.length);
                            a3set = true;
                        }

                        if (bites[0] == TYPE_ALARM_4)
                        {
                            store.setRecord(record_num, a4, 0, a4.length);
                            a4set = true;
                        }

                        if (bites[0] == TYPE_ALARM_5)
                        {
                            store.setRecord(record_num, a5, 0, a5.length);
                            a5set = true;
                        }

                        if (bites[0] == TYPE_ALARM_6)
                        {
                            store.setRecord(record_num, a6, 0, a6.length);
                            a6set = true;
                        }
                    }

                    if ((setting == -1) || (setting == 16))
                    {
                        if (bites[0] == TYPE_ADJUST)
                        {
                            store.setRecord(record_num, adjust, 0,
                                adjust.length);
                            adjustset = true;
                        }
                    }
                }

                //add the records if not there
                if ((setting == -1) || (setting == 3))
                {
                    // Types that had no record are appended, so a group saved for the first time
                    // ends up in the store.
                    if (!latitudeset)
                    {
                        store.addRecord(latitudecount, 1,
                            latitudecount.length - 1);
                    }

                    if (!longitudeset)
                    {
                        store.addRecord(longitudecount, 1,
                            longitudecount.length - 1);
                    }

                    if (!cityset)
                    {
                        store.addRecord(citycount, 1, citycount.length - 1);
                    }

                    if (!countryset)
                    {
                        store.addRecord(countrycount, 1, countrycount.length - 1);
                    }

                    if (!timezoneset)
                    {
                        store.addRecord(timezonecount, 1,
                            timezonecount.length - 1);
                    }
                }

                if ((setting == -1) || (setting == 6))
                {
                    if (!calcset)
                    {
                        store.addRecord(methodcount, 0, methodcount.length);
                    }

                    if (!asrset)
                    {
                        store.addRecord(asrcount, 0, asrcount.length);
                    }
                }

                if ((setting == -1) || (setting == 9))
                {
                    if (!dstset)
                    {
                        store.addRecord(dstcount, 0, dstcount.length);
                    }

                    if (!h24set)
                    {
                        store.addRecord(h24count, 0, h24count.length);
                    }
                }

                if ((setting == -1) || (setting == 10))
                {
                    if (!a1set)
                    {
                        store.addRecord(a1, 0, a1.length);
                    }

                    if (!a2set)
                    {
                        store.addRecord(a2, 0, a2.length);
                    }

                    if (!a3set)
                    {
                        store.addRecord(a3, 0, a3.length);
                    }

                    if (!a4set)
                    {
                        store.addRecord(a4, 0, a4.length);
                    }

                    if (!a5set)
                    {
                        store.addRecord(a5, 0, a5.length);
                    }

                    if (!a6set)
                    {
                        store.addRecord(a6, 0, a6.length);
                    }
                }

                if ((setting == -1) || (setting == 16))
                {
                    if (!adjustset)
                    {
                        store.addRecord(adjust, 0, adjust.length);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception cex)
            {
            }
        }

        // Reached even when storing failed, so the pending save is dropped rather than retried.
        pendingSave = false;

        // Every save returns to this canvas, including the call from loadSettings during
        // construction.
        display.setCurrent(this);
    }

    /**
     * Encodes a string with a two byte length prefix.
     *
     * @param str the text to encode
     *
     * @return the encoded bytes
     */
    private final byte[] encodeUtf(String str)
    {
        // An IOException is printed and whatever was written so far is returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeUTF(str);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return baos.toByteArray();
    }

    /**
     * Builds the position text, e.g. "[51.5N:0.1W]".
     *
     * @param latitudeTxt latitude as text
     * @param longitudeTxt longitude as text
     */
    private final void formatLocation(String latitudeTxt, String longitudeTxt)
    {
        // Keeps the text up to one digit after ".", drops the first character of negative values,
        // and adds a hemisphere letter taken from the sign of the latitude and longitude fields
        // rather than from the text. For example, "51.5167" and "-0.1" give "[51.5N:0.1W]".
        StringBuffer sb = new StringBuffer();
        sb.append("[");

        int index;

        if (latitude < 0L)
        {
            index = latitudeTxt.indexOf(".");

            // Cuts only when more than one digit follows "."; "-0.1" has length 4, which is not
            // above 2 + 2, so it is kept whole apart from its first character.
            if (latitudeTxt.length() > latitudeTxt.indexOf(".") + 2)
            {
                sb.append(latitudeTxt.substring(1, index + 2));
            }
            else
            {
                sb.append(latitudeTxt.substring(1));
            }

            sb.append("S:");
        }
        else
        {
            index = latitudeTxt.indexOf(".");

            if (latitudeTxt.length() > latitudeTxt.indexOf(".") + 2)
            {
                sb.append(latitudeTxt.substring(0, index + 2));
            }
            else
            {
                sb.append(latitudeTxt.substring(0));
            }

            sb.append("N:");
        }

        if (longitude < 0L)
        {
            index = longitudeTxt.indexOf(".");

            if (longitudeTxt.length() > longitudeTxt.indexOf(".") + 2)
            {
                sb.append(longitudeTxt.substring(1, index + 2));
            }
            else
            {
                sb.append(longitudeTxt.substring(1));
            }

            sb.append("W]");
        }
        else
        {
            index = longitudeTxt.indexOf(".");

            if (longitudeTxt.length() > longitudeTxt.indexOf(".") + 2)
            {
                sb.append(longitudeTxt.substring(0, index + 2));
            }
            else
            {
                sb.append(longitudeTxt.substring(0));
            }

            sb.append("E]");
        }

        locationText = sb.toString();
    }

    /**
     * Starts a new clock timer and forces a recalculation on the next paint.
     */
    public final void restartTimer()
    {
        // Ends the old Timer and schedules a new ClockTask on a new one, as a task runs on one
        // timer only; any exception is ignored and needsRepaint is set either way, so the next
        // paint recalculates.
        try
        {
            timer.cancel();
            timer = null;

            if (timer == null)
            {
                timer = new Timer();
                clockTask = new ClockTask(this);
                timer.scheduleAtFixedRate(clockTask, 0, 1000);
            }
        }
        catch (Exception ex)
        {
        }

        needsRepaint = true;
        repaint();
    }

    /**
     * Creates fonts and images and works out the layout for the screen size.
     *
     * @param g graphics to measure and draw with
     */
    private final void prepareLayout(Graphics g)
    {
        // Without double buffering, paint draws into this off-screen image and then copies it to
        // the screen.
        offscreenBuffer = isDoubleBuffered() ? null
                                             : Image.createImage(getWidth(),
                    getHeight());

        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_LARGE);
        midFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);

        // Heights are cached for the layout arithmetic in both draw methods.
        bigFontHeight = titleFont.getHeight();
        smallFontHeight = smallFont.getHeight();
        midFontHeight = midFont.getHeight();
        normalFontHeight = normalFont.getHeight();
        boldSmallHeight = boldSmallFont.getHeight();

        canvasWidth = getWidth();
        canvasHeight = getHeight();

        // A missing image is printed and left null; paint runs this method again while titleImage
        // is null.
        try
        {
            selectorImage = Image.createImage("/images/selector.png");
            titleImage = Image.createImage("/images/title.png");
            qiblaImage = Image.createImage("/images/qibla-small.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // Margins and column positions depend on the width: for example, 176 pixels gives
        // layoutLevel 2, rightX = 176 - 78 = 98 and contentRight = 176.
        if (canvasWidth <= 128)
        {
            layoutLevel = 1;
            leftMargin = 0;
            // At 128 pixels or less the right column starts right after the labels, at labelPad,
            // and contentRight keeps its previous value.
            rightX = leftMargin + labelPad;
        }
        else if (canvasWidth <= 200)
        {
            layoutLevel = 2;

            leftMargin = 0;
            rightX = canvasWidth - columnWidth;
            contentRight = canvasWidth;
        }
        else if (canvasWidth <= 300)
        {
            layoutLevel = 3;

            // Width of the label column plus a full time and countdown row; if the centred margins
            // leave less room than this, the margins are dropped.
            int narrowSize = labelPad +
                midFont.stringWidth("12:59pm  Left:  12:59");

            // For example, 240 pixels gives leftMargin = 112 >> 3 = 14, rightX = 240 - 14 - 78 =
            // 148 and contentRight = 148 + 78 - 14 = 212; if narrowSize exceeds 212 these become
            // 0, 162 and 240.
            leftMargin = (canvasWidth - 128) >> 3;
            rightX = canvasWidth - leftMargin - columnWidth;
            contentRight = rightX + columnWidth - leftMargin;

            if (narrowSize > contentRight)
            {
                leftMargin = 0;
                rightX = canvasWidth - columnWidth;
                contentRight = canvasWidth;
            }

            if (canvasWidth >= 240)
            {
                remainingLabel = "Time left:";
            }
        }
        else
        {
            layoutLevel = 4;
            // For example, 320 pixels gives 192 >> 2 = 48, plus half of that for leftMargin 72,
            // and rightX = 320 - 72 - 78 = 170; drawWideLayout's first pass then recomputes both.
            leftMargin = ((canvasWidth - 128) >> 2);
            leftMargin += (leftMargin >> 1);

            rightX = canvasWidth - leftMargin - columnWidth;

            remainingLabel = "Time left:";
        }

        // Called with firstLayout true, so this pass measures instead of drawing text; paint fills
        // the background afterwards, so anything drawn here is painted over.
        if (layoutLevel == 4)
        {
            drawWideLayout(g);
        }
        else
        {
            drawNarrowLayout(g);
        }

        // Requests collection of the garbage left by image loading and the measuring pass.
        System.gc();
    }

    public final synchronized void paint(Graphics g)
    {
        // Draws into the off-screen image when there is one, otherwise straight to the screen.
        Graphics og = null;

        if (offscreenBuffer == null)
        {
            og = g;
        }
        else
        {
            og = offscreenBuffer.getGraphics();
        }

        try
        {
            if (!expired)
            {
                // Recalculation comes first, so the layout below uses fresh texts and prayer
                // times.
                if (needsRepaint)
                {
                    recalculate();
                }

                // The first paint loads fonts and images and runs the measuring pass.
                if (!initialized)
                {
                    prepareLayout(og);
                    initialized = true;
                }

                // The whole screen is cleared for each frame, because the layouts only clear their
                // own column band.
                og.setColor(0xFFFFFF);
                og.fillRect(0, 0, canvasWidth, canvasHeight);

                if (splashShown)
                {
                    // Loads again when the splash picture failed to load.
                    if (titleImage == null)
                    {
                        prepareLayout(og);
                        initialized = true;
                    }

                    // Centres a 128 by 128 splash; for example, a 176 by 208 screen puts it at
                    // (24, 40).
                    og.drawImage(titleImage, (canvasWidth - 128) >> 1,
                        (canvasHeight - 128) >> 1, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    // While the flag is set, each paint builds the prompt form and makes it
                    // current; commandAction clears the flag.
                    if (showHomePrompt)
                    {
                        Form form = new Form("Set a home city");
                        form.append(
                            "Would you like to select a city, as you're using Prayer Times for the first time?");
                        form.addCommand(homeYesCommand);
                        form.addCommand(homeNoCommand);
                        form.setCommandListener(this);

                        display.setCurrent(form);
                    }

                    if (layoutLevel == 4)
                    {
                        drawWideLayout(og);
                    }
                    else
                    {
                        drawNarrowLayout(og);
                    }
                }
            }
            else
            {
                // An expired copy only ever shows the expiry form.
                display.setCurrent(expiredForm);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Copies the finished frame to the screen when drawing went into the off-screen image.
        if (offscreenBuffer != null)
        {
            g.drawImage(offscreenBuffer, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Recalculates the prayer times, the qibla and the texts shown.
     */
    public final void recalculate()
    {
        // Reads the clock first, since year, month, day, hour and minute feed the calculator and
        // the current prayer search.
        updateClock();

        // dstSetting 1 turns dstEnabled on; only loadSettings turns it off.
        if (dstSetting == 1)
        {
            dstEnabled = true;
        }

        int ds = 0;

        if (dstEnabled)
        {
            ds = 1;
        }

        String tzTxt;

        // 0 gets a plain "0". Otherwise the text is cut one digit after ".", so "5.50" would
        // become "5.5". A ".0" ending is replaced by the text of (int) for_(timezone), so "3.0"
        // shows as "GMT 3h".
        if (timezone == 0L)
        {
            tzTxt = "0";
        }
        else
        {
            tzTxt = FixedPoint.toString2(timezone);
            tzTxt = tzTxt.substring(0, tzTxt.indexOf(".") + 2);

            //strip the .0
            if (tzTxt.substring(tzTxt.indexOf(".") + 1, tzTxt.length())
                         .compareTo("0") == 0)
            {
                tzTxt = String.valueOf((int) FixedPoint.round(timezone));
            }
        }

        gmtOffsetText = new StringBuffer().append("GMT ").append(tzTxt)
                                          .append("h").toString();

        // The calculator is rebuilt on every call from the current settings, today's date and the
        // ds flag, and updateCurrentPrayer runs only after it exists.
        prayerCalc = new PrayerCalculator(latitude, longitude, timezone,
                asrMethod, calcMethod, 0L, 0L, 0L,
                year, month, day, ds, this);

        updateCurrentPrayer();

        // The needle components come from the angle less 90, so an angle of 0 points the needle
        // where the narrow compass draws its "N", at -90.
        qiblaAngle = prayerCalc.getQiblaDirection() % 360;
        qiblaX = FixedPoint.sine(TrigHelper.toRadians((qiblaAngle * 1) - 90));
        qiblaY = FixedPoint.cosine(TrigHelper.toRadians((qiblaAngle * 1) - 90));

        // Forces exact zero components at these angles.
        if ((qiblaAngle == 180) || (qiblaAngle == 360))
        {
            qiblaY = 0;
        }

        if (qiblaAngle == 270)
        {
            qiblaX = 0;
        }

        dayOffset = prayerCalc.getDayOffset(true);
        // locationText is rebuilt from the stored values on every recalculate.
        formatLocation(FixedPoint.toString2(latitude), FixedPoint.toString2(longitude));

        // A deferred save requested elsewhere runs here, after the new values are in place.
        if (pendingSave)
        {
            saveSettings(-1);
        }
    }

    /**
     * Layout for screens wider than 300 pixels: prayer list on the right,
     * date and qibla compass in the middle.
     *
     * @param g graphics to draw with
     */
    private void drawWideLayout(Graphics g)
    {
        try
        {
            // First pass: adds up the width of a one-line header holding the time, label,
            // countdown and the widest prayer row, each part with its gap; compactCountdownWidth
            // sums only the time, label and countdown parts.
            if (firstLayout)
            {
                // width of the header row with everything on one line
                int countdownWidth = 0;
                countdownWidth += 51;

                int compactCountdownWidth = 0;
                countdownWidth += boldSmallFont.stringWidth(timeText);
                compactCountdownWidth += boldSmallFont.stringWidth(timeText);

                //Left:
                countdownWidth += 12;
                compactCountdownWidth += 12;
                countdownWidth += smallFont.stringWidth(remainingLabel);
                compactCountdownWidth += smallFont.stringWidth(remainingLabel);

                //00:00
                countdownWidth += 12;
                compactCountdownWidth += 12;
                countdownWidth += midFont.stringWidth(formatCountdown());
                compactCountdownWidth += midFont.stringWidth(formatCountdown());

                countdownWidth += 18;
                compactCountdownWidth += 18;
                countdownWidth += midFont.stringWidth("Maghrib");

                countdownWidth += 18;
                countdownWidth += midFont.stringWidth("12:59");

                // Too wide: replaces the time, label and countdown parts with the wider of
                // hijriText and the numeric date, switches to the numeric date and checks again.
                if (countdownWidth > canvasWidth)
                {
                    int actual = countdownWidth;
                    countdownWidth -= compactCountdownWidth;

                    int hijriWidth = smallFont.stringWidth(hijriText);
                    int dateWidth = smallFont.stringWidth(formatDate(0));
                    countdownWidth += (hijriWidth > dateWidth) ? hijriWidth : dateWidth;

                    //strip the day to be sure
                    dateStyle = 0;
                    fitLevel = 1;

                    // Still too wide: marks fitLevel 2 and subtracts the 5 + 2 font shrink from
                    // the width.
                    if (countdownWidth > canvasWidth)
                    {
                        //shrink font sizes below
                        fontShrinkX -= 5;
                        fontShrinkY -= 2;
                        countdownWidth -= 5 + 2;
                        fitLevel = 2;

                        // Falls back to the narrow layout with layoutLevel 3; firstLayout is still
                        // true, so drawNarrowLayout runs its own measuring pass and later paints
                        // go there.
                        if (countdownWidth > canvasWidth)
                        {
                            //does not fit at all, fall back to the narrow layout
                            layoutLevel = 3;
                            leftMargin = (canvasWidth - 128) >> 3;
                            rightX = canvasWidth - leftMargin - columnWidth;
                            drawNarrowLayout(g);

                            return;
                        }
                    }

                    //restore
                    countdownWidth = actual;
                }

                // Spare width is shared out as an eighth on the left: for example, 320 - 240 = 80
                // gives leftMargin 10 and rightX = 320 - 10 - 78 = 232. With 20 pixels or less to
                // spare, the margin is 0.
                leftMargin = (canvasWidth - countdownWidth) >> 3;

                if ((canvasWidth - countdownWidth) <= 20)
                {
                    leftMargin = 0;
                }

                rightX = canvasWidth - leftMargin - columnWidth;
            }

            // For example, rightX 232 and leftMargin 10 give contentRight = 300, and middle = 10 +
            // 150 = 160.
            contentRight = (rightX + columnWidth) - leftMargin;

            // Clears only the band from leftMargin to the right column's edge; outside it the
            // background filled by paint remains.
            if (!firstLayout)
            {
                g.setColor(0xFFFFFF); //fill with background
                g.fillRect(leftMargin, 0, (rightX + columnWidth) - leftMargin,
                    canvasHeight);
            }

            if (!firstLayout)
            {
                g.drawImage(prayerImage, leftMargin, scrollY,
                    Graphics.TOP | Graphics.LEFT);
                g.drawImage(textImage, rightX, scrollOffset,
                    Graphics.TOP | Graphics.LEFT);
            }

            // t walks down the header rows, each row advancing it by about its font height.
            int t = scrollY + rowOffset;
            int textLeft = leftMargin + labelPad;
            int middle = leftMargin + (contentRight >> 1);

            //line 1
            if (!firstLayout)
            {
                g.setColor(0xCCCCCC);
                g.drawLine(leftMargin + labelPad, t + smallFontHeight - 1,
                    rightX + columnWidth, rowOffset + scrollY + smallFontHeight - 1);
            }

            t += smallFontHeight - 1;

            //time of the next prayer, right aligned when it does not fit
            if (!firstLayout)
            {
                g.setColor(COLOR_RED);
                g.setFont(boldSmallFont);
                // Right aligns against the column edge when the text, starting at rightX + 1,
                // would pass leftMargin + contentRight.
                g.drawString(headerText,
                    ((boldSmallFont.stringWidth(headerText) + rightX) > (leftMargin + contentRight))
                    ? ((rightX + columnWidth) - boldSmallFont.stringWidth(headerText))
                    : (rightX + 1),
                    t - boldSmallHeight, Graphics.TOP | Graphics.LEFT);
            }

            t += 2;

            //line 2 - current time and time remaining
            remainingTime = formatCountdown();

            int cd2width = midFont.stringWidth(remainingTime);
            int cd1width = boldSmallFont.stringWidth(timeText);

            // Modes 1 and 2 put the time and countdown beside the prayer list, at the prayer
            // names' x; modes 3 and up put them in the left half and move the date rows down.
            if (layoutMode < 3)
            {
                if (!firstLayout)
                {
                    g.setColor(COLOR_BLUE);
                    g.setFont(boldSmallFont);
                    g.drawString(timeText,
                        middle + ((rightX - middle) >> 2),
                        t + midFontHeight - boldSmallHeight,
                        Graphics.TOP | Graphics.LEFT);

                    g.setFont(smallFont);
                    g.setColor(COLOR_GREEN);

                    //centre the label between the time and the countdown
                    int rightBound = (rightX + columnWidth) - 1 - cd2width;
                    // The label is centred between the end of the time text and the start of the
                    // countdown, which is right aligned to the column edge.
                    int leftBound = middle + ((rightX - middle) >> 2) + cd1width;
                    g.drawString(remainingLabel,
                        leftBound + ((rightBound - leftBound) >> 1) -
                        (smallFont.stringWidth(remainingLabel) >> 1),
                        t + midFontHeight - smallFontHeight,
                        Graphics.TOP | Graphics.LEFT);

                    g.setColor(COLOR_TEXT);
                    g.setFont(midFont);
                    g.drawString(remainingTime, rightBound, t, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                if (!firstLayout)
                {
                    g.setColor(COLOR_BLUE);
                    g.setFont(boldSmallFont);
                    g.drawString(timeText, textLeft + 1,
                        t + midFontHeight - boldSmallHeight,
                        Graphics.TOP | Graphics.LEFT);

                    g.setFont(smallFont);
                    g.setColor(COLOR_GREEN);

                    // Here the countdown ends just before the vertical divider at middle + (rightX
                    // - middle) >> 3, for example 160 + 9 = 169.
                    int rightBound = middle + ((rightX - middle) >> 3) - 1 - cd2width;
                    int leftBound = textLeft + 1 + cd1width;
                    g.drawString(remainingLabel,
                        leftBound + ((rightBound - leftBound) >> 1) -
                        (smallFont.stringWidth(remainingLabel) >> 1),
                        t + midFontHeight - smallFontHeight,
                        Graphics.TOP | Graphics.LEFT);

                    g.setColor(COLOR_TEXT);
                    g.setFont(midFont);
                    g.drawString(remainingTime, rightBound, t,
                        Graphics.TOP | Graphics.LEFT);
                }

                t += midFontHeight + (smallFontHeight >> 1);
            }

            //line 3 - date
            if (!firstLayout)
            {
                g.setColor(COLOR_BROWN);
                g.setFont(smallFont);
                // The date is centred between textLeft and the divider; the first pass may have
                // switched dateStyle to 0.
                dateText = formatDate(dateStyle);
                g.drawString(dateText,
                    textLeft + ((middle + ((rightX - middle) >> 3) - textLeft) >> 1) -
                    (smallFont.stringWidth(dateText) >> 1), t,
                    Graphics.TOP | Graphics.LEFT);
            }

            t += (smallFontHeight - 1);

            //line 4
            if (!firstLayout)
            {
                g.drawString(hijriText,
                    textLeft + ((middle + ((rightX - middle) >> 3) - textLeft) >> 1) -
                    (smallFont.stringWidth(hijriText) >> 1), t,
                    Graphics.TOP | Graphics.LEFT);
            }

            t += (smallFontHeight - 1);

            //line 5
            if (!firstLayout)
            {
                int hijriDateLength = smallFont.stringWidth(hijriDate);

                g.setColor(COLOR_PURPLE);
                // Centred between textLeft and middle rather than the divider.
                g.drawString(hijriDate,
                    textLeft + ((middle - textLeft) >> 1) -
                    (hijriDateLength >> 1), t, Graphics.TOP | Graphics.LEFT);
            }

            t += (smallFontHeight - 1);

            //top of the qibla box and of the info rows
            int infoTop = t + 2;
            // infoTop, just below the date rows, is the top of the compass area; the upcoming
            // prayer is the one after nextPrayerIndex, wrapping from the last to 0.
            int next = nextPrayerIndex + 1;

            if (next >= PRAYER_NAMES.length)
            {
                next = 0;
            }

            int rowY;

            // The list starts below the countdown row in modes 1 and 2, and directly below the
            // header row otherwise.
            if (layoutMode < 3)
            {
                rowY = scrollY + rowOffset + smallFontHeight + midFontHeight + 2;
            }
            else
            {
                rowY = scrollY + rowOffset + smallFontHeight + 1;
            }

            //the list of prayers
            for (int i = 0; i < PRAYER_NAMES.length; i++)
            {
                int h1;

                // The current prayer uses the larger midFont and sits one pixel higher; the
                // upcoming one is red and the rest are gray.
                if (i == nextPrayerIndex)
                {
                    g.setColor(0);
                    g.setFont(midFont);
                    currentFont = midFont;
                    h1 = midFontHeight - 1;
                    rowY -= 1;
                }
                else if (i == next)
                {
                    g.setColor(COLOR_RED);
                    g.setFont(smallFont);
                    currentFont = smallFont;
                    h1 = smallFontHeight;
                }
                else
                {
                    g.setColor(COLOR_GRAY);
                    g.setFont(smallFont);
                    currentFont = smallFont;
                    h1 = smallFontHeight;
                }

                if (!firstLayout)
                {
                    g.drawString(PRAYER_NAMES[i][0],
                        middle + ((rightX - middle) >> 2), rowY,
                        Graphics.TOP | Graphics.LEFT);

                    if (i == next)
                    {
                        g.setColor(COLOR_RED);
                    }
                    else if (i == nextPrayerIndex)
                    {
                        g.setColor(COLOR_BLUE);
                    }
                    else
                    {
                        g.setColor(COLOR_DARK_GRAY);
                    }

                    // Times are right aligned to the column edge using the row's font.
                    g.drawString(prayerTimes[i],
                        rightX + columnWidth - currentFont.stringWidth(prayerTimes[i]) -
                        1, rowY, Graphics.TOP | Graphics.LEFT);
                }

                rowY += h1;
            }

            rowY += 1;

            // Bottom of the prayer list; the GMT and position texts are stacked from here while
            // they fit on screen.
            int innerBottomY = rowY;

            //vertical dividing line
            if (!firstLayout)
            {
                g.setColor(0xCCCCCC);
                g.drawLine(middle + ((rightX - middle) >> 3),
                    scrollY + rowOffset + smallFontHeight - 1,
                    middle + ((rightX - middle) >> 3), rowY - 1);
            }

            //qibla compass
            if (layoutMode <= 3)
            {
                // The compass diameter is a quarter of the left half, for example (160 - 60) >> 2
                // = 25, and the circle is centred in that half. It is drawn only when the space
                // from infoTop down to the list bottom is at least the diameter plus 10.
                int space = rowY - infoTop;
                int dia = (middle - textLeft) >> 1 >> 1;
                int x = textLeft + ((middle - textLeft) >> 1) - (dia >> 1);
                int y = infoTop + 2;
                int cx = x + (dia >> 1);
                int cy = y + (dia >> 1);

                String str = new StringBuffer().append(Integer.toString(qiblaAngle))
                                               .append("\u00b0 from TRUE North").toString();
                int strWidth = smallFont.stringWidth(str);

                if (space >= (dia + 10))
                {
                    g.setColor(COLOR_BLUE);
                    g.drawArc(x, y, dia, dia, 0, 360);

                    if ((qiblaAngle == 180) || (qiblaAngle == 360))
                    {
                        qiblaY = 0;
                    }

                    if (qiblaAngle == 270)
                    {
                        qiblaX = 0;
                    }

                    // Radius one pixel inside the circle; the tip is the centre plus qiblaY times
                    // it across and qiblaX times it down.
                    long qiblaR = FixedPoint.fromLong((dia >> 1) - 1);
                    g.setColor(0);
                    g.drawLine(cx, cy,
                        cx +
                        (int) FixedPoint.round(FixedPoint.multiply(qiblaY, qiblaR)),
                        cy +
                        (int) FixedPoint.round(FixedPoint.multiply(qiblaX, qiblaR)));

                    int x1 = cx + (int) FixedPoint.round(FixedPoint.multiply(qiblaY, qiblaR));
                    int y1 = cy + (int) FixedPoint.round(FixedPoint.multiply(qiblaX, qiblaR));

                    //arrow head: the needle turned slightly to each side
                    int direction = x1 - cx;
                    // The barbs combine the needle's offsets with epsilon in two mirrored ways,
                    // with new_ and do__2 swapping between x and y, and both end at the tip.
                    int lateral = y1 - cy;
                    g.drawLine(cx +
                        (int) FixedPoint.round(FixedPoint.add(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(1L),
                                        epsilon), FixedPoint.fromLong(direction)),
                                    FixedPoint.multiply(epsilon, FixedPoint.fromLong(lateral)))),
                        cy +
                        (int) FixedPoint.round(FixedPoint.subtract(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(1L),
                                        epsilon), FixedPoint.fromLong(lateral)),
                                    FixedPoint.multiply(epsilon, FixedPoint.fromLong(direction)))), x1,
                        y1);

                    g.drawLine(cx +
                        (int) FixedPoint.round(FixedPoint.subtract(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(1L),
                                        epsilon), FixedPoint.fromLong(direction)),
                                    FixedPoint.multiply(epsilon, FixedPoint.fromLong(lateral)))),
                        cy +
                        (int) FixedPoint.round(FixedPoint.add(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(1L),
                                        epsilon), FixedPoint.fromLong(lateral)),
                                    FixedPoint.multiply(epsilon, FixedPoint.fromLong(direction)))), x1, y1);

                    // Shifts the qibla picture 12 pixels left for angles 180 to 269 and 12 pixels
                    // right for 276 to 359; for 270 to 275 it stays at the tip.
                    int qiblaImageOffset = 0;

                    if ((qiblaAngle < 270) && (qiblaAngle >= 180))
                    {
                        qiblaImageOffset = 12;
                    }
                    else if ((qiblaAngle > 275) && (qiblaAngle < 360))
                    {
                        qiblaImageOffset = -12;
                    }

                    g.drawImage(qiblaImage,
                        (cx + 1) +
                        ((int) FixedPoint.round(FixedPoint.multiply(qiblaY, qiblaR))) -
                        qiblaImageOffset, cy +
                        ((int) FixedPoint.round(FixedPoint.multiply(qiblaX, qiblaR))),
                        Graphics.TOP | Graphics.LEFT);

                    g.setFont(smallFont);

                    // The bearing text is shown only when it is narrower than the left half.
                    if (strWidth < (middle - textLeft))
                    {
                        g.drawString(str,
                            textLeft + ((middle - textLeft) >> 1) - (strWidth >> 1),
                            y + dia + 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            g.setColor(COLOR_LIGHT_BLUE);
            g.setFont(smallFont);

            // The method row is kept in modes 1 to 3 and the city row in modes 1 to 4; in modes 2
            // and up they move below the picture, to at least scrollY + headerBottom + 2.
            if (layoutMode < 4)
            {
                if (!firstLayout)
                {
                    if (layoutMode >= 2)
                    {
                        //rows go below the picture
                        if (infoTop < (scrollY + headerBottom))
                        {
                            infoTop = scrollY + headerBottom + 2;
                        }

                        rowY = infoTop;
                        infoTop += smallFontHeight - 1;
                    }

                    g.drawString(METHOD_NAMES[calcMethod - 1],
                        leftMargin + 1, rowY,
                        Graphics.TOP | Graphics.LEFT);

                    // The GMT text goes under the prayer list only on screens at least 180 wide,
                    // and only while a small row still fits above the bottom of the screen.
                    if ((canvasWidth >= 180) && (layoutMode < 4) &&
                            ((innerBottomY + smallFontHeight) < (canvasHeight + scrollY)))
                    {
                        g.drawString(gmtOffsetText,
                            rightX + columnWidth - smallFont.stringWidth(gmtOffsetText) -
                            1, innerBottomY, Graphics.TOP | Graphics.LEFT);

                        innerBottomY += (smallFontHeight - 1);
                    }
                }

                rowY += (smallFontHeight - 1);
            }

            if (layoutMode < 5)
            {
                if (!firstLayout)
                {
                    if (layoutMode >= 2)
                    {
                        rowY = infoTop;
                    }

                    // Draws "city, country" when its width stays under a limit inside the left
                    // half, and the city alone when it does not.
                    if (smallFont.stringWidth(new StringBuffer().append(city)
                                                                .append(", ")
                                                                .append(country)
                                                                .toString()) < textLeft +
                            ((middle - textLeft) >> 1) - ((middle - textLeft) >> 1 >> 1 >> 1))
                    {
                        g.drawString(new StringBuffer().append(city).append(", ")
                                     .append(country).toString(),
                            leftMargin + 1, rowY, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        g.drawString(city, leftMargin + 1, rowY, Graphics.TOP | Graphics.LEFT);
                    }

                    if ((innerBottomY + smallFontHeight) < (canvasHeight +
                            scrollY))
                    {
                        g.drawString(locationText,
                            rightX + columnWidth -
                            smallFont.stringWidth(locationText) - 1,
                            innerBottomY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                rowY += (smallFontHeight - 1);
            }

            //too tall: drop rows one step at a time
            if ((rowY > canvasHeight) && firstLayout)
            {
                // Each step drops a group of rows and subtracts its height until the rest fits.
                // For example, with small 13, mid 16, canvas 160 and a height of 200: mode 2 gives
                // 175 when the header rows fit, and mode 3 gives 160, which fits.
                int scrollHeight = rowY - scrollY;
                scrollY = 0;
                scrollOffset = 0;

                if (scrollHeight > canvasHeight)
                {
                    layoutMode = 2;

                    if ((scrollY + headerBottom) +
                        (smallFontHeight * 2) < (canvasHeight + scrollY))
                    {
                        scrollHeight -= (smallFontHeight * 2) - 1;
                    }
                }

                if (scrollHeight > canvasHeight)
                {
                    layoutMode = 3;
                    scrollHeight -= midFontHeight - 1;
                }

                if (scrollHeight > canvasHeight)
                {
                    layoutMode = 4;
                    scrollHeight -= smallFontHeight - 1;
                }

                if (scrollHeight > canvasHeight)
                {
                    layoutMode = 5;
                    scrollHeight -= smallFontHeight - 1;
                }
            }

            //everything fits, move the content down a bit
            if ((layoutMode == 1) && firstLayout)
            {
                // Content that fits moves down by a quarter of the space below the picture area,
                // for example (240 - 101) >> 2 = 34.
                int offset = (canvasHeight - headerBottom) >> 2;
                scrollY = offset;
                scrollOffset = scrollY;
            }

            // Later calls draw with the values chosen here.
            firstLayout = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Layout for screens up to 300 pixels wide: the prayer list below the
     * header, the qibla compass under the picture.
     *
     * @param g graphics to draw with
     */
    private void drawNarrowLayout(Graphics g)
    {
        // Runs the same two ways as drawWideLayout: the first call measures and picks dateStyle,
        // compactLabels, layoutMode and scrollY, and later calls draw.
        if (!firstLayout)
        {
            g.setColor(0xFFFFFF); //fill with background
            g.fillRect(leftMargin, 0, (rightX + columnWidth) - leftMargin,
                canvasHeight);
        }

        if (!firstLayout)
        {
            g.drawImage(prayerImage, leftMargin, scrollY,
                Graphics.TOP | Graphics.LEFT);
            g.drawImage(textImage, rightX, scrollOffset,
                Graphics.TOP | Graphics.LEFT);
        }

        int t = scrollY + rowOffset;
        int textLeft = leftMargin + labelPad;

        //line 1
        if (!firstLayout)
        {
            g.setColor(0xCCCCCC);
            g.drawLine(leftMargin + labelPad,
                t + smallFontHeight - 1, rightX + columnWidth,
                rowOffset + scrollY + smallFontHeight - 1);
        }

        t += smallFontHeight - 1;

        //time of the next prayer, right aligned when it does not fit
        if (!firstLayout)
        {
            g.setColor(COLOR_RED);
            g.setFont(boldSmallFont);
            g.drawString(headerText,
                ((boldSmallFont.stringWidth(headerText) + rightX) > (leftMargin + contentRight))
                ? ((rightX + columnWidth) - boldSmallFont.stringWidth(headerText))
                : (rightX + 1),
                t - boldSmallHeight, Graphics.TOP | Graphics.LEFT);
        }

        t += 2;

        int timeWidth = boldSmallFont.stringWidth(timeText);

        remainingTime = formatCountdown();

        int remainingTimeWidth = midFont.stringWidth(remainingTime);

        // When time, gap, countdown and label do not fit the column, the label is dropped and "+"
        // marks the countdown. For example, 50 + 1 + 45 + 6 + 30 + 25 = 157 > 128 on a 128 wide
        // screen gives "+1:05".
        boolean labelRemaining = true;

        //no room for the label: drop it and mark the countdown with "+"
        if ((textLeft + 1 + timeWidth + 6 + remainingTimeWidth +
                smallFont.stringWidth(remainingLabel)) > (rightX + columnWidth - leftMargin))
        {
            remainingTime = new StringBuffer().append("+").append(remainingTime)
                                              .toString();
            remainingTimeWidth = midFont.stringWidth(remainingTime);
            labelRemaining = false;
        }

        // Mode 5 drops the countdown row and, except in layoutLevel 1, shows only the time on the
        // header row.
        if (layoutMode < 5)
        {
            if (!firstLayout)
            {
                g.setColor(COLOR_BLUE);
                g.setFont(boldSmallFont);
                g.drawString(timeText, textLeft + 1,
                    t + midFontHeight - boldSmallHeight,
                    Graphics.TOP | Graphics.LEFT);

                g.setFont(smallFont);

                // layoutLevel 1 never shows the label; otherwise it is centred between the end of
                // the time and the start of the countdown.
                if ((layoutLevel != 1) && labelRemaining)
                {
                    g.setColor(COLOR_GREEN);
                    g.drawString(remainingLabel,
                        textLeft + 1 + timeWidth +
                        ((rightX + columnWidth - remainingTimeWidth - 1 - (textLeft + 1 + timeWidth)) >> 1) -
                        (smallFont.stringWidth(remainingLabel) >> 1),
                        t + midFontHeight - smallFontHeight,
                        Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(COLOR_TEXT);
                g.setFont(midFont);
                g.drawString(remainingTime,
                    rightX + columnWidth - remainingTimeWidth - 1, t,
                    Graphics.TOP | Graphics.LEFT);
            }

            t += midFontHeight - 1;
        }
        else if (!firstLayout && (layoutLevel != 1))
        {
            g.setColor(COLOR_BLUE);
            g.setFont(boldSmallFont);
            g.drawString(timeText, textLeft + 1, scrollY + rowOffset,
                Graphics.TOP | Graphics.LEFT);
        }

        // Measuring pass only: switches to the numeric date when the long one does not fit beside
        // the labels, and sets compactLabels when the current prayer's name and time in midFont do
        // not fit on one row.
        if (firstLayout)
        {
            //the long date does not fit
            if ((50 + smallFont.stringWidth(formatDate(1)) + 2) >= canvasWidth)
            {
                dateStyle = 0;
            }

            //the current prayer does not fit in the big font
            if ((52 + midFont.stringWidth(prayerTimes[nextPrayerIndex]) +
                    midFont.stringWidth(PRAYER_NAMES[nextPrayerIndex][0]) + 4) >= canvasWidth)
            {
                compactLabels = true;
            }
        }

        //line 2 - date
        g.setColor(COLOR_BROWN);
        g.setFont(smallFont);

        // Modes 2 and up drop the date; modes 3 and up also drop both Hijri rows.
        if (layoutMode < 2)
        {
            dateText = formatDate(dateStyle);

            if (!firstLayout)
            {
                g.drawString(dateText,
                    textLeft +
                    ((((rightX + columnWidth) - (textLeft + 1)) >> 1) -
                    (smallFont.stringWidth(dateText) >> 1)), t,
                    Graphics.TOP | Graphics.LEFT);
            }

            t += (smallFontHeight - 1);
        }

        if (layoutMode < 3)
        {
            int hijriWidth = smallFont.stringWidth(hijriText);

            // hijriText is skipped, without using a row, when it is wider than the text column.
            if (hijriWidth < ((rightX + columnWidth) - (textLeft + 1)))
            {
                if (!firstLayout)
                {
                    g.drawString(hijriText,
                        textLeft +
                        ((((rightX + columnWidth) - (textLeft + 1)) >> 1) -
                        (hijriWidth >> 1)), t, Graphics.TOP | Graphics.LEFT);
                }

                t += (smallFontHeight - 1);
            }

            int hijriDateWidth = smallFont.stringWidth(hijriDate);

            if (!firstLayout)
            {
                g.setColor(COLOR_PURPLE);
                g.drawString(hijriDate,
                    textLeft +
                    ((((rightX + columnWidth) - (textLeft + 1)) >> 1) -
                    (hijriDateWidth >> 1)), t, Graphics.TOP | Graphics.LEFT);
            }

            t += (smallFontHeight - 1);
        }

        t += 2;

        int rowY = t;
        int next = nextPrayerIndex + 1;

        if (next >= PRAYER_NAMES.length)
        {
            next = 0;
        }

        //the list of prayers
        for (int i = 0; i < PRAYER_NAMES.length; i++)
        {
            int h1;

            // Same styling as the wide list, but rows advance by their height minus 2, so they
            // overlap slightly.
            if (i == nextPrayerIndex)
            {
                g.setColor(0);
                g.setFont(midFont);
                currentFont = midFont;
                h1 = midFontHeight - 1;
                rowY -= 1;
            }
            else if (i == next)
            {
                g.setColor(COLOR_RED);
                g.setFont(smallFont);
                currentFont = smallFont;
                h1 = smallFontHeight;
            }
            else
            {
                g.setColor(COLOR_GRAY);
                g.setFont(smallFont);
                currentFont = smallFont;
                h1 = smallFontHeight;
            }

            if (!firstLayout)
            {
                g.drawString(PRAYER_NAMES[i][0], textLeft + 1, rowY, Graphics.TOP | Graphics.LEFT);

                if (i == next)
                {
                    g.setColor(COLOR_RED);
                }
                else if (i == nextPrayerIndex)
                {
                    g.setColor(COLOR_BLUE);

                    //time goes on the line below in the small font
                    if (compactLabels)
                    {
                        // Moves this time down onto the next line in smallFont; the row still
                        // advances only by h1 - 2.
                        currentFont = smallFont;
                        g.setFont(smallFont);
                        rowY += midFontHeight - smallFontHeight - 1;
                    }
                }
                else
                {
                    g.setColor(COLOR_DARK_GRAY);
                }

                g.drawString(prayerTimes[i],
                    rightX + columnWidth - currentFont.stringWidth(prayerTimes[i]) -
                    1, rowY, Graphics.TOP | Graphics.LEFT);
            }

            rowY += (h1 - 2);
        }

        rowY += 2;

        g.setColor(COLOR_LIGHT_BLUE);
        g.setFont(smallFont);

        // Stays 0 unless the method row is drawn; then it marks where the compass space ends.
        int currentOffset = 0;

        if (layoutMode < 2)
        {
            if (!firstLayout)
            {
                currentOffset = rowY;
                g.drawString(METHOD_NAMES[calcMethod - 1], leftMargin + 1,
                    rowY, Graphics.TOP | Graphics.LEFT);

                // The GMT text is added only when the method name and the GMT text together fit
                // within contentRight - 4.
                if ((leftMargin + 1 +
                        smallFont.stringWidth(METHOD_NAMES[calcMethod - 1]) +
                        smallFont.stringWidth(gmtOffsetText)) < (contentRight - 4))
                {
                    g.drawString(gmtOffsetText,
                        rightX + columnWidth - smallFont.stringWidth(gmtOffsetText) -
                        1, rowY, Graphics.TOP | Graphics.LEFT);
                }
            }

            rowY += (smallFontHeight - 1);
        }

        if (!firstLayout && (layoutMode < 4))
        {
            g.drawString(new StringBuffer().append(city).append(", ")
                                           .append(country).toString(),
                leftMargin + 1, rowY, Graphics.TOP | Graphics.LEFT);

            // The position text follows only when it fits beside "city, country" within
            // contentRight - 2.
            if (!firstLayout &&
                    ((leftMargin + 1 +
                    smallFont.stringWidth(new StringBuffer().append(city)
                                                            .append(", ")
                                                            .append(country)
                                                            .toString()) +
                    smallFont.stringWidth(locationText)) < (contentRight - 2)))
            {
                g.drawString(locationText,
                    rightX + columnWidth -
                    smallFont.stringWidth(locationText) - 1, rowY,
                    Graphics.TOP | Graphics.LEFT);
            }
        }

        // Bottom of the content, used both to place the compass and to decide whether everything
        // fits the screen.
        int paintHeight = rowY + (smallFontHeight - 1);

        //qibla compass under the picture
        if (layoutMode <= 5)
        {
            // Without a method row, the compass space ends one small row above paintHeight.
            if (currentOffset == 0)
            {
                currentOffset = paintHeight - smallFontHeight;
            }

            // A fixed 25 pixel circle under the picture: with leftMargin 0 it gives x = 13, centre
            // x 25 and top at scrollY + headerBottom + 1. It is drawn only with at least 35 pixels
            // of space.
            int space = currentOffset - (scrollY + headerBottom);
            int dia = 25;
            int x = leftMargin + (25 - (dia >> 1));
            int y = (scrollY + headerBottom) + 1;
            int cx = x + (dia >> 1);
            int cy = y + (dia >> 1);
            String str = Integer.toString(qiblaAngle);
            int strWidth = smallFont.stringWidth(str);

            if (space >= (dia + 10))
            {
                g.setColor(COLOR_BLUE);
                g.drawArc(x, y, dia, dia, 0, 360);

                long qiblaR = FixedPoint.fromLong((dia >> 1) - 1);

                g.setColor(0);
                g.drawLine(cx, cy,
                    cx + (int) FixedPoint.round(FixedPoint.multiply(qiblaY, qiblaR)),
                    cy + (int) FixedPoint.round(FixedPoint.multiply(qiblaX, qiblaR)));

                int x1 = cx + (int) FixedPoint.round(FixedPoint.multiply(qiblaY, qiblaR));
                int y1 = cy + (int) FixedPoint.round(FixedPoint.multiply(qiblaX, qiblaR));

                //arrow head: the needle turned slightly to each side
                int direction = x1 - cx;
                int lateral = y1 - cy;

                g.drawLine(cx +
                    (int) FixedPoint.round(FixedPoint.add(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(1L),
                                    epsilon), FixedPoint.fromLong(direction)),
                                FixedPoint.multiply(epsilon, FixedPoint.fromLong(lateral)))),
                    cy +
                    (int) FixedPoint.round(FixedPoint.subtract(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(1L),
                                    epsilon), FixedPoint.fromLong(lateral)),
                                FixedPoint.multiply(epsilon, FixedPoint.fromLong(direction)))), x1, y1);

                g.drawLine(cx +
                    (int) FixedPoint.round(FixedPoint.subtract(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(1L),
                                    epsilon), FixedPoint.fromLong(direction)),
                                FixedPoint.multiply(epsilon, FixedPoint.fromLong(lateral)))),
                    cy +
                    (int) FixedPoint.round(FixedPoint.add(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(1L),
                                    epsilon), FixedPoint.fromLong(lateral)),
                                FixedPoint.multiply(epsilon, FixedPoint.fromLong(direction)))), x1, y1);

                int qiblaImageOffset = 0;

                if ((qiblaAngle < 270) && (qiblaAngle >= 180))
                {
                    qiblaImageOffset = 12;
                }
                else if ((qiblaAngle > 275) && (qiblaAngle < 360))
                {
                    qiblaImageOffset = -12;
                }

                g.drawImage(qiblaImage,
                    (cx + 1) + ((int) FixedPoint.round(FixedPoint.multiply(qiblaY, qiblaR))) -
                    qiblaImageOffset, cy +
                    ((int) FixedPoint.round(FixedPoint.multiply(qiblaX, qiblaR))),
                    Graphics.TOP | Graphics.LEFT);

                // The label must be narrower than labelPad; it goes below the circle unless the
                // needle tip reaches past the circle's bottom, in which case it sits in the
                // circle's middle.
                if (strWidth < (leftMargin + labelPad - leftMargin))
                {
                    //angle below the circle, or in its middle when the needle points down
                    if ((y + dia + 1) > (cy +
                            (int) FixedPoint.round(FixedPoint.multiply(qiblaX, qiblaR))))
                    {
                        g.setFont(smallFont);
                        g.drawString(str + "\u00b0",
                            x + (dia >> 1) - (strWidth >> 1), y + dia + 1,
                            Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        g.setFont(smallFont);
                        g.drawString(str + "\u00b0",
                            x + (dia >> 1) - (strWidth >> 1),
                            (y + (dia >> 1)) - (smallFontHeight >> 1),
                            Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.setColor(0);

                // "N" is centred on the rim point for -90, the same point the needle reaches at a
                // qibla angle of 0.
                int northHalfWidth = smallFont.charWidth('N') >> 1;

                g.drawString("N",
                    (cx +
                    (int) FixedPoint.round(FixedPoint.multiply(FixedPoint.cosine(TrigHelper.toRadians(-90L)),
                            qiblaR))) - northHalfWidth,
                    (cy +
                    (int) FixedPoint.round(FixedPoint.multiply(FixedPoint.sine(TrigHelper.toRadians(-90L)),
                            qiblaR))) - (smallFontHeight >> 1),
                    Graphics.TOP | Graphics.LEFT);
            }
        }

        //too tall: drop rows one step at a time
        if ((paintHeight > canvasHeight) && firstLayout)
        {
            // The steps mirror the row conditions above: mode 2 drops the date and method rows,
            // mode 3 both Hijri rows, mode 4 the city row and mode 5 the countdown row. For
            // example, with small 13, canvas 160 and a height of 190: mode 2 gives 166, and mode 3
            // gives 142, which fits.
            paintHeight -= scrollY;
            scrollY = 0;
            scrollOffset = 0;

            if (paintHeight > canvasHeight)
            {
                layoutMode = 2;
                paintHeight = paintHeight - (smallFontHeight - 1) - (smallFontHeight - 1);
            }

            if (paintHeight > canvasHeight)
            {
                layoutMode = 3;
                paintHeight = paintHeight - (smallFontHeight - 1) - (smallFontHeight - 1);
            }

            if (paintHeight > canvasHeight)
            {
                layoutMode = 4;
                paintHeight -= smallFontHeight - 1;
            }

            if (paintHeight > canvasHeight)
            {
                layoutMode = 5;
                paintHeight -= midFontHeight - 1;
            }
        }

        //everything fits, move the content down a bit
        if ((layoutMode == 1) && firstLayout)
        {
            // Content that fits moves down by a quarter of the spare height, for example (208 -
            // 160) >> 2 = 12.
            int offset = (canvasHeight - paintHeight) >> 2;
            scrollY = offset;
            scrollOffset = scrollY;
        }

        firstLayout = false;
    }

    /**
     * The first key press leaves the splash screen and shows the menu commands.
     *
     * @param keyCode the key pressed
     */
    public final void keyPressed(int keyCode)
    {
        // Any key leaves the splash screen, replacing the start command with the menu commands.
        if (splashShown)
        {
            splashShown = false;
            menuShown = true;
            removeCommand(menu.startCommand);
            addCommand(menu.qiblaCommand);
            addCommand(menu.infoCommand);
            addCommand(menu.settingsCommand);
            addCommand(menu.loadCityCommand);
            addCommand(menu.saveCityCommand);
            addCommand(menu.aboutCommand);
            repaint();

            return;
        }

        // After the splash screen every key is ignored; all cases return without effect.
        switch (getGameAction(keyCode))
        {
        case UP:
            return;

        case LEFT:
            return;

        case RIGHT:
            return;

        case DOWN:
            return;

        case FIRE:
        case KEY_POUND:
        case KEY_STAR:
            return;

        case GAME_B:
            return;

        default:
            return;
        }
    }

    public final void keyRepeated(int keyCode)
    {
        // UP and DOWN repeats are passed to keyPressed, which ignores them after the splash
        // screen.
        int gameAction = getGameAction(keyCode);

        if ((gameAction == UP) || (gameAction == DOWN))
        {
            keyPressed(keyCode);
        }
    }

    /**
     * Reads the current time and date and builds the time text.
     */
    private final void updateClock()
    {
        calendar = Calendar.getInstance();

        StringBuffer sb = new StringBuffer();

        // tzAdjust stays 0, so hour is the device's hour of day whatever dstEnabled is.
        int tzAdjust = 0;

        if (dstEnabled)
        {
        }

        hour = calendar.get(Calendar.HOUR_OF_DAY) + tzAdjust;

        int hourCopy = hour;

        // For the 12 hour text, hours 13 to 23 lose 12 and get "pm", 0 becomes 12 "am" and 12 is
        // "pm"; for example, 13:05 gives "1:05pm" and 0:07 gives "12:07am".
        if (!use24Hour)
        {
            ampmText = "am";

            if (hourCopy > 12)
            {
                hourCopy -= 12;
                ampmText = "pm";
            }
            else if (hourCopy <= 0)
            {
                hourCopy += 12;
            }
            else if (hourCopy == 12)
            {
                ampmText = "pm";
            }
        }
        else
        {
            ampmText = "";
        }

        minute = calendar.get(Calendar.MINUTE);
        sb.append(hourCopy);
        sb.append(":");

        // Minutes are padded to two digits; hours are not.
        if (minute < 10)
        {
            sb.append("0");
        }

        sb.append(minute);
        sb.append(ampmText);
        // The date fields are refreshed here too, so ClockTask's day check and the next calculator
        // see the new day.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);

        timeText = sb.toString();
    }

    /**
     * Finds the current prayer, shows or dismisses the prayer alarm and
     * loads the pictures of the next prayer.
     *
     * @see #nextPrayerIndex
     */
    private final void updateCurrentPrayer()
    {
        long prayermin = 0;
        // currentMin must use the same scale as prayerMinutes, since they are compared for
        // equality.
        long currentMin = FixedPoint.add(FixedPoint.fromLong(hour),
                FixedPoint.divide(FixedPoint.fromLong(minute), FixedPoint.fromLong(60L)));

        nextPrayerIndex = -1;

        int tempNextPrayerIndex = -1;

        // With times in prayer order, nextPrayerIndex ends as the last prayer already reached and
        // tempNextPrayerIndex as the last one still ahead. Before the first prayer all are ahead,
        // so index 5 is chosen and the upcoming prayer wraps to 0.
        for (int i = 0; i < PrayerCanvas.PRAYER_NAMES.length; i++)
        {
            prayermin = prayerMinutes[i];

            // An exact match raises the alarm; alarmShown stops later ticks in the same minute
            // from raising it again.
            if (prayermin == currentMin)
            {
                if (!alarmShown[i])
                {
                    alarmIndex = i;
                    alarmTime = currentMin;
                }
            }

            //the alarm minute has passed
            if ((alarmIndex != -1) && (currentMin > alarmTime) && initialized)
            {
                // Once the alarm minute has passed, a sound alarm (state 2) is closed only when
                // its player is gone, and other states are closed at once; either way the prayer's
                // flag and alarmIndex are reset.
                if (alarmStates[alarmIndex] == 2)
                {
                    if (alarmScreen.player == null)
                    {
                        dismissAlarm();
                    }
                }
                else if ((alarmStates[alarmIndex] == 0) ||
                        (alarmStates[alarmIndex] == 1))
                {
                    dismissAlarm();
                }

                alarmShown[alarmIndex] = false;
                alarmIndex = -1;
            }

            if (currentMin >= prayermin)
            {
                nextPrayerIndex = i;
            }

            if (prayermin > currentMin)
            {
                tempNextPrayerIndex = i;
            }
        }

        if ((nextPrayerIndex == -1) && (tempNextPrayerIndex != -1))
        {
            nextPrayerIndex = tempNextPrayerIndex;
        }
        else if (nextPrayerIndex == -1)
        {
            // Reached only when no prayer was found to be past or ahead.
            nextPrayerIndex = 0;
        }

        // The alarm screen opens only after the first paint, and only once per raised alarm.
        if ((alarmIndex != -1) && initialized && !alarmShown[alarmIndex])
        {
            alarmScreen =
                new AthanPlayerCanvas(this, false, null);
            display.setCurrent(alarmScreen);
            alarmShown[alarmIndex] = true;
        }

        // The upcoming prayer, the one after nextPrayerIndex and wrapping to 0, gives the header
        // text and the pictures.
        int currentIndex = nextPrayerIndex + 1;

        if (currentIndex >= prayerTimes.length)
        {
            currentIndex = 0;
        }

        headerText = new StringBuffer().append("@ ").append(prayerTimes[currentIndex]).toString();

        // Pictures are loaded only when the upcoming prayer changes; a failure is printed and
        // leaves any picture not yet replaced as it was.
        if (lastImageIndex != currentIndex)
        {
            lastImageIndex = currentIndex;

            try
            {
                prayerImage =
                    Image.createImage(new StringBuffer().append("/images/")
                                                        .append(PRAYER_NAMES[currentIndex][1])
                                                        .append("-pic.png").toString());
                textImage =
                    Image.createImage(new StringBuffer().append("/images/")
                                                        .append(PRAYER_NAMES[currentIndex][1])
                                                        .append("-txt.png").toString());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stops the alarm screen and returns to this canvas.
     */
    private void dismissAlarm()
    {
        // Leaves the screen alone when no alarm screen is open; alarmTime is cleared either way.
        if (alarmScreen != null)
        {
            alarmScreen.stopPlayer();
            display.setCurrent(this);
            alarmScreen = null;
        }

        alarmTime = 0;
    }

    /**
     * Formats today's date.
     *
     * @param style 0 for the numeric date, otherwise with day and month names
     *
     * @return the date text
     */
    private final String formatDate(int style)
    {
        // Refreshes day, month and year as a side effect. The numeric form pads day and month to
        // two digits and joins them and the year with "/"; the long form puts the day and month
        // abbreviations, such as "Mon Mar, ", in front.
        calendar = Calendar.getInstance();

        StringBuffer sb = null;

        String day_of_week;

        // layoutLevel 1 always gets the numeric form.
        if ((layoutLevel == 1) || (style == 0))
        {
            sb = new StringBuffer();
            day = calendar.get(Calendar.DAY_OF_MONTH);

            if (day < 10)
            {
                sb.append("0");
            }

            sb.append(day);
            sb.append("/");
            month = calendar.get(Calendar.MONTH) + 1;

            if (month < 10)
            {
                sb.append("0");
            }

            sb.append(month);
            sb.append("/");
            year = calendar.get(Calendar.YEAR);
            sb.append(year);
        }
        else
        {
            // DAY_OF_WEEK runs from 1 for Sunday to 7, hence the -1.
            day_of_week = DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            sb = new StringBuffer(day_of_week);

            sb.append(" ");
            month = calendar.get(Calendar.MONTH) + 1;
            sb.append(MONTHS[month - 1]);
            sb.append(", ");
            day = calendar.get(Calendar.DAY_OF_MONTH);

            if (day < 10)
            {
                sb.append("0");
            }

            sb.append(day);
            sb.append("/");

            if (month < 10)
            {
                sb.append("0");
            }

            sb.append(month);
            sb.append("/");
            year = calendar.get(Calendar.YEAR);
            sb.append(year);
        }

        return sb.toString();
    }

    /**
     * Time left until the next prayer as "h:mm".
     *
     * @return the countdown text
     */
    public final String formatCountdown()
    {
        timeLeftMillis = 0;

        // Counts down to the prayer after nextPrayerIndex, wrapping to 0.
        int next = nextPrayerIndex + 1;

        if (next >= PRAYER_NAMES.length)
        {
            next = 0;
        }

        long min = 0;
        long currentMin = FixedPoint.add(FixedPoint.fromLong(hour),
                FixedPoint.divide(FixedPoint.fromLong(minute), FixedPoint.fromLong(60L)));

        //next prayer is tomorrow
        if (prayerMinutes[next] < currentMin)
        {
            // A prayer time earlier than now lies on the next day, so the span runs from now to
            // the end of the day and on to that time.
            min = FixedPoint.add(FixedPoint.subtract(FixedPoint.fromLong(24L), currentMin),
                    prayerMinutes[next]);
        }
        else
        {
            min = FixedPoint.subtract(prayerMinutes[next], currentMin);
        }

        // timeLeftMillis is derived from the same span, scaled through 60 and then to
        // milliseconds.
        timeLeftMillis = FixedPoint.round(FixedPoint.multiply(min, FixedPoint.fromLong(60L))) * 60L *
            1000L;

        StringBuffer sb = new StringBuffer();

        // Hours are the rounded span and minutes the rounded rest times 60; a rest that rounds to
        // 60 becomes the next hour, so 1 and 60 turn into "2:00".
        int hr = (int) FixedPoint.round(prayerCalc.round(min));
        int mn = (int) FixedPoint.round(prayerCalc.round(FixedPoint.multiply(FixedPoint.fromLong(60L),
                        FixedPoint.subtract(min, FixedPoint.fromLong(hr)))));

        if (mn == 60)
        {
            hr++;
            mn = 0;
        }

        sb.append(hr);
        sb.append(":");

        // Negative minutes from rounding are shown without their sign.
        if (mn < 0)
        {
            mn = -mn;
        }

        // When the minutes come to 0 and the for__3 check of the prayer time against currentMin
        // returns currentMin, the text shows 1 minute instead of 0.
        if ((mn == 0) &&
                (FixedPoint.min(prayerMinutes[next], currentMin) == currentMin))
        {
            mn = 1;
        }

        // Minutes are padded to two digits, so 1 and 5 give "1:05".
        if (mn < 10)
        {
            sb.append("0");
        }

        sb.append(mn);

        return sb.toString();
    }

    /**
     * Counts program starts in the record store.
     *
     * @return true when the count was reset
     */
    private boolean checkRunCount()
    {
        // Record type 18 holds the count in its second byte: 10 or more is reset to 0 and reported
        // as true, while smaller values are incremented and reported as false.
        RecordStore store = null;

        try
        {
            boolean fx = false;

            short record_num;
            byte[] bites;

            store = RecordStore.openRecordStore("PRTB_record", true);

            for (record_num = 1;
                    record_num <= store.getNumRecords(); record_num++)
            {
                bites = store.getRecord(record_num);

                if (bites[0] == 18)
                {
                    if (bites[1] >= 10)
                    {
                        // The finally block closes the store after the return value is chosen.
                        saveRunCount(0);

                        return true;
                    }
                    else
                    {
                        int curRun = bites[1] + 1;
                        saveRunCount(curRun);

                        return fx;
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception cex)
            {
            }
        }

        // With no count record, or after a read failure, the count starts at 0 and true is
        // returned.
        saveRunCount(0);

        return true;
    }

    /**
     * Stores the run count, replacing the first run count record.
     *
     * @param runCount the count to store
     */
    private void saveRunCount(int runCount)
    {
        RecordStore store = null;

        try
        {
            boolean fx = false;
            // Writes type 18 with the count as one byte, overwriting the first type 18 record or
            // appending one.
            byte[] toup = new byte[] { 18, (byte) runCount };

            store = RecordStore.openRecordStore("PRTB_record", true);

            if (store.getNumRecords() != 0)
            {
                for (short record_num = 1;
                        record_num <= store.getNumRecords(); record_num++)
                {
                    if (store.getRecord(record_num)[0] == 18)
                    {
                        store.setRecord(record_num, toup, 0, toup.length);
                        fx = true;

                        break;
                    }
                }

                if (!fx)
                {
                    store.addRecord(toup, 0, toup.length);
                }
            }
            else
            {
                store.addRecord(toup, 0, toup.length);
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception cex)
            {
            }
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        try
        {
            // An expired copy answers only its OK command, by exiting.
            if (expired)
            {
                if (command == expiredOkCommand)
                {
                    PrayerTimes.exitApp();
                }

                return;
            }

            if (command == okCommand)
            {
                display.setCurrent(this);
            }
            else if (command == yesCommand)
            {
                // Prints to the console and returns to the canvas; Yes triggers nothing else.
                System.out.println("Yes");
                display.setCurrent(this);
            }
            else if (command == noCommand)
            {
                display.setCurrent(this);
            }
            else if (command == homeYesCommand)
            {
                //show location form
                showHomePrompt = false;
                // Clears the prompt flag before opening the picker, so the next paint does not
                // show the form again.
                cityForm =
                    new LocationPicker(this);
            }
            else if (command == homeNoCommand)
            {
                showHomePrompt = false;
                display.setCurrent(this);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void showAboutMenu()
    {
        // A fresh screen on each call replaces any earlier one in aboutMenu.
        aboutMenu =
            new AboutMenuCanvas(this);
        display.setCurrent(aboutMenu);
    }

    public final void showSettings()
    {
        settingsScreen = new SettingsCanvas(this);
        display.setCurrent(settingsScreen);
    }

    /**
     * Leaves the splash screen and shows the menu commands.
     */
    public final void showMenu()
    {
        if (splashShown)
        {
            splashShown = false;
            menuShown = true;
        }

        // Unlike keyPressed, this swaps the commands even after the splash screen has been left;
        // MIDP ignores a command already on the screen, so repeated calls add no duplicates.
        removeCommand(menu.startCommand);
        addCommand(menu.qiblaCommand);
        addCommand(menu.infoCommand);
        addCommand(menu.settingsCommand);
        addCommand(menu.loadCityCommand);
        addCommand(menu.saveCityCommand);
        addCommand(menu.aboutCommand);
        repaint();
    }

    public final void clearAlarmFlags()
    {
        // Lets every prayer raise its alarm again; the constructor calls it before the first
        // calculation.
        for (int i = 0; i < alarmShown.length; i++)
        {
            alarmShown[i] = false;
        }
    }

    /**
     * Shows an alert until it is dismissed.
     *
     * @param message the alert text
     * @param title the alert title
     * @param type 1 = error, 2 = info, 3 = yes/no confirmation
     */
    public final void showAlert(String message, String title, int type)
    {
        alert = null;

        // type must be 1, 2 or 3; only type 3 gets Yes and No commands handled by commandAction,
        // and every alert stays until it is dismissed.
        if (type == 1)
        {
            alert = new Alert(title, message, null, AlertType.ERROR);
        }
        else if (type == 2)
        {
            alert = new Alert(title, message, null, AlertType.INFO);
        }
        else if (type == 3)
        {
            alert = new Alert(title, message, null, AlertType.CONFIRMATION);
            alert.addCommand(yesCommand);
            alert.addCommand(noCommand);
            alert.setCommandListener(this);
        }

        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    /**
     * Reads up to bufferSize bytes, stopping early when no more data is available.
     *
     * @param buffer the buffer to fill
     * @param input the stream to read
     *
     * @return the number of bytes read, 0 on error
     */
    public int readFully(byte[] buffer, InputStream input)
    {
        int btotal = 0;
        int bread = 0;

        try
        {
            // Stops after bufferSize bytes, at the end of the stream, or once some data has been
            // read and available() reports nothing more; for example, 3000 bytes arriving at once
            // give 3000.
            while ((btotal != bufferSize) && (bread != -1))
            {
                if ((btotal > 0) && (input.available() <= 0))
                {
                    bread = -1;
                }
                else
                {
                    // buffer must hold at least bufferSize bytes, since the reads may fill up to
                    // that total.
                    bread = input.read(buffer, btotal, bufferSize - btotal);

                    if (bread != -1)
                    {
                        btotal += bread;
                    }
                }
            }
        }
        catch (EOFException e)
        {
        }
        catch (Exception e)
        {
            // Other errors discard the count and report 0, while an EOFException keeps the bytes
            // read so far.
            return 0;
        }

        return btotal;
    }

    /**
     * Shows a form with the current settings.
     */
    public final void showSummary()
    {
        Form form = new Form("Summary Info");
        // asrMethod 1 is Standard and any other value Hanafi.
        String asrText = (asrMethod == 1) ? ("\n\n Asr Method: Standard")
                                          : ("\n\n Asr Method: Hanafi");
        // Joins the method, Hijri date, city with GMT offset, country, position, qibla bearing and
        // DST setting into one text item.
        form.append(
            new StringBuffer().append(" Prayer Method: ").append(METHOD_NAMES[calcMethod -
                    1]).append(asrText).append("\n\n Hijri: ").append(hijriDate)
                              .append("\n\n ").append(city).append("[")
                              .append(gmtOffsetText).append("]").append("\n\n ")
                              .append(country).append("\n\n Position: ")
                              .append(locationText).append("\n\n Qibla: ")
                              .append(Integer.toString(qiblaAngle))
                              .append("\u00b0 from TRUE North\n\n Daylight Savings:")
                              .append((dstSetting == 1) ? "On" : "Off")
                              .toString());

        // OK returns to this canvas through commandAction.
        form.addCommand(okCommand);
        form.setCommandListener(this);

        display.setCurrent(form);
    }

    //~ Inner Classes --------------------------------------------------------------

    /**
     * Ticks every second; updates the clock and prayer on a new minute
     * and recalculates on a new day.
     */
    private static class ClockTask extends TimerTask
    {
        //~ Instance fields --------------------------------------------------------------

        private int minute;

        /**
         * Outer canvas whose fields each tick reads and updates; the task runs on the Timer's
         * background thread.
         */
        private final PrayerCanvas canvas;

        //~ Constructors -----------------------------------------------------------------

        private ClockTask(PrayerCanvas canvas)
        {
            this.canvas = canvas;
            // Overwritten on every run; -1 only marks that no tick has run yet.
            minute = -1;
        }

        //~ Methods ----------------------------------------------------------------------

        public void run()
        {
            // The clock fields are written here and read by paint on the display's thread: both
            // hold the canvas's lock.
            synchronized (canvas)
            {
                // Replaces the canvas's shared calendar on every tick.
                canvas.calendar = Calendar.getInstance();
                minute = canvas.calendar.get(Calendar.MINUTE);

                // Nothing happens until paint has run prepareLayout.
                if (initialized)
                {
                    // Once per minute it refreshes the time and date texts and the current prayer,
                    // which may raise or dismiss the alarm, then repaints.
                    if (canvas.lastMinute != minute)
                    {
                        canvas.lastMinute = minute;
                        canvas.updateClock();
                        canvas.updateCurrentPrayer();
                        canvas.repaint();
                    }

                    // canvas.day is refreshed by updateClock above, so a change of day sets
                    // needsRepaint and the next paint recalculates the prayer times.
                    if (canvas.lastDay != canvas.day)
                    {
                        canvas.lastDay = canvas.day;
                        canvas.needsRepaint = true;
                    }

                    // While needsRepaint stays set, the canvas repaints every second.
                    if (canvas.needsRepaint)
                    {
                        canvas.repaint();
                    }
                }
            }
        }
    }
}
