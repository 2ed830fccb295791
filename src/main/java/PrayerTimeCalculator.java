/*
 * Computes one day's prayer times, the Hijri date, the qibla bearing and the distance to Mecca,
 * all in FixedPoint arithmetic, and writes the results into a PrayerTimesCanvas. The constructor
 * takes twilight angles or an isha interval from the calculation method and normalizes the
 * Gregorian date. It converts that date to Hijri with a mean-lunar estimate corrected by the
 * hijriYearData month table, fills calcInputs, and calls calcPrayerTime, which fills prayerTimes;
 * slots 1 to 6 are then formatted into the canvas. calcPrayerTime calls computeSolarData for
 * sunrise, noon, sunset and declination, and switches to a reference latitude and to night
 * fractions from computeTwilight when the sun never reaches the needed angle. The small result
 * classes are filled by position, so the argument order at each constructor call decides what each
 * field carries.
 */
import app.fixed.FixedPoint;

public class PrayerTimeCalculator {

    /**
     * Assigned before the method switch, so it is set even when an unknown method returns early;
     * getQiblaDirection and getDistanceToMecca read its latitudeValue and longitudeValue in
     * degrees.
     */
    private PrayerTimesCanvas output;
    /**
     * Filled by calcPrayerTime in FixedPoint hours: 1 fajr by angle, 2 sunrise, 3 transit (dhuhr),
     * 4 asr, 5 sunset (maghrib), 6 isha, 7 and 8 the per-day fajr and isha variants used at high
     * latitudes, 9 the time from the angle in calcInputs[11]. The constructor resets only indices
     * 0 to 11.
     */
    public long prayerTimes[] = new long[14];

    /* each of the possible inputs of the calculation */
    private long[] calcInputs = new long[12];

    /**
     * Multiplying a degree value by π/180 gives radians, e.g. 180 → π.
     */
    private final long degreesToRadians = FixedPoint.divide(FixedPoint.PI, FixedPoint.fromLong(180));
    /**
     * Hijri years covered by hijriYearData: 31 entries for 1420 through 1450, with index = year -
     * 1420. Any table read outside this range goes past the array.
     */
    private final int minYear = 1420;
    private final int maxYear = 1450;
    /**
     * Equal to 12/π. Multiplying an hour angle in radians by it gives hours, because π radians of
     * solar travel take 12 hours; e.g. π/3 → 4 hours.
     */
    private final long hourAngle = FixedPoint.divide(FixedPoint.fromLong(12), FixedPoint.PI);
    /**
     * Kilometres; calcPrayerTime multiplies it by 1000 so that it matches heights given in metres.
     */
    private final long earthRadius = FixedPoint.parse("6378.1");
    /* one entry per Hijri year from 1420: value / 4096 is a day offset, the remaining bits give the 30/29 day months */
    private final int[] hijriYearData = {
            19410, 19396, 19337, 19093, 13613, 13741, 15210, 18132, 19913, 19858,
            19110, 18774, 12974, 13677, 13162, 15189, 19114, 14669, 13469, 14685,
            12986, 13749, 17834, 15701, 19098, 14638, 12910, 13661, 15066, 18132, 18085
    };

    /**
     * Indexed directly by month number: index 1 is January and index 12 is December. Index 0 holds
     * December's 31, so stepping back from January to month 0 in normalizeDate still finds a
     * length. February's 28 is raised by isLeapYear where it is used.
     */
    private final short daysInMonth[] = {31, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31, 31};

    /**
     * Degrees; the qibla and distance methods convert them with normalizeAngle before any trig
     * call.
     */
    private final long meccaLatitude = FixedPoint.parse("21.4256");
    private final long meccaLongitude = FixedPoint.parse("39.8378");
    private final long meccaLatitudeRad = FixedPoint.multiply(meccaLatitude, degreesToRadians);
    private final long meccaLongitudeRad = FixedPoint.multiply(meccaLongitude, degreesToRadians);


    /**
     * Everything is computed during construction. Only method 6 reads angle1 and angle2, only
     * method 7 reads angle1 and interval, and currentDstMode 1 adds an hour to the zone. Any
     * exception is caught and printed, so the object still exists with whatever was written before
     * the failure.
     */
    public PrayerTimeCalculator(long latitude, long longitude, long timeZone, int asrCalcMethod, int calculationMethod,
                                long angle1, long angle2, long interval, int year, int month, int day, int currentDstMode, PrayerTimesCanvas output) {

        try {

            this.output = output;

            int calc_method = 0;
            int asr_method = 0;
            int dst = 0;
            long time_zone = 0;
            long lat = 0;
            long lon = 0;
            long iAngle = 0;
            long eAngle = 0;
            long eInterval = 0;

            // get calculation settings
            lat = latitude;
            lon = longitude;
            time_zone = timeZone;
            asr_method = asrCalcMethod;
            calc_method = calculationMethod;
            iAngle = angle1;

            eAngle = angle2;
            eInterval = interval;
            dst = currentDstMode;

            // Applies the user's DST modification to the time zone
            if (dst == 1) time_zone = FixedPoint.add(time_zone, FixedPoint.fromLong(1));


            // config depending on calculation method

            switch (calc_method) {

                // Each case sets the fajr angle in calcInputs[6], the isha angle in [7] and the
                // isha interval in hours in [10]. A zero isha angle makes calcPrayerTime place
                // isha at sunset plus [10] instead of solving for an angle.
                case 1:

                    calcInputs[6] = Trigonometry.fromDegrees(18L);
                    calcInputs[7] = Trigonometry.fromDegrees(17L);
                    calcInputs[10] = 0;

                    break;

                case 2:

                    calcInputs[6] = Trigonometry.fromDegrees("19.5");
                    calcInputs[7] = Trigonometry.fromDegrees("17.5");
                    calcInputs[10] = 0;

                    break;

                case 3:

                    calcInputs[6] = Trigonometry.fromDegrees(18L);
                    calcInputs[7] = Trigonometry.fromDegrees(18L);
                    calcInputs[10] = 0;

                    break;

                case 4:

                    calcInputs[6] = Trigonometry.fromDegrees(19L);
                    calcInputs[7] = 0;
                    // Interval mode: with [7] at 0, isha is sunset slot 5 plus 1.5 hours, e.g.
                    // 18.25 → 19.75 (19:45).
                    calcInputs[10] = FixedPoint.parse("1.5");

                    break;

                case 5:

                    calcInputs[6] = Trigonometry.fromDegrees(15L);
                    calcInputs[7] = Trigonometry.fromDegrees(15L);
                    calcInputs[10] = 0;

                    break;

                case 6: // User Defined

                    // User angles are taken as degree values and converted like the fixed presets.
                    calcInputs[6] = Trigonometry.fromDegrees(FixedPoint.asFixed(iAngle));
                    calcInputs[7] = Trigonometry.fromDegrees(FixedPoint.asFixed(eAngle));
                    calcInputs[10] = 0;

                    break;

                case 7: // user defined angle and interval in minutes

                    // Minutes to hours, e.g. 90 → 1.5. Combined with a zero [7], this puts isha
                    // that long after sunset.
                    long ti = FixedPoint.divide(eInterval, FixedPoint.fromLong(60));

                    calcInputs[6] = Trigonometry.fromDegrees(FixedPoint.asFixed(iAngle));
                    calcInputs[7] = 0;
                    calcInputs[10] = ti;

                    break;

                default:
                    // No date, Hijri text or time is computed, so the canvas keeps its previous
                    // values.
                    return;


            }

            // get the date and convert it to Hijri date

            NormalizedDate normalized = normalizeDate(year, month, day);
            // calcPrayerTime and the Hijri conversion both receive the normalized date, so a day
            // of 0 or one past the month's end lands in the neighbouring month.
            year = normalized.year;
            month = normalized.month;
            day = normalized.day;
            // Returns the Hijri year, month and day, plus a weekday number taken from the
            // Gregorian date's day number.
            HijriDate dateHijri = hijriDateFor(year, month, day, 0);

            int hijriYear = dateHijri.year;
            int hijriMonth = dateHijri.month;

            int hijriDay = dateHijri.day;
            int weekDay = dateHijri.weekday;


            // Day and month are zero-padded to two digits, e.g. day 5, month 9, year 1445 →
            // "05/09/1445 A.H".
            output.hijriDateText = ((hijriDay < 10) ? "0" : "") + hijriDay + "/" + ((hijriMonth < 10) ? "0" : "") + hijriMonth + "/" + hijriYear + " A.H";
            // The array is indexed from 0, so this expects a Hijri month from 1 to 12;
            // hijriDateFor wraps months above 12 back to 1.
            output.hijriMonthName = PrayerTimesCanvas.islamicMonthNames[hijriMonth - 1];

            // reset times

            for (int tm = 0; tm < 12; tm++) {
                // Slots that calcPrayerTime does not write this run, such as 0, read 0 instead of
                // an earlier run's value.
                prayerTimes[tm] = 0;
            }


            // assign time calculation data

            calcInputs[0] = FixedPoint.parse("0.016388");
            calcInputs[1] = Trigonometry.fromDegrees(FixedPoint.asFixed(lon));
            calcInputs[2] = Trigonometry.fromDegrees(FixedPoint.asFixed(lat));
            // Heights for the sunset ([3]) and sunrise ([4]) corrections. Both are zero, so
            // calcPrayerTime's height branch does not run and both corrections stay 0.
            calcInputs[3] = FixedPoint.parse("000.0");
            calcInputs[4] = FixedPoint.parse("000.0");
            // Already includes the DST hour when that mode is on.
            calcInputs[5] = time_zone;
            // The method number becomes the additive shadow factor in the asr formula; e.g. 1
            // gives shadow = 1 + tan|declination - latitude|.
            calcInputs[8] = FixedPoint.fromLong(asr_method);
            // Reference latitude used when sunrise or sunset cannot be found at the real latitude;
            // calcPrayerTime and computeTwilight give it the sign of the real latitude.
            calcInputs[9] = Trigonometry.fromDegrees(45L);
            // Positive angle, i.e. sun above the horizon, used for prayerTimes[9].
            calcInputs[11] = Trigonometry.fromDegrees("4.2");


            // perform the calculations
            calcPrayerTime(year, month, day, calcInputs, prayerTimes);

            // prayerTimes slots 1..6 go to canvas slots 0..5; slots 7 to 9 are computed but not
            // formatted here.
            for (int i = 1; i <= 6; i++) formatTime(prayerTimes[i], (i - 1));


        } catch (Exception ex) {
            // The stack trace is the only trace of a failure; callers see no exception.
            ex.printStackTrace();
        }

    }


    private final void normalizeTime(long time) {
        int hours = 0;
        int mins = 0;

        hours = (int) FixedPoint.toInt(floor(time));
        mins = (int) FixedPoint.toInt(floor(FixedPoint.multiply(FixedPoint.fromLong(60), FixedPoint.subtract(time, FixedPoint.fromLong(hours)))));


        if (mins == 60) {

            hours++;
            mins = 0;
        }

        if (mins < 0) {
            mins = -(mins);

        }

    }


    /**
     * Splits FixedPoint hours into h:mm text in 24-hour or am/pm form, and stores the 24-hour
     * value rounded down to the minute in prayerTimeHours[i].
     */
    private final void formatTime(long time, int i) {


        int hours = 0;
        int mins = 0;

        StringBuffer stringBuffer = new StringBuffer();
        String suffix = "";


        // Whole hours by floor, so the minutes below are never negative for non-negative times.
        hours = (int) FixedPoint.toInt(floor(time));
        // Example: 13.755 → hours 13, 60 × 0.755 = 45.3 → 45 minutes.
        mins = (int) FixedPoint.toInt(floor(FixedPoint.multiply(FixedPoint.fromLong(60), FixedPoint.subtract(time, FixedPoint.fromLong(hours)))));


        // Guards against a rounding result of 60 minutes, turning e.g. 5:60 into 6:00.
        if (mins == 60) {

            hours++;
            mins = 0;
        }

        // Keeps the 24-hour hour for prayerTimeHours before the 12-hour conversion changes hours.
        int old_hours = hours;

        // 0 becomes 12am, 12 stays 12pm, 13 to 23 drop 12 and get pm; e.g. 13:45 → "1:45pm".
        if (output.use24Hour == false) {

            suffix = "am";

            if (hours == 0) {
                hours = 12;
            } else if (hours >= 12) {
                suffix = "pm";
                if (hours > 12) hours -= 12;
            }

        }

        stringBuffer.append(hours);
        stringBuffer.append(":");

        if (mins < 0) {
            mins = -(mins);

        }

        // Pads single-digit minutes, so 7 minutes prints as ":07".
        if (mins < 10) {
            stringBuffer.append("0");
        }

        stringBuffer.append(mins);

        if (output.use24Hour == false) stringBuffer.append(suffix);

        // Rebuilt from whole minutes, e.g. 13 + 45/60 = 13.75, so it matches the printed text and
        // not the raw time.
        output.prayerTimeHours[i] = FixedPoint.add(FixedPoint.fromLong(old_hours), FixedPoint.divide(FixedPoint.fromLong(mins), FixedPoint.fromLong(60)));
        output.prayerTimeStrings[i] = stringBuffer.toString();

    }

    /**
     * Gives the Gregorian date of day 1 of Hijri month (year, month). A month of 0 or 13 is
     * replaced by 12 or 1 with the year unchanged, and the year is clamped to minYear..maxYear so
     * hijriToJulianDay's table index stays in range.
     */
    private MonthStart monthStart(int year, int month, int day) {

        int dayOfWeek = 0;

        if (month < 1) month = 12;
        if (month > 12) month = 1;

        if (year < minYear) year = minYear;
        if (year > maxYear) year = maxYear;

        long julianDate = hijriToJulianDay(year, month, 1);

        GregorianDate gregorianDate = toGregorianDate(julianDate);

        dayOfWeek = (int) ((julianDate + 1) % 7);

        return new MonthStart(gregorianDate.year, gregorianDate.month, gregorianDate.day, dayOfWeek, 1);
    }


    /**
     * Day number of a Hijri date. The mean-year estimate for the year's first day from
     * firstDayOfMonth, minus 3, plus the table's offset (value / 4096), gives day 1 of month 1.
     * The lengths of all earlier months are then added and h_d - 1 days on top. The year must lie
     * in 1420..1450 because the table is read without a range check.
     */
    private final long hijriToJulianDay(int h_y, int h_m, int h_d) {
        int nCurrentYear = firstDayOfMonth(h_y, 1, 1);

        // Integer division splits the entry: the quotient is the day offset and the remainder
        // holds one bit per month, lowest bit first.
        int nLeapDays = hijriYearData[h_y - 1420] / 4096;
        long julianDay = FixedPoint.fromLong(nCurrentYear - 3 + nLeapDays);

        int nYearsLeft = hijriYearData[h_y - 1420] - (nLeapDays * 4096);

        // Each earlier month uses its bit and then shifts the mask right by one: bit 1 adds 30
        // days and bit 0 adds 29. For month 1 the loop does not run.
        for (int nCurrentMonth = 1; nCurrentMonth < h_m; nCurrentMonth++) {
            int bit = nYearsLeft % 2;
            int nDaysThisIth = (bit == 1) ? 30 : 29;
            julianDay = FixedPoint.add(julianDay, FixedPoint.fromLong(nDaysThisIth));
            nYearsLeft = (nYearsLeft - bit) / 2;
        }

        return FixedPoint.add(julianDay, FixedPoint.fromLong(h_d - 1));
    }


    /**
     * Length of Hijri month (year, month) from the same bit mask. The loop shifts through months
     * 1..month, and the last bit read decides 30 or 29. Returns 0 for a year outside 1420..1450.
     */
    private int monthLength(int year, int month) {
        int ll = 0;
        int numdays = 0;

        int daysInYear = 0;

        if (year >= minYear && year <= maxYear) {

            numdays = hijriYearData[year - 1420] / 4096;


            daysInYear = hijriYearData[year - 1420] - (numdays * 4096);

            for (int i = 1; i <= month; i++) {
                ll = (daysInYear % 2);

                if (ll != 0) numdays = 30;
                else numdays = 29;

                daysInYear = (daysInYear - ll) / 2;

            }
        }

        return numdays;
    }


    /* Converts a Gregorian date to the Hijri date and the day of the week */
    private HijriDate hijriDateFor(int year, int month, int day, int dst) {

        // first find julian day

        long j = gregorianToJulianDay(year, month, FixedPoint.add(FixedPoint.fromLong(day), FixedPoint.parse("0.5")));
        // j is the day number at day + 0.5, a whole day number. julianToHijri turns it into an
        // estimate from mean lunar months, and the table correction below then adjusts that
        // estimate.
        CivilDate hijriDate = julianToHijri(j);

        int h_year = hijriDate.year;
        int h_month = hijriDate.month;
        int h_day = hijriDate.day;

        // Adds the gap between j and the table's day number for the estimated date, so h_day may
        // go above 30 or drop below 1 before the roll-over below.
        h_day += (int) FixedPoint.toInt(FixedPoint.subtract(j, hijriToJulianDay(h_year, h_month, h_day)));

        // Carries surplus days into the following months using the table lengths, wrapping month
        // 12 to month 1 of the next year.
        while (h_day > 30) {
            h_day = h_day - monthLength(h_year, h_month);

            h_month++;
            if (h_month > 12) {
                h_year++;
                h_month = 1;
            }
        }

        // Day 30 may already be day 1 of the next month in the table. monthStart gives that
        // month's first Gregorian date; if its day-of-month equals the input day, the date becomes
        // day 1 of that month.
        if (h_day == 30) {

            int hm2 = h_month + 1;
            int hy2 = h_year;
            if (hm2 > 12) {
                hm2 = 1;
                hy2++;
            }

            MonthStart m = monthStart(hy2, hm2, 0);
            int mday = m.day;
            int mweek = m.weekday;

            if (day == mday) {
                h_year = hy2;
                h_month = hm2;
                h_day = 1;
            }
        }

        // Here the day number is taken at day + 0, not + 0.5. After adding 2 and truncating, the
        // result mod 7 is the weekday number stored in HijriDate.
        long julianDate = gregorianToJulianDay(year, month, FixedPoint.fromLong(day));
        int hj = (int) FixedPoint.toInt(FixedPoint.add(julianDate, FixedPoint.fromLong(2)));
        int weekDay = (int) (hj % 7);

        return new HijriDate(h_year, h_month, h_day, weekDay, 0);
    }

    /**
     * Turns a day number back into a Gregorian calendar date through the integer steps a, b, c, d,
     * e. The fraction of the day is returned as hours in GregorianDate.dayFraction.
     */
    private GregorianDate toGregorianDate(long jd) {

        // i is the whole day number after shifting by half a day, and f is the remaining fraction;
        // e.g. 2451545.0 gives i = 2451545 and f = 0.5.
        long i = floor(FixedPoint.add(jd, FixedPoint.parse("0.5")));

        long f = FixedPoint.subtract(FixedPoint.add(jd, FixedPoint.parse("0.5")), i);
        // a counts the centuries skipped by the Gregorian leap rule since the calendar change, so
        // b can add back the dropped leap days.
        int a = (int) FixedPoint.toInt(FixedPoint.divide(FixedPoint.subtract(i, FixedPoint.parse("1867216.25")), FixedPoint.parse("36524.25")));

        long b = FixedPoint.add(FixedPoint.subtract(FixedPoint.add(FixedPoint.add(i, FixedPoint.fromLong(1)), FixedPoint.fromLong(a)), FixedPoint.divide(FixedPoint.fromLong(a), FixedPoint.fromLong(4))), FixedPoint.fromLong(1524));

        // c, d and e recover the year count, the days before the year, and a month count that
        // starts in March.
        int c = (int) FixedPoint.toInt(FixedPoint.divide(FixedPoint.subtract(b, FixedPoint.parse("122.1")), FixedPoint.parse("365.25")));
        long d = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.parse("365.25"), FixedPoint.fromLong(c)));
        int e = (int) FixedPoint.toInt(FixedPoint.divide(FixedPoint.subtract(b, FixedPoint.fromLong((int) d)), FixedPoint.parse("30.6001")));

        int day = (int) FixedPoint.toInt(
                FixedPoint.add(
                        FixedPoint.subtract(FixedPoint.subtract(b, FixedPoint.fromLong((int) d)), floor(FixedPoint.multiply(FixedPoint.parse("30.6001"), FixedPoint.fromLong(e))))
                        ,
                        f));

        // e runs from 4 to 15, so e - 1 covers March to December and e - 13 covers January and
        // February; the year steps back by one more for those two months.
        int month = e < 14 ? e - 1 : e - 13;
        int year = month > 2 ? c - 4716 : c - 4715;
        // f of 0.5 gives 12 hours.
        long hour = FixedPoint.multiply(f, FixedPoint.fromLong(24));

        return new GregorianDate(year, month, day, hour);

    }


    /**
     * Day number of a Gregorian date, with day allowed to carry a fraction. January and February
     * count as months 13 and 14 of the year before, and gregorianOffset adds the Gregorian leap
     * correction. Example 2000-01-01 with day 1.5: a 1999, b 13, offset 2 - 19 + 4 = -13,
     * floor(365.25 × 6715) = 2452653, floor(30.6001 × 14) = 428, total 2452653 + 428 + 1.5 - 13 -
     * 1524.5 = 2451545.0.
     */
    private final long gregorianToJulianDay(int y, int m, long day) {

        int a, b, gregorianOffset;
        long d;


        a = (m > 2 ? y : y - 1);
        b = (m > 2 ? m : m + 12);
        gregorianOffset = (a / 100);

        gregorianOffset = 2 - gregorianOffset + (gregorianOffset / 4);

        d = FixedPoint.subtract(FixedPoint.add(FixedPoint.add(floor(FixedPoint.multiply(FixedPoint.parse("365.25"), FixedPoint.fromLong(a + 4716))), floor(FixedPoint.multiply(FixedPoint.parse("30.6001"), FixedPoint.fromLong(b + 1)))), FixedPoint.add(day, FixedPoint.fromLong(gregorianOffset))), FixedPoint.parse("1524.5"));
        return d;
    }


    /**
     * Returns 1 or 0 so callers can add it to February's 28: 2024 → 1, 1900 → 0, 2000 → 1.
     */
    private int isLeapYear(int year) {
        int l = 0;
        if (year % 4 == 0) l = 1;
        if (year % 100 == 0) {
            l = (year % 400 == 0) ? 1 : 0;
        }

        return l;
    }

    /**
     * Moves a date whose day or month is at most one step outside its range into a valid date.
     * Examples: (2024, 3, 0) → (2024, 2, 29); (2024, 1, 0) → (2023, 12, 31); (2023, 12, 32) →
     * (2024, 1, 1).
     */
    private NormalizedDate normalizeDate(int year, int month, int day) {
        if (month < 1) {
            month = 12 + month;
            year--;
        }

        if (day < 1) {
            month--;
            // Month may now be 0 when it was January; daysInMonth[0] is December's 31 and the year
            // is adjusted below.
            day = day + daysInMonth[month];

            if (month == 2) day = day + isLeapYear(year);
            if (month < 1) {
                month = 12 + month;
                year--;
            }
        }

        if (month > 12) {
            month -= 12;
            year++;
        }

        int monthDays;
        if (month == 2) monthDays = daysInMonth[month] + isLeapYear(year);
        else monthDays = daysInMonth[month];

        // Overflow moves into the next month. When that next month is February, a remaining excess
        // still larger than February moves one more month on.
        if (day > monthDays) {
            day = day - monthDays;
            month++;

            if (month == 2) {
                int februaryDays = daysInMonth[month] + isLeapYear(year);
                if (day > februaryDays) {
                    day = day - februaryDays;
                    month++;
                }
            }
            if (month > 12) {
                month -= 12;
                year++;
            }
        }

        return new NormalizedDate(year, month, day);
    }

    int dayOfWeek(long jd) {
        return (int) ((jd + 1) % 7);
    }


    /**
     * Estimated day number of a Hijri date from a mean year of 354.367068 days and a mean month of
     * 29.530589 days. Year 1, month 1, day 1 gives 0 + 1948439, so that constant is the day number
     * this scheme gives to the start of the Hijri era.
     */
    private int firstDayOfMonth(int y, int m, int d) {
        long days = 0;

        days = FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(m), FixedPoint.fromLong(1)), FixedPoint.parse("29.530589"));
        days = FixedPoint.subtract(FixedPoint.add(FixedPoint.add(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(y), FixedPoint.fromLong(1)), FixedPoint.parse("354.367068")), days), FixedPoint.fromLong(d)), FixedPoint.fromLong(1));

        return (int) (FixedPoint.toInt(days) + 1948439L);
    }

    /**
     * Inverse of the mean-month estimate. After removing the era offset, m3 is the day within the
     * mean year, the month is m3 divided by the mean month, plus 1, and the day is the remainder,
     * plus 1. Example: offset 0 → m3 0, day 1, month 1, year 1. Day 31 or month 13 are carried
     * over.
     */
    private CivilDate julianToHijri(long jd) {

        long m3;

        int m2, y2, d2;

        jd = FixedPoint.subtract(jd, FixedPoint.fromLong(1948439L));
        m3 = floor(modulo(jd, FixedPoint.parse("354.367068")));

        d2 = (int) FixedPoint.toInt(FixedPoint.add(floor(modulo(FixedPoint.add(m3, FixedPoint.parse("0.5")), FixedPoint.parse("29.530589"))), FixedPoint.fromLong(1)));
        m2 = (int) FixedPoint.toInt(FixedPoint.add(floor(FixedPoint.divide(m3, FixedPoint.parse("29.530589"))), FixedPoint.fromLong(1)));
        y2 = (int) FixedPoint.toInt(FixedPoint.add(FixedPoint.divide(FixedPoint.subtract(jd, m3), FixedPoint.parse("354.367068")), FixedPoint.fromLong(1)));

        if (d2 > 30) {
            d2 -= 30;
            m2++;
        }

        if (m2 > 12) {
            m2 -= 12;
            y2++;
        }

        return new CivilDate(y2, m2, d2);
    }


    /**
     * Rounds to a whole number, then steps down by one if that exceeds l. E.g. if 2.7 rounds to 3,
     * the result is 2; if -1.3 rounds to -1, the result is -2. The last line reduces to i.
     */
    public final long floor(long l) {
        long i = FixedPoint.fromLong(FixedPoint.toInt(FixedPoint.roundTo(l, 0)));

        if (FixedPoint.max(i, l) != l) i = FixedPoint.subtract(i, FixedPoint.fromLong(1));

        l = FixedPoint.subtract(l, FixedPoint.subtract(l, i));

        return l;
    }

    /**
     * Returns a - b × floor(a/b); for non-negative a the result lies in [0, b), e.g. 700 mod
     * 354.367068 = 345.632932.
     */
    private final long modulo(long a, long b) {
        int c = 0;

        c = (int) FixedPoint.toInt(floor(FixedPoint.divide(a, b)));
        if (c < 0) c -= 1;

        return FixedPoint.subtract(a, FixedPoint.multiply(b, FixedPoint.fromLong(c)));
    }


    /**
     * Note the argument order: x is the denominator, and the result is atan(y/x) moved into [0,
     * 2π). x ≥ 0 with y ≤ 0 adds 2π, and x ≤ 0 adds π. Example: x = -1, y = 0 → 0 + π = π.
     */
    private final long atan2(long x, long y) {
        long angle = 0;

        if (x == 0) angle = FixedPoint.multiply(FixedPoint.parse("0.5"), FixedPoint.PI);
        else angle = FixedPoint.arcTangent(FixedPoint.divide(y, x));

        if (FixedPoint.max(x, 0) == x && FixedPoint.min(y, 0) == y) angle = FixedPoint.add(FixedPoint.multiply(FixedPoint.fromLong(2), FixedPoint.PI), angle);
        if (FixedPoint.min(x, 0) == x) angle = FixedPoint.add(FixedPoint.PI, angle);

        return angle;
    }

    /**
     * Converts ecliptic longitude lambda and latitude beta (radians) to equatorial coordinates,
     * using a fixed obliquity of 23.441884° converted by 0.017453292 per degree. Returns right
     * ascension in the longitude field and declination in the latitude field.
     */
    private SunCoordinates sunCoordinates(long lambda, long beta, long c, long d) {
        long obliquity = FixedPoint.multiply(FixedPoint.parse("23.441884"), FixedPoint.parse("0.017453292"));

        long declination = FixedPoint.arcSine(FixedPoint.add(FixedPoint.multiply(FixedPoint.sine(beta), FixedPoint.cosine(obliquity)),
                FixedPoint.multiply(FixedPoint.multiply(FixedPoint.cosine(beta), FixedPoint.sine(obliquity)), FixedPoint.sine(lambda))));
        long y = FixedPoint.subtract(FixedPoint.multiply(FixedPoint.sine(lambda), FixedPoint.cosine(obliquity)),
                FixedPoint.multiply(FixedPoint.tangent(beta), FixedPoint.sine(obliquity)));
        long rightAscension = atan2(FixedPoint.cosine(lambda), y);

        return new SunCoordinates(rightAscension, declination);
    }


    /**
     * Newton's method for eccentric anomaly E in E - ecc·sin E = m, starting at E = m. d starts at
     * 1 only so the loop runs at least once, and iteration stops once a step's residual falls
     * below 0.00001. Example: ecc 0.0167, m 1: d ≈ -0.01405 → E ≈ 1.01418.
     */
    private final long solveKepler(long m, long ecc) {
        long d;
        long e;
        d = FixedPoint.fromLong(1);
        e = m;
        while (FixedPoint.max(FixedPoint.abs(d), FixedPoint.parse("0.00001")) == FixedPoint.abs(d)) {
            d = FixedPoint.subtract(FixedPoint.subtract(e, FixedPoint.multiply(ecc, FixedPoint.sine(e))), m);
            e = FixedPoint.subtract(e, FixedPoint.divide(d, FixedPoint.subtract(FixedPoint.fromLong(1), FixedPoint.multiply(ecc, FixedPoint.cosine(e)))));
        }
        return e;
    }


    /**
     * Sunrise, solar noon and sunset in local hours, plus right ascension and declination, for the
     * given day. lon and lat are used as radians: lon × 12/π turns longitude into hours. zoneHours
     * enters with the opposite sign of the zone, since calcPrayerTime passes -times_in[5].
     */
    private SolarData computeSolarData(int year, int month, int day, long lon, long lat, long zoneHours) {
        long julianDate, T, meanLongitude, W, meanAnomaly, eccentricity, earthObliquity;

        // set when the sun stays below the horizon and the hour angle is clamped
        int sunFlag = 0;


        julianDate = gregorianToJulianDay(year, month, FixedPoint.fromLong(day));
        // Julian centuries since J2000.0
        T = FixedPoint.divide(FixedPoint.subtract(FixedPoint.add(julianDate, FixedPoint.divide(zoneHours, FixedPoint.fromLong(24))), FixedPoint.fromLong(2451545)), FixedPoint.fromLong(36525));

        // Mean longitude in degrees as a polynomial in T; the two loops bring it into (0, 360)
        // before the radian conversion.
        meanLongitude = FixedPoint.add(FixedPoint.add(
                FixedPoint.parse("279.6966778"), FixedPoint.multiply(FixedPoint.parse("36000.76892"), T)),
                FixedPoint.multiply(FixedPoint.multiply(FixedPoint.parse("0.0003025"), T), T));

        while (FixedPoint.max(meanLongitude, FixedPoint.fromLong(360)) == meanLongitude) {

            meanLongitude = FixedPoint.subtract(meanLongitude, FixedPoint.fromLong(360));

        }

        while (FixedPoint.min(meanLongitude, 0) == meanLongitude) {
            meanLongitude = FixedPoint.add(meanLongitude, FixedPoint.fromLong(360));

        }

        W = FixedPoint.multiply(meanLongitude, FixedPoint.divide(FixedPoint.PI, FixedPoint.fromLong(180))); // convert to radians

        // Mean anomaly, likewise reduced to (0, 360) degrees and then converted to radians.
        meanAnomaly = FixedPoint.subtract(FixedPoint.subtract(FixedPoint.add(FixedPoint.parse("358.47583"), FixedPoint.multiply(FixedPoint.parse("35999.04975"), T)),
                FixedPoint.multiply(FixedPoint.multiply(FixedPoint.parse("0.00015"), T), T)),
                FixedPoint.multiply(FixedPoint.multiply(FixedPoint.multiply(FixedPoint.parse("0.0000033"), T), T), T));

        while (FixedPoint.max(meanAnomaly, FixedPoint.fromLong(360)) == meanAnomaly) {

            meanAnomaly = FixedPoint.subtract(meanAnomaly, FixedPoint.fromLong(360));

        }

        while (FixedPoint.min(meanAnomaly, 0) == meanAnomaly) {
            meanAnomaly = FixedPoint.add(meanAnomaly, FixedPoint.fromLong(360));

        }

        meanAnomaly = FixedPoint.multiply(meanAnomaly, FixedPoint.divide(FixedPoint.PI, FixedPoint.fromLong(180))); // convert to radians

        eccentricity = FixedPoint.subtract(FixedPoint.subtract(FixedPoint.parse("0.01675104"), FixedPoint.multiply(FixedPoint.parse("0.0000418"), T)),
                FixedPoint.multiply(FixedPoint.multiply(FixedPoint.parse("0.000000126"), T), T));

        earthObliquity = FixedPoint.multiply(FixedPoint.add(FixedPoint.subtract(FixedPoint.subtract(FixedPoint.parse("23.452294"), FixedPoint.multiply(FixedPoint.parse("0.0130125"), T)),
                FixedPoint.multiply(FixedPoint.multiply(FixedPoint.parse("0.00000164"), T), T)),
                FixedPoint.multiply(FixedPoint.multiply(FixedPoint.multiply(FixedPoint.parse("0.000000503"), T), T), T)),
                FixedPoint.divide(FixedPoint.PI, FixedPoint.fromLong(180)));

        // y = tan²(obliquity/2) feeds the equation-of-time series below. Dividing by 15π/180 turns
        // the series from radians into hours.
        long halfTan = FixedPoint.tangent(FixedPoint.multiply(FixedPoint.parse("0.5"), earthObliquity));
        long y = FixedPoint.multiply(halfTan, halfTan);

        long term1 = FixedPoint.multiply(y, FixedPoint.sine(FixedPoint.multiply(FixedPoint.fromLong(2), W)));
        long term2 = FixedPoint.multiply(FixedPoint.multiply(FixedPoint.fromLong(2), eccentricity), FixedPoint.sine(meanAnomaly));
        long term3 = FixedPoint.multiply(FixedPoint.multiply(FixedPoint.multiply(FixedPoint.multiply(FixedPoint.fromLong(4), eccentricity), y), FixedPoint.sine(meanAnomaly)),
                FixedPoint.cosine(FixedPoint.multiply(FixedPoint.fromLong(2), W)));
        long term4 = FixedPoint.multiply(FixedPoint.multiply(FixedPoint.multiply(FixedPoint.parse("0.5"), y), y),
                FixedPoint.sine(FixedPoint.multiply(FixedPoint.fromLong(4), W)));
        long term5 = FixedPoint.multiply(FixedPoint.multiply(FixedPoint.multiply(FixedPoint.multiply(FixedPoint.fromLong(5), FixedPoint.parse("0.25")), eccentricity), eccentricity),
                FixedPoint.sine(FixedPoint.multiply(FixedPoint.fromLong(2), meanAnomaly)));

        // equation of time in hours
        long equationOfTime = FixedPoint.divide(FixedPoint.multiply(FixedPoint.subtract(FixedPoint.subtract(FixedPoint.add(FixedPoint.subtract(term1, term2), term3), term4), term5),
                FixedPoint.fromLong(180)), FixedPoint.multiply(FixedPoint.fromLong(15), FixedPoint.PI));

        long eccentricAnomaly = solveKepler(meanAnomaly, eccentricity); // in radians

        // tan of half the true anomaly; 2·atan(v) is the true anomaly.
        long v = FixedPoint.multiply(FixedPoint.sqrt(FixedPoint.divide(FixedPoint.add(FixedPoint.fromLong(1), eccentricity),
                FixedPoint.subtract(FixedPoint.fromLong(1), eccentricity))), FixedPoint.tangent(FixedPoint.multiply(FixedPoint.parse("0.5"), eccentricAnomaly)));

        // true anomaly + mean longitude - mean anomaly -> ecliptic longitude
        SunCoordinates coordinates = sunCoordinates(FixedPoint.subtract(FixedPoint.add(W, FixedPoint.multiply(FixedPoint.fromLong(2), FixedPoint.arcTangent(v))), meanAnomaly), 0L, 0L, 0L);
        long rightAscension = coordinates.longitude;
        long declination = coordinates.latitude;

        // Noon = 12 - EoT - zoneHours + lon × 12/π. Example: zone +3 (zoneHours -3), longitude 45°
        // east (passed as -π/4), EoT 0 → 12 + 3 - 3 = 12.
        long solarNoon = FixedPoint.add(FixedPoint.subtract(FixedPoint.subtract(FixedPoint.fromLong(12), equationOfTime), zoneHours),
                FixedPoint.divide(FixedPoint.multiply(lon, FixedPoint.fromLong(12)), FixedPoint.PI));

        // Cosine of the sunrise hour angle for a sun centre 0.833333° below the horizon.
        long cosHourAngle = FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(FixedPoint.multiply(FixedPoint.parse("-0.833333"), degreesToRadians)),
                FixedPoint.multiply(FixedPoint.sine(declination), FixedPoint.sine(lat))),
                FixedPoint.multiply(FixedPoint.cosine(declination), FixedPoint.cosine(lat)));

        // A cosine of 1 or more means the sun stays below that altitude all day. The value is set
        // to 1, which gives a zero half-day, and sunFlag becomes 16.
        if (FixedPoint.max(cosHourAngle, FixedPoint.fromLong(1)) == cosHourAngle) {
            sunFlag = 16;
            cosHourAngle = FixedPoint.fromLong(1);
        }

        // Half the daylight in hours, e.g. cosHourAngle 0 → acos π/2 → 6 hours, so sunrise = noon
        // - 6 and sunset = noon + 6.
        long halfDay = FixedPoint.divide(FixedPoint.multiply(FixedPoint.arcCosine(cosHourAngle), FixedPoint.fromLong(12)), FixedPoint.PI);
        long sunrise = FixedPoint.subtract(solarNoon, halfDay);
        long sunset = FixedPoint.add(solarNoon, halfDay);

        // By position this stores sunrise in declination, solarNoon in equationOfTime, sunset in
        // eclipticLongitude, right ascension in solarNoon, declination in hourAngleFactor, sunFlag
        // in obliquity and the day number in sunriseOffset.
        return new SolarData(sunrise, solarNoon, sunset, rightAscension, declination, sunFlag, julianDate);
    }

    /**
     * Fills times_out from times_in (layout at calcInputs). Returns 1, or 0 when the asr cosine is
     * out of range and a fixed offset is used instead. Angle-based times use transit ± acos((sin a
     * - sinδ sinφ)/(cosδ cosφ)) × 12/π plus the times_in[0] offset.
     */
    private int calcPrayerTime(int year, int month, int day, long[] times_in, long[] times_out) {

        int result = 1;
        int useReferenceLatitude = 0;
        long referenceLatitude = 0;
        long dawn = 0;
        long dusk = 0;
        long dawnTime = 0;
        long duskTime = 0;

        // calculate astronomical data at specified time

        SolarData s1 = computeSolarData(year, month, day, -times_in[1], times_in[2],
                -times_in[5]);
        // Reads SolarData by its positional layout: declination holds sunrise, equationOfTime
        // holds noon, eclipticLongitude holds sunset, hourAngleFactor holds declination and
        // obliquity holds sunFlag.
        long sunrise = s1.declination;
        long transit = s1.equationOfTime;
        long sunset = s1.eclipticLongitude;
        long declination = s1.hourAngleFactor;
        int sunFlag = s1.obliquity;
        // sinδ·sinφ and cosδ·cosφ are shared by every hour-angle formula below and are recomputed
        // if the reference latitude replaces the real one.
        long sinProduct = FixedPoint.multiply(FixedPoint.sine(declination), FixedPoint.sine(times_in[2]));
        long cosProduct = FixedPoint.multiply(FixedPoint.cosine(declination), FixedPoint.cosine(times_in[2]));
        long sunsetCorrection = 0;
        long sunriseCorrection = 0;

        // correct sunrise and sunset for the observer's height
        if (sunFlag == 0 && FixedPoint.min(FixedPoint.abs(times_in[2]), FixedPoint.parse("0.79")) == FixedPoint.abs(times_in[2]) && (times_in[4] != 0 || times_in[3] != 0)) {

            // baseAngle is the plain sunset hour angle. Each correction is the extra hour angle,
            // in hours, when the horizon is lowered by the dip π/2 - asin(R/(R+h)) for height h in
            // metres; a height of 0 gives a dip of 0 and a correction of 0.
            long baseAngle = FixedPoint.arcCosine(FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(FixedPoint.multiply(FixedPoint.parse("-0.83333"), degreesToRadians)), sinProduct), cosProduct));
            long radiusMeters = FixedPoint.multiply(earthRadius, FixedPoint.fromLong(1000));

            sunsetCorrection = FixedPoint.multiply(FixedPoint.subtract(baseAngle,
                    FixedPoint.arcCosine(FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(FixedPoint.add(FixedPoint.multiply(FixedPoint.parse("-0.83333"), degreesToRadians),
                            FixedPoint.subtract(FixedPoint.multiply(FixedPoint.parse("0.5"), FixedPoint.PI),
                                    FixedPoint.arcSine(FixedPoint.divide(radiusMeters, FixedPoint.add(radiusMeters, times_in[3])))))), sinProduct), cosProduct))), hourAngle);

            sunriseCorrection = FixedPoint.multiply(FixedPoint.subtract(baseAngle,
                    FixedPoint.arcCosine(FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(FixedPoint.add(FixedPoint.multiply(FixedPoint.parse("-0.83333"), degreesToRadians),
                            FixedPoint.subtract(FixedPoint.multiply(FixedPoint.parse("0.5"), FixedPoint.PI),
                                    FixedPoint.arcSine(FixedPoint.divide(radiusMeters, FixedPoint.add(radiusMeters, times_in[4])))))), sinProduct), cosProduct))), hourAngle);

        }

        // Daylight under 1 hour or over 23 hours, or a sun that never rises, triggers the
        // reference-latitude fallback below.
        long dayLength = FixedPoint.subtract(sunset, sunrise);

        // no usable sunrise or sunset: repeat the calculation at the reference latitude
        if (sunFlag != 0 || FixedPoint.max(FixedPoint.abs(dayLength), FixedPoint.fromLong(1)) != FixedPoint.abs(dayLength) || FixedPoint.min(FixedPoint.abs(dayLength), FixedPoint.fromLong(23)) != FixedPoint.abs(dayLength)) {

            useReferenceLatitude = 1;

            // A latitude of 0 or less gets the negative reference latitude, so the same hemisphere
            // and season are kept.
            if (FixedPoint.min(times_in[2], 0) == times_in[2])
                referenceLatitude = -FixedPoint.abs(times_in[9]);
            else referenceLatitude = FixedPoint.abs(times_in[9]);

            SolarData s2 = computeSolarData(year, month, day, -times_in[1], referenceLatitude,
                    -times_in[5]);
            sunrise = s2.declination;
            transit = s2.equationOfTime;
            sunset = s2.eclipticLongitude;
            declination = s2.hourAngleFactor;
            sunFlag = s2.obliquity;
            sinProduct = FixedPoint.multiply(FixedPoint.sine(declination), FixedPoint.sine(referenceLatitude));
            cosProduct = FixedPoint.multiply(FixedPoint.cosine(declination), FixedPoint.cosine(referenceLatitude));
        }

        // Noon can come out negative for large zone and longitude differences; adding 24 keeps it
        // in the day.
        if (FixedPoint.min(transit, 0) == transit)
            transit = FixedPoint.add(transit, FixedPoint.fromLong(24));

        // Sunrise is moved earlier and sunset later by the height corrections. The times_in[0]
        // offset is added to transit and sunset but not to sunrise.
        times_out[2] = FixedPoint.subtract(sunrise, sunriseCorrection);
        times_out[3] = FixedPoint.add(transit, times_in[0]);
        times_out[5] = FixedPoint.add(FixedPoint.add(sunset, sunsetCorrection), times_in[0]);

        // Uses the latitude that produced the declination and products above, reference or real.
        long shadowFactor;
        if (useReferenceLatitude != 0)
            shadowFactor = FixedPoint.add(times_in[8], FixedPoint.tangent(FixedPoint.abs(FixedPoint.subtract(declination, referenceLatitude))));
        else shadowFactor = FixedPoint.add(times_in[8], FixedPoint.tangent(FixedPoint.abs(FixedPoint.subtract(declination, times_in[2]))));

        // The asr altitude is atan(1/shadow), so its hour angle comes from the same cosine
        // formula.
        long cosAsr = FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(FixedPoint.arcTangent(FixedPoint.divide(FixedPoint.fromLong(1), shadowFactor))), sinProduct), cosProduct);

        long asrOffset;
        // No valid asr hour angle: asr is placed 3.5 hours after transit and the return value
        // becomes 0.
        if (FixedPoint.max(FixedPoint.abs(cosAsr), FixedPoint.fromLong(1)) == FixedPoint.abs(cosAsr)) {
            asrOffset = FixedPoint.parse("3.5");
            result = 0;

        } else asrOffset = FixedPoint.multiply(FixedPoint.arcCosine(cosAsr), hourAngle);

        times_out[4] = FixedPoint.add(FixedPoint.add(transit, asrOffset), times_in[0]);

        // Negated angle, so the sun is that far below the horizon.
        long cosFajr = FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(-times_in[6]), sinProduct), cosProduct);

        // Below this absolute latitude, fajr comes straight from the angle and slot 7 copies it.
        if (FixedPoint.min(FixedPoint.abs(times_in[2]), FixedPoint.parse("0.83776")) == FixedPoint.abs(times_in[2])) {

            times_out[1] = FixedPoint.add(FixedPoint.subtract(transit, FixedPoint.add(FixedPoint.multiply(FixedPoint.arcCosine(cosFajr), hourAngle), sunriseCorrection)), times_in[0]);
            times_out[7] = times_out[1];

        } else {

            // Night fractions are taken at the reference latitude on the June solstice, or on the
            // December one for latitudes of 0 or less. TwilightTimes is filled by position, so
            // dawnTime holds the isha fraction and duskTime the fajr fraction.
            TwilightTimes t1;
            if (FixedPoint.min(times_in[2], 0) == times_in[2])
                t1 = computeTwilight(year, 12, 21, times_in, dawnTime, duskTime);
            else t1 = computeTwilight(year, 6, 21, times_in, dawnTime, duskTime);

            dawnTime = t1.dawnTime;
            long fajrFraction = t1.duskTime;

            // When the cosine is at or past 0.45 + 1.3369 × fajr angle, fajr is sunrise minus the
            // solstice fajr fraction of tonight's night length, e.g. a 6-hour night × 0.2 → 1.2
            // hours before sunrise.
            if (FixedPoint.max(FixedPoint.abs(cosFajr), FixedPoint.add(FixedPoint.parse("0.45"), FixedPoint.multiply(FixedPoint.parse("1.3369"), times_in[6]))) == FixedPoint.abs(cosFajr))
                times_out[1] = FixedPoint.subtract(sunrise, FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(24), FixedPoint.subtract(sunset, sunrise)), fajrFraction));
            else
                times_out[1] = FixedPoint.add(FixedPoint.subtract(transit, FixedPoint.add(FixedPoint.multiply(FixedPoint.arcCosine(cosFajr), hourAngle), sunriseCorrection)), times_in[0]);

            times_out[7] = times_out[1];

            // Slot 7 uses today's date at the reference latitude when the cosine is out of range,
            // and the plain angle formula otherwise.
            if (FixedPoint.max(FixedPoint.abs(cosFajr), FixedPoint.fromLong(1)) == FixedPoint.abs(cosFajr)) {

                TwilightTimes t2 = computeTwilight(year, month, day, times_in, dawn, dusk);
                dawnTime = t2.dawnTime;
                long todayFajrFraction = t2.duskTime;

                times_out[7] = FixedPoint.subtract(sunrise, FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(24), FixedPoint.subtract(sunset, sunrise)), todayFajrFraction));

            } else {
                times_out[7] = FixedPoint.add(FixedPoint.subtract(transit, FixedPoint.add(FixedPoint.multiply(FixedPoint.arcCosine(cosFajr), hourAngle), sunriseCorrection)), times_in[0]);
            }

        }

        // A nonzero isha angle gives an angle-based isha. dawnTime is read only in the
        // high-latitude branch, and that branch uses the same latitude test as fajr, so t1 has set
        // it by then.
        if (times_in[7] != 0) {
            long cosIsha = FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(-times_in[7]), sinProduct), cosProduct);

            if (FixedPoint.min(FixedPoint.abs(times_in[2]), FixedPoint.parse("0.83776")) == FixedPoint.abs(times_in[2])) {

                times_out[6] = FixedPoint.add(transit, FixedPoint.add(FixedPoint.add(FixedPoint.multiply(FixedPoint.arcCosine(cosIsha), hourAngle), sunsetCorrection), times_in[0]));
                times_out[8] = times_out[6];

            } else {

                // Past the threshold, isha is sunset plus the solstice isha fraction of tonight's
                // night.
                if (FixedPoint.max(FixedPoint.abs(cosIsha), FixedPoint.add(FixedPoint.parse("0.45"), FixedPoint.multiply(FixedPoint.parse("1.3369"), times_in[6]))) == FixedPoint.abs(cosIsha))
                    times_out[6] = FixedPoint.add(sunset, FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(24), FixedPoint.subtract(sunset, sunrise)), dawnTime));
                else
                    times_out[6] = FixedPoint.add(transit, FixedPoint.add(FixedPoint.add(FixedPoint.multiply(FixedPoint.arcCosine(cosIsha), hourAngle), sunsetCorrection), times_in[0]));

                // Slot 8 uses today's reference-latitude isha fraction, which sits in t3's
                // dawnTime field.
                if (FixedPoint.max(FixedPoint.abs(cosIsha), FixedPoint.fromLong(1)) == FixedPoint.abs(cosIsha)) {

                    TwilightTimes t3 = computeTwilight(year, month, day, times_in, dawn, dusk);
                    long ishaFraction = t3.dawnTime;

                    times_out[8] = FixedPoint.add(sunset, FixedPoint.multiply(FixedPoint.subtract(FixedPoint.fromLong(24), FixedPoint.subtract(sunset, sunrise)), ishaFraction));

                } else {
                    times_out[8] = FixedPoint.add(transit, FixedPoint.add(FixedPoint.add(FixedPoint.multiply(FixedPoint.arcCosine(cosIsha), hourAngle), sunsetCorrection), times_in[0]));
                }
            }

        } else {
            // Interval mode: isha is sunset slot 5 plus the interval, e.g. 18.25 + 1.5 = 19.75,
            // and slot 8 copies it.
            times_out[6] = FixedPoint.add(times_out[5], times_in[10]);
            times_out[8] = times_out[6];
        }

        long cosMorning = FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(times_in[11]), sinProduct), cosProduct);

        // && binds tighter than ||, so the 15-minute fallback after sunrise applies when the
        // latitude exceeds 1.134 with a nonzero sunFlag, or whenever the cosine is out of range.
        if (FixedPoint.min(FixedPoint.abs(times_in[2]), FixedPoint.parse("1.134")) != FixedPoint.abs(times_in[2]) && sunFlag != 0 || FixedPoint.abs(cosMorning) > FixedPoint.fromLong(1))
            times_out[9] = FixedPoint.add(times_out[2], FixedPoint.parse("0.25"));
        else {
            times_out[9] = FixedPoint.add(FixedPoint.subtract(transit, FixedPoint.add(FixedPoint.multiply(FixedPoint.arcCosine(cosMorning), hourAngle), sunriseCorrection)), times_in[0]);
        }

        return result;

    }


    /* Fractions of the night after sunset until isha and before sunrise from fajr, at the reference latitude */
    private TwilightTimes computeTwilight(int year, int month, int day, long[] times_in, long dawn, long duskTime) {
        // Reference latitude with the sign of the real latitude, the same rule calcPrayerTime
        // uses.
        long t = 0;

        if (FixedPoint.min(times_in[2], 0) == times_in[2])
            t = -FixedPoint.abs(times_in[9]);
        else t = FixedPoint.abs(times_in[9]);

        SolarData s2 = computeSolarData(year, month, day, -times_in[1], t,
                -times_in[5]);
        // Positional SolarData layout: declination holds sunrise, equationOfTime noon,
        // eclipticLongitude sunset and hourAngleFactor the declination.
        long sunrise = s2.declination;
        long noon = s2.equationOfTime;
        long sunset = s2.eclipticLongitude;
        long declination = s2.hourAngleFactor;

        long sinProduct = FixedPoint.multiply(FixedPoint.sine(declination), FixedPoint.sine(t));
        long cosProduct = FixedPoint.multiply(FixedPoint.cosine(declination), FixedPoint.cosine(t));

        // length of the night in hours
        long night = FixedPoint.subtract(FixedPoint.fromLong(24), FixedPoint.subtract(sunset, sunrise));

        // Fajr by angle at the reference latitude; here times_in[0] is subtracted.
        long fajr = FixedPoint.subtract(FixedPoint.subtract(noon,
                FixedPoint.multiply(FixedPoint.arcCosine(FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(-times_in[6]), sinProduct), cosProduct)), hourAngle)),
                times_in[0]);

        long isha;
        if (times_in[7] != 0) {
            isha = FixedPoint.add(FixedPoint.add(noon,
                    FixedPoint.multiply(FixedPoint.arcCosine(FixedPoint.divide(FixedPoint.subtract(FixedPoint.sine(-times_in[7]), sinProduct), cosProduct)), hourAngle)),
                    times_in[0]);
        } else {
            // Interval mode matches calcPrayerTime: sunset plus the interval in hours.
            isha = FixedPoint.add(sunset, times_in[10]);
        }

        // Fractions of the night, e.g. a 10-hour night with isha 1.5 hours after sunset gives
        // 0.15. Returned by position as (ishaFraction → dawnTime, fajrFraction → duskTime).
        long ishaFraction = FixedPoint.divide(FixedPoint.subtract(isha, sunset), night);
        long fajrFraction = FixedPoint.divide(FixedPoint.subtract(sunrise, fajr), night);

        return new TwilightTimes(ishaFraction, fajrFraction);
    }

    /**
     * Initial great-circle bearing from the canvas location to Mecca, in whole degrees clockwise
     * from north: atan2(sin Δλ·cos φm, cos φ·sin φm - sin φ·cos φm·cos Δλ), turned into degrees
     * and truncated.
     */
    public int getQiblaDirection() {

        long a = normalizeAngle(FixedPoint.subtract(meccaLongitude, this.output.longitudeValue));

        int q = (int) FixedPoint.toInt(radiansToDegrees(arcTangentQuadrant(
                FixedPoint.multiply(FixedPoint.sine(a), FixedPoint.cosine(normalizeAngle(meccaLatitude))),
                FixedPoint.subtract(FixedPoint.multiply(FixedPoint.cosine(normalizeAngle(this.output.latitudeValue)), FixedPoint.sine(normalizeAngle(meccaLatitude))),
                        FixedPoint.multiply(FixedPoint.multiply(FixedPoint.sine(normalizeAngle(this.output.latitudeValue)), FixedPoint.cosine(normalizeAngle(meccaLatitude))), FixedPoint.cosine(a))))));

        // The quadrant arctangent returns (-180, 180]; negatives are shifted so the result lies in
        // 0..359, e.g. -45 → 315.
        if (q < 0) q = 360 + q;

        return q;

    }


    /* distance in nautical miles, or in statute miles when imperial is set */
    public long getDistanceToMecca(boolean imperial) {

        // Longitude difference in degrees; it is converted to radians only inside the cosine
        // below.
        long a = FixedPoint.subtract(meccaLongitude, this.output.longitudeValue);

        // Central angle by the spherical law of cosines, in degrees.
        long distance = radiansToDegrees(FixedPoint.arcCosine(FixedPoint.add(
                FixedPoint.multiply(FixedPoint.sine(normalizeAngle(meccaLatitude)), FixedPoint.sine(normalizeAngle(this.output.latitudeValue))),
                FixedPoint.multiply(FixedPoint.multiply(FixedPoint.cosine(normalizeAngle(meccaLatitude)), FixedPoint.cosine(normalizeAngle(this.output.latitudeValue))), FixedPoint.cosine(normalizeAngle(a))))));

        // 60 nautical miles per degree of arc, e.g. 10° → 600; the imperial branch multiplies by
        // 1.1515 as well, giving 690.9.
        if (imperial) distance = FixedPoint.multiply(FixedPoint.multiply(distance, FixedPoint.fromLong(60)), FixedPoint.parse("1.1515"));
        else distance = FixedPoint.multiply(distance, FixedPoint.fromLong(60));

        return distance;

    }


    /**
     * Degrees to radians, e.g. 90 → π/2.
     */
    private long normalizeAngle(long l) {
        return FixedPoint.divide(FixedPoint.multiply(l, FixedPoint.PI), FixedPoint.fromLong(180));
    }


    /**
     * Radians to degrees, e.g. π/2 → 90.
     */
    private long radiansToDegrees(long l) {
        return FixedPoint.divide(FixedPoint.multiply(l, FixedPoint.fromLong(180)), FixedPoint.PI);
    }


    /**
     * Two-argument arctangent of a over b with a result in (-π, π]. b > 0 uses atan(a/b) directly;
     * b < 0 mirrors across π; b = 0 gives ±π/2 by the sign of a, and 0 when both are zero.
     */
    public long arcTangentQuadrant(long a, long b) {
        if (a == 0 && b == 0) return 0;
        if (b > 0)
            return FixedPoint.arcTangent(FixedPoint.divide(a, b));
        if (b < 0) {
            // b < 0 and a < 0: a/b is positive, so the result is atan(a/b) - π; e.g. a = b = -1 →
            // π/4 - π = -3π/4.
            if (a < 0) return FixedPoint.multiply(FixedPoint.subtract(FixedPoint.PI, FixedPoint.arcTangent(FixedPoint.divide(a, b))), FixedPoint.fromLong(-1));
            return FixedPoint.subtract(FixedPoint.PI, FixedPoint.arcTangent(FixedPoint.multiply(FixedPoint.divide(a, b), FixedPoint.fromLong(-1))));
        }
        if (a < 0) return FixedPoint.multiply(FixedPoint.divide(FixedPoint.PI, FixedPoint.fromLong(2)), FixedPoint.fromLong(-1));
        return FixedPoint.divide(FixedPoint.PI, FixedPoint.fromLong(2));
    }


    /**
     * sunCoordinates stores right ascension in longitude and declination in latitude.
     */
    final class SunCoordinates {
        public long longitude;
        public long latitude;

        public SunCoordinates(long longitude, long latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

    }

    /**
     * computeTwilight stores the isha night fraction in dawnTime and the fajr night fraction in
     * duskTime.
     */
    final class TwilightTimes {

        public long dawnTime;
        public long duskTime;

        public TwilightTimes(long dawnTime, long duskTime) {

            this.dawnTime = dawnTime;
            this.duskTime = duskTime;
        }

    }

    /**
     * Fields are assigned in constructor order; computeSolarData's call decides their contents
     * (see its return).
     */
    final class SolarData {
        public long declination;
        public long equationOfTime;
        public long eclipticLongitude;
        public long solarNoon;
        public long hourAngleFactor;
        public long sunriseOffset;
        public int obliquity;

        public SolarData(long declination, long equationOfTime, long eclipticLongitude, long solarNoon, long hourAngleFactor, int obliquity, long sunriseOffset) {
            this.declination = declination;

            this.equationOfTime = equationOfTime;
            this.eclipticLongitude = eclipticLongitude;
            this.solarNoon = solarNoon;
            this.hourAngleFactor = hourAngleFactor;
            this.obliquity = obliquity;
            this.sunriseOffset = sunriseOffset;

        }
    }

    final class DateTriple {
        public int year;
        public int month;
        public int day;

        public DateTriple(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

    }


    final class CivilDate {
        public int year;
        public int month;

        public int day;

        public CivilDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

    final class NormalizedDate {
        public int year;
        public int month;
        public int day;

        public NormalizedDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

    }


    /**
     * hijriDateFor passes 0 for dayOfYear.
     */
    final class HijriDate {
        public int year;
        public int month;
        public int day;
        public int weekday;
        public int dayOfYear;


        public HijriDate(int year, int month, int day, int weekday, int dayOfYear) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.weekday = weekday;
            this.dayOfYear = dayOfYear;
        }

    }

    /**
     * toGregorianDate puts the hours of the day (fraction × 24) into dayFraction.
     */
    final class GregorianDate {
        public int year;
        public int month;
        public int day;
        public long dayFraction;


        public GregorianDate(int year, int month, int day, long dayFraction) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.dayFraction = dayFraction;
        }

    }

    final class TimeFields {
        public int fajr;
        public int sunrise;
        public int dhuhr;
        public int asr;
        public int maghrib;
        public int isha;
        public int midnight;
        public int qibla;


        public TimeFields(int fajr, int sunrise, int dhuhr, int asr, int maghrib, int isha, int midnight, int qibla) {
            this.fajr = fajr;
            this.sunrise = sunrise;
            this.dhuhr = dhuhr;
            this.asr = asr;
            this.maghrib = maghrib;
            this.isha = isha;
            this.midnight = midnight;
            this.qibla = qibla;
        }
    }


    /**
     * Gregorian date of a Hijri month's first day; monthStart passes 1 for dayCount.
     */
    final class MonthStart {
        public int year;
        public int month;
        public int day;
        public int weekday;
        public int dayCount;

        public MonthStart(int year, int month, int day, int weekday, int dayCount) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.weekday = weekday;

            this.dayCount = dayCount;
        }


    }


}
