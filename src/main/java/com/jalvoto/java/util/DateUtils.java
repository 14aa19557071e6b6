package com.jalvoto.java.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateUtils {

    /**
     * SimpleDateFormat instances are not thread-safe. Every method using these is synchronized on
     * the class for that reason.
     */
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("dd/MM/yy kk:mm:ss zzz");

    private static final DateFormat PRETTY_DATE_FORMATTER = new SimpleDateFormat("EEEE MMMM d, yyyy");

    private static final DateFormat PRETTY_TIME_FORMATTER = new SimpleDateFormat("hh:mm:ss a");

    private static final DateFormat FILENAME_SAFE_DATE_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmss");

    private DateUtils() {
        // prevents instantiation
    }

    /**
     * takes a Calendar and outputs a date in format: dd/MM/yy kk:mm:ss zzz
     *
     * @param c
     *            the Calendar to print
     * @return the date
     */
    public static synchronized String getDateTimeString(Calendar c) {
        return DATE_FORMATTER.format(c.getTime());
    }

    /**
     * The reverse of DateUtils.getDateTimeString, this method takes a String representation of a date and returns a long with the actual epoch time of the String
     *
     * @param date
     *            a String representing a date
     * @return the representing date as it's epoch time, or -1 if the date is malformed
     */
    public static synchronized long reverseDateTimeString(String date) {
        // A value of -1 marks a parse failure. This is indistinguishable from a genuine time one
        // millisecond before the epoch.
        long l = -1;
        try {
            // Parses with the same pattern used by getDateTimeString. The two-digit year and the
            // zone text must match that pattern.
            l = DATE_FORMATTER.parse(date).getTime();
        }
        catch (ParseException e) {
            // do nothing
        }
        return l;
    }

    /**
     * takes a Calendar and outputs a date in format: EEEE MMMM d, yyyy
     *
     * @param c
     *            the Calendar to print
     * @return the date
     */
    public static synchronized String getPrettyDateString(Calendar c) {
        return PRETTY_DATE_FORMATTER.format(c.getTime());
    }

    /**
     * takes a String that represents a long and outputs a date in format: EEEE MMMM d, yyyy at hh:mm:ss a
     *
     * @param longVal
     *            the epoch time in milliseconds, as a String
     * @return the date
     */
    public static synchronized String getPrettyDateTimeString(String longVal) {
        // Uses the default time zone and locale, so the same millisecond value can print
        // differently on other machines.
        Calendar date = new GregorianCalendar();
        // Throws NumberFormatException if the text is not a long.
        long time = Long.parseLong(longVal);
        date.setTimeInMillis(time);
        StringBuilder sb = new StringBuilder(getPrettyDateString(date));
        sb.append(" at ");
        sb.append(getPrettyTimeString(date));
        return sb.toString();
    }

    /**
     * takes a Calendar and outputs a time in format: hh:mm:ss a
     *
     * @param c
     *            the Calendar to print
     * @return the time
     */
    public static synchronized String getPrettyTimeString(Calendar c) {
        return PRETTY_TIME_FORMATTER.format(c.getTime());
    }

    /**
     * takes a Calendar and outputs a date in format: yyyyMMddHHmmss
     *
     * @param c
     *            the Calendar to print
     * @return the date
     */
    public static synchronized String getFileNameSafeDateTimeString(Calendar c) {
        // Uses the 24-hour HH with no separators, so output sorts by time and contains no
        // characters disallowed in file names.
        return FILENAME_SAFE_DATE_FORMATTER.format(c.getTime());
    }

    /**
     * Unlike reverseDateTimeString, a malformed string throws ParseException instead of returning
     * -1.
     */
    public static synchronized Calendar parseCalendarString(String dateString) throws ParseException {
        Date d = DATE_FORMATTER.parse(dateString);
        Calendar toReturn = Calendar.getInstance();
        toReturn.setTime(d);
        return toReturn;
    }
}
