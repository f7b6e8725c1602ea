/*
 * Static helpers that convert between date strings, epoch milliseconds and readable durations, and
 * that read the current date or time as text. Each parse or format builds a new SimpleDateFormat
 * with the locale from Compatibility.GetLocale() and the default time zone, so calls share no
 * formatter state. Conversion methods that fail log through ErrorHandler.PrintError and return 0
 * or an empty string. The string-rearranging methods return their input unchanged when they cannot
 * split it. Several of them try "-", then "/", then a space, and keep the first delimiter that
 * yields exactly three parts.
 */
package com.galneno.controls.statics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Dates {

    // Milliseconds
    public static final long msec1min = 60000L;
    /**
     * Longer spans are built from the minute and hour bases, so each stays an exact millisecond
     * count; for example msec30mins = 30 * 60,000 = 1,800,000.
     */
    public static final long msec2mins = 2 * msec1min;
    public static final long msec3mins = 3 * msec1min;
    public static final long msec5mins = 5 * msec1min;
    public static final long msec15mins = 15 * msec1min;
    public static final long msec30mins = 30 * msec1min;
    public static final long msecOneHour = 3600000L;
    public static final long msecTwoHours = 2 * msecOneHour;
    public static final long msecThreeHours = 3 * msecOneHour;
    public static final long msecFourHours = 4 * msecOneHour;
    public static final long msecFiveHours = 5 * msecOneHour;
    public static final long msecSixHours = 6 * msecOneHour;
    public static final long msecTwelveHours = 12 * msecOneHour;
    public static final long msecOneDay = 86400000L;
    public static final long msecTwoDays = 2 * msecOneDay;
    /**
     * A fixed thirty-day month: 30 * 86,400,000 = 2,592,000,000 ms, whatever the calendar month's
     * real length.
     */
    public static final long msecOneMonth = 2592000000L;
    public static final long msecOneWeek = 7 * msecOneDay;

    // Date formats
    public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    /**
     * Year, day, month order; below it only serves as a whole string that is replaced to build
     * other patterns.
     */
    public static final String DATE_FORMAT_YYYY_DD_MM_HH_MM_SS = "yyyy-dd-MM HH:mm:ss";
    public static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static final String DATE_FORMAT_DD_MM_YYYY = "dd-MM-yyyy";
    public static final String DATE_FORMAT_DAYNUMBER_MONTH_YEAR = "d MMM yyyy";
    /**
     * MillisecondsToString matches this exact string and builds the text itself from Calendar
     * display names instead of handing it to SimpleDateFormat.
     */
    public static final String DATE_FORMAT_DAYNAME_DAYNUMBER_MONTH = "E d MMMMMMMMMMMM";
    public static final String DATE_FORMAT_DAYNAME_DAYNUMBER_MONTH_YEAR = "E d MMMMMMMMMMMM yyyy";
    public static final String ZERO_DATE = "0000-00-00 00:00:00";

    /**
     * @param dateString
     *            YYYY-MM-DD HH:mm:ss
     */
    public static long StringToTimestamp(final String dateString) {
        try {
            // Parses in the default time zone and returns epoch milliseconds, not seconds. Any
            // failure, including a null string, is logged and yields 0, the same value the epoch
            // itself would give.
            DateFormat format = new SimpleDateFormat(DATE_FORMAT_YYYY_MM_DD_HH_MM_SS, Compatibility.GetLocale());

            return format.parse(dateString).getTime();
        } catch (final Exception e) {
            // crash safe
            ErrorHandler.PrintError(e);
            return 0;
        }
    }

    public static String TimestampToString(final long timestamp) {
        return TimestampToString(timestamp, DATE_FORMAT_YYYY_MM_DD_HH_MM_SS);
    }

    public static String TimestampToString(final long timestamp, final String dateformat) {
        try {
            final Calendar calendar = Calendar.getInstance();
            // The argument is taken as seconds and multiplied by 1000 before use, so 1,500 becomes
            // 1,500,000 ms; MillisecondsToString takes milliseconds instead.
            calendar.setTimeInMillis(timestamp * 1000);

            DateFormat format = new SimpleDateFormat(dateformat, Compatibility.GetLocale());
            return format.format(calendar.getTime());

        } catch (final Exception e) {
            // crash safe
            ErrorHandler.PrintError(e);
            // A bad pattern or any other failure is logged and gives an empty string.
            return "";
        }
    }

    public static String GetDuration(long milliseconds) {
        // convert milliseconds to secs, mins, hours, days
        long seconds = milliseconds / 1000 % 60;
        long minutes = milliseconds / (60 * 1000) % 60;
        long hours = milliseconds / (60 * 60 * 1000) % 24;
        long days = milliseconds / (24 * 60 * 60 * 1000);

        String duration = "";
        // Values under one second, including negative ones, are shown as a fraction of a second
        // with two decimal places, for example 500 becomes 0.5 formatted plus "secs". Units that
        // are zero are left out, and the plural "s" is added only above 1.
        if (milliseconds < 1000) {
            duration = Strings.formatDoubleDecimalPlaces(milliseconds / 1000.0, 2) + "secs";
        } else {
            if (days > 0) {
                duration += days + "day" + (days > 1 ? "s" : "") + " ";
            }
            if (hours > 0) {
                duration += hours + "hour" + (hours > 1 ? "s" : "") + " ";
            }
            if (minutes > 0) {
                duration += minutes + "min" + (minutes > 1 ? "s" : "") + " ";
            }

            if (seconds > 0) {
                duration += seconds + "sec" + (seconds > 1 ? "s" : "") + " ";
            }
        }

        // Each unit adds a trailing space, which trim removes. Any input of 1000 or more has at
        // least one non-zero unit, so this branch never returns an empty string.
        return duration.trim();
    }

    public static long StringToMilliseconds(final String dateString) {
        try {
            final DateFormat format = new SimpleDateFormat(DATE_FORMAT_YYYY_MM_DD_HH_MM_SS, Compatibility.GetLocale());
            final Date parsed = format.parse(dateString);
            final Long time = parsed.getTime();
            final Calendar c = Calendar.getInstance();
            c.setTime(parsed);
            // Adds the zone and DST offsets in effect at the parsed instant, so the wall-clock
            // time comes out as if it were UTC. In a zone at +2 hours, "… 10:00:00" parses to
            // 08:00 UTC, and adding 7,200,000 gives the value for 10:00 UTC.
            return time + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        } catch (final Exception e) {
            // crash safe
            ErrorHandler.PrintError(e);
            return 0;
        }
    }

    public static long DateToMilliseconds(final String dateString) {
        try {
            final DateFormat format = new SimpleDateFormat(DATE_FORMAT_YYYY_MM_DD, Compatibility.GetLocale());
            final Date parsed = format.parse(dateString);
            final Long time = parsed.getTime();
            final Calendar c = Calendar.getInstance();
            c.setTime(parsed);
            // Same shift as StringToMilliseconds but for a date-only string, so the result is
            // local midnight of that day read as UTC midnight.
            return time + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        } catch (final Exception e) {
            // crash safe
            ErrorHandler.PrintError(e);
            return 0;
        }
    }

    public static String ConvertAnyDateTo_YYYY_MM_DD(String dateString) {
        // Null or empty input comes back as it was.
        if (Strings.isEmptyOrNull(dateString))
            return dateString;

        // The first delimiter found wins, checked in the order "/", "-", ".", space. Text such as
        // "01-03-2016 10:00" therefore uses "-". The delimiter is put into every pattern below in
        // place of its separator.
        String del = "/";
        if (dateString.contains("/"))
            del = "/";
        else if (dateString.contains("-"))
            del = "-";
        else if (dateString.contains("."))
            del = ".";
        else if (dateString.contains(" "))
            del = " ";
        else // no delimiter found in dateString, so cant do much
            return dateString;

        // =================================================================== try with with a diff date format
        DateFormat fmt = new SimpleDateFormat(DATE_FORMAT_YYYY_MM_DD.replace("-", del), Compatibility.GetLocale());
        // Non-lenient parsing rejects out-of-range fields such as month 13. That rejection is what
        // lets a wrong pattern fail and the chain move on to the next candidate.
        fmt.setLenient(false);

        Date date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        if (date == null) {
            // A new formatter is made only when the previous attempt left date null. Once a
            // pattern succeeds, the later blocks re-parse with that same formatter, so the first
            // match wins. The order tried is yyyy/MM/dd, dd/MM/yy, dd/MM/yyyy, MM/dd/yyyy,
            // yy/MM/dd, yy/dd/MM, each with the detected delimiter.
            fmt = new SimpleDateFormat(DATE_FORMAT_DD_MM_YYYY.replace("-", del).replaceAll("yyyy", "yy"), Compatibility.GetLocale());
        }
        fmt.setLenient(false);

        date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        if (date == null) {
            fmt = new SimpleDateFormat(DATE_FORMAT_DD_MM_YYYY.replace("-", del), Compatibility.GetLocale());
        }
        fmt.setLenient(false);

        date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        if (date == null) {
            // The whole date-time constant is replaced, so this is simply MM/dd/yyyy. It is
            // reached only when the day-first patterns fail, for example "12/25/…", where 25
            // cannot be a month.
            fmt = new SimpleDateFormat(DATE_FORMAT_YYYY_DD_MM_HH_MM_SS.replace("yyyy-dd-MM HH:mm:ss", "MM/dd/yyyy").replace("/", del), Compatibility.GetLocale());
        }
        fmt.setLenient(false);

        date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        if (date == null) {
            fmt = new SimpleDateFormat(DATE_FORMAT_YYYY_DD_MM_HH_MM_SS.replace("yyyy-dd-MM HH:mm:ss", "yy/MM/dd").replace("/", del), Compatibility.GetLocale());
        }
        fmt.setLenient(false);

        date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        if (date == null) {
            fmt = new SimpleDateFormat(DATE_FORMAT_YYYY_DD_MM_HH_MM_SS.replace("yyyy-dd-MM HH:mm:ss", "yy/dd/MM").replace("/", del), Compatibility.GetLocale());
        }
        fmt.setLenient(false);

        date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        // ======================

        if (date == null)
            return dateString;

        // Whatever the input delimiter, output is day/month/year with slashes, for example
        // "2016-03-01" becomes "01/03/2016".
        fmt = new SimpleDateFormat(DATE_FORMAT_DD_MM_YYYY.replace("-", "/"), Compatibility.GetLocale());
        fmt.setLenient(false);
        try {
            dateString = fmt.format(date);
        } catch (Exception e) {
        }

        return dateString;
    }

    public static String Convert_DD_MM_YYYY_HH_MM_to_YYYY_MM_DD_HH_MM(String dateString) {
        if (Strings.isEmptyOrNull(dateString))
            return dateString;

        // =================================================================== try with with a diff date format
        DateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm", Compatibility.GetLocale());
        fmt.setLenient(false);

        Date date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        if (date == null) {
            fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Compatibility.GetLocale());
        }
        fmt.setLenient(false);

        date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        if (date == null) {
            fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Compatibility.GetLocale());
        }
        fmt.setLenient(false);

        date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        if (date == null) {
            fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Compatibility.GetLocale());
        }
        fmt.setLenient(false);

        date = null;
        try {
            date = fmt.parse(dateString);
        } catch (Exception e) {
        }

        // ======================

        if (date == null)
            return dateString;

        // Output is year/month/day with slashes and no seconds; seconds read by the second or
        // fourth pattern are dropped.
        fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Compatibility.GetLocale());
        fmt.setLenient(false);
        try {
            dateString = fmt.format(date);
        } catch (Exception e) {
        }

        return dateString;
    }

    public static String MillisecondsToString(final long milliseconds) {
        return MillisecondsToString(milliseconds, DATE_FORMAT_YYYY_MM_DD_HH_MM_SS);
    }

    public static String MillisecondsToString(final long milliseconds, final String dateformat) {
        try {

            final Calendar calendar = Calendar.getInstance();
            // Subtracting the default zone's offset and then adding the offset at the shifted
            // instant cancels out, unless the two instants fall on different sides of a DST
            // change. The calendar then formats in the default zone.
            calendar.setTimeInMillis(milliseconds - TimeZone.getDefault().getOffset(milliseconds));
            calendar.add(Calendar.MILLISECOND, TimeZone.getDefault().getOffset(calendar.getTimeInMillis()));

            // This pattern is built by hand with Locale.getDefault(), while every other pattern
            // uses Compatibility.GetLocale(), so the two paths can produce different languages.
            if (dateformat.equals(DATE_FORMAT_DAYNAME_DAYNUMBER_MONTH)) {
                return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " " + calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            } else {
                DateFormat format = new SimpleDateFormat(dateformat, Compatibility.GetLocale());
                return format.format(calendar.getTime());
            }

        } catch (final Exception e) {
            // crash safe
            ErrorHandler.PrintError(e);
            return "";
        }
    }

    /**
     * Get the start of day. Uses the given timestamp to find the start of the day on the same MS offset
     */
    public static long GetStartOfDay(final long timestamp) {
        // Calendar.getInstance() uses the default time zone, so "start of day" means local
        // midnight of the day that contains the timestamp.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Get the end of day. Uses the start of the day of the given timestamp on the same MS offset
     */
    public static long GetEndOfDay(final long timestamp) {
        final long startOfDay = GetStartOfDay(timestamp);
        // Adds a fixed 86,399,999 ms (one day minus 1 ms) to the local start of day.
        return startOfDay + (24 * 60 * 60 * 1000) - 1;
    }

    public static String GetCurrentDateTime() {
        return (MillisecondsToString(System.currentTimeMillis()));
    }

    public static String GetCurrentDateTime_OnlyDigits() {
        // Passes the "yyyy-MM-dd HH:mm:ss" text of the current time through
        // Strings.KeepOnlyDigits.
        return (Strings.KeepOnlyDigits(GetCurrentDateTime()));
    }

    public static String GetCurrentDate_YYYY_MM_DD() {
        return (GetCurrentDate_YYYY_MM_DD("-"));
    }

    public static String GetCurrentDate_YYYY_MM_DD(final String delimeter) {
        final Calendar calendar = Calendar.getInstance();
        String year = String.format("%04d", calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1; month and day are zero-padded to two digits
        // and the year to four.
        String month = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
        return (year + delimeter + month + delimeter + day);
    }

    public static String GetCurrentDate_DD_MM_YYYY() {
        return (GetCurrentDate_DD_MM_YYYY("-"));
    }

    public static String GetCurrentDate_DD_MM_YYYY(final String delimeter) {
        final Calendar calendar = Calendar.getInstance();
        String year = String.format("%04d", calendar.get(Calendar.YEAR));
        String month = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
        return (day + delimeter + month + delimeter + year);
    }

    public static String GetCurrentDate_DD_MM_YY() {
        return (GetCurrentDate_DD_MM_YY("-"));
    }

    public static String GetCurrentDate_DD_MM_YY(String delimeter) {
        // Only this variant replaces a null or empty delimiter with "-"; the other date getters
        // concatenate whatever they are given.
        if (Strings.isEmptyOrNull(delimeter))
            delimeter = "-";

        final Calendar calendar = Calendar.getInstance();

        // Drops the first two characters of the year, so 2016 becomes "16".
        String year = String.valueOf(calendar.get(Calendar.YEAR)).substring(2);

        String month = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
        return (day + delimeter + month + delimeter + year);
    }

    public static String GetCurrentTime() {
        return GetCurrentTime(true);
    }

    public static String GetCurrentTime(final boolean includeSeconds) {
        return GetCurrentTime(includeSeconds, false);
    }

    public static String GetCurrentTime(final boolean includeSeconds, final boolean includeMilliSeconds) {
        final Calendar calendar = Calendar.getInstance();
        String hours = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
        String minutes = String.format("%02d", calendar.get(Calendar.MINUTE));
        String seconds = String.format("%02d", calendar.get(Calendar.SECOND));
        // Milliseconds are padded to four digits, so 45 ms appears as ".0045".
        String millis = String.format("%04d", calendar.get(Calendar.MILLISECOND));
        return (hours + ":" + minutes + (includeSeconds ? ":" + seconds : "") + (includeMilliSeconds ? "." + millis : ""));

    }

    public static String ReverseDate(final String dateString) {
        return ReverseDate(dateString, null);
    }

    //from 01-03-2016 to 2016-03-01
    public static String ReverseDate(String dateString, String separator) {
        String[] s;
        // String.split takes a regular expression, so a caller-supplied separator such as "." or
        // "|" acts by its regex meaning.
        if (separator != null)
            s = dateString.split(separator);
        else {
            separator = "-";
            // With no separator given, "-" is kept if it yields three parts, otherwise "/",
            // otherwise a space. The result always rejoins the parts with the chosen separator,
            // for example "01-03-2016" becomes "2016-03-01".
            final String[] p = dateString.split(separator);
            if (p.length != 3) {
                separator = "/";
            }

            final String[] q = dateString.split(separator);
            if (q.length != 3) {
                separator = " ";
            }

            s = dateString.split(separator);
        }

        if (s.length != 3) {
            // Anything that does not split into exactly three parts is returned unchanged.
            return dateString;
        }
        return s[2] + separator + s[1] + separator + s[0];
    }

    //from 01-03-2016 to 2016-03-01
    public static String Convert_DD_MM_YYYY_to_YYYY_MM_DD(final String dateString) {
        // Both directions just reverse the three parts, so one body serves both; reversing twice
        // restores the original.
        return Convert_YYYY_MM_DD_to_DD_MM_YYYY(dateString);
    }

    //from 2016-03-01 to 01-03-2016
    public static String Convert_YYYY_MM_DD_to_DD_MM_YYYY(final String dateString) {
        String separator = "-";
        dateString.split(separator);
        // Uses the same "-", "/", space fallback as ReverseDate, then swaps the first and third
        // parts.
        final String[] q = dateString.split(separator);
        if (q.length != 3) {
            separator = "/";
        }

        final String[] r = dateString.split(separator);
        if (r.length != 3) {
            separator = " ";
        }

        final String[] s = dateString.split(separator);

        if (s.length != 3) {
            return dateString;
        }
        return s[2] + separator + s[1] + separator + s[0];
    }

    public static String fixDateTo_DD_MM_YYYY(String dateString) {
        String separator = "-";
        dateString.split(separator);
        final String[] q = dateString.split(separator);
        if (q.length != 3) {
            separator = "/";
        }

        final String[] r = dateString.split(separator);
        if (r.length != 3) {
            separator = " ";
        }

        final String[] s = dateString.split(separator);

        if (s.length != 3) {
            return dateString;
        }
        // If the last part has four characters, the parts stay in order. If the middle part has
        // four, they are reversed. Otherwise, including a four-character first part as in
        // "2016-03-01", the input is returned unchanged.
        if (s[2].length() == 4)
            return s[0] + separator + s[1] + separator + s[2];
        else if (s[1].length() == 4)
            return s[2] + separator + s[1] + separator + s[0];

        return dateString;
    }

    /*
        Returns dd-mm-yyyy hh:mm:ss
    */
    public static String YYYY_MM_DD_HH_MM_SS__To__DD_MM_YYYY_HH_MM_SS(String dateString) {
        try {
            // Expects a date and a time separated by a space, and tries "-", "/", then "_" inside
            // the date. "2016-03-01 10:20:30" becomes "01-03-2016 10:20:30". A missing time or a
            // date without three parts throws inside the try, which logs the error and returns the
            // input.
            final String[] dateTimeParts = dateString.split(" ");
            // first part is YYYY-MM-DD

            String[] dTparts = dateTimeParts[0].split("-");
            if (dTparts.length == 1)
                dTparts = dateTimeParts[0].split("/");

            if (dTparts.length == 1)
                dTparts = dateTimeParts[0].split("_");

            return dTparts[2] + "-" + dTparts[1] + "-" + dTparts[0] + " " + dateTimeParts[1];
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return dateString;
        }
    }

    public static String getOnlyDate(String dateString) {
        String separator = "-";
        dateString.split(separator);
        final String[] q = dateString.split(separator);
        if (q.length != 3) {
            separator = "/";
        }

        final String[] r = dateString.split(separator);
        if (r.length != 3) {
            separator = " ";
        }

        final String[] s = dateString.split(separator);

        if (s.length != 3) {
            return dateString;
        }
        // Only the last part normally carries the time after a space. "2016-03-01 10:20" splits on
        // "-" into "2016", "03", "01 10:20", and trimming that last part gives "2016-03-01".
        for (int i = 0; i < s.length; i++) {
            String[] d = s[i].split(" ");
            if (d.length > 1)
                s[i] = d[0];
        }
        return s[0] + separator + s[1] + separator + s[2];
    }


    public static Date GetDuration(long msStart, long msEnd) {
        // The difference is used as an epoch instant, so the returned Date is that much time after
        // the epoch; its fields only read as a duration in UTC.
        long duration = msEnd - msStart;

        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(duration);
            Date date = calendar.getTime();

            return date;
        } catch (final Exception e) {
            // crash safe
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    public static String GetDuration(long msStart, long msEnd, String format) {

        // Formats the difference in UTC with the default locale, so 3,723,000 ms with "HH:mm:ss"
        // gives "01:02:03". HH is hour of day, so spans of 24 hours or more wrap around.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(msEnd - msStart);
    }
}
