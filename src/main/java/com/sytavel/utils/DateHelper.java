package com.sytavel.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date conversions. Stored (server) dates start with "yyyy-MM-dd" and may carry a time after
 * it; the short display format is "dd/MM/yyyy". Nothing here throws: null or unreadable input
 * gives "" (or 0 for the number getters), and the display functions return it unchanged.
 */
public class DateHelper {

    private static final String STORAGE_FORMAT = "yyyy-MM-dd";
    private static final String DISPLAY_SHORT_FORMAT = "dd/MM/yyyy";

    /** Today in the storage format. */
    public static String getToday() {
        return storage().format(new Date());
    }

    /** Storage format from a year, a month from 1 to 12 and a day. */
    public static String getDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return storage().format(c.getTime());
    }

    /** Storage format from a short display date (dd/MM/yyyy); "" when unreadable. */
    public static String getDate(String displayed) {
        Date date = parse(displayed, displayShort());
        return date == null ? "" : storage().format(date);
    }

    /** dd/MM/yyyy from a stored date; a null date gives "", an unreadable one comes back as is. */
    public static String getDisplayShortDate(String stored) {
        if (stored == null) {
            return "";
        }
        Date date = parse(stored, storage());
        return date == null ? stored : displayShort().format(date);
    }

    /**
     * Message header date: "dd/MM/yyyy HH:mm" when the stored date carries a time
     * ("yyyy-MM-dd HH:mm..." or "yyyy-MM-ddTHH:mm..."), otherwise dd/MM/yyyy. A null date gives
     * "", an unreadable one comes back as is.
     */
    public static String getDisplayDate(String stored) {
        if (stored == null) {
            return "";
        }
        Date date = parse(stored, storage());
        if (date == null) {
            return stored;
        }
        String text = displayShort().format(date);
        String trimmed = stored.trim();
        if (trimmed.length() >= 16 && trimmed.substring(11, 16).matches("\\d\\d:\\d\\d")) {
            text += " " + trimmed.substring(11, 16);
        }
        return text;
    }

    /** Year of a stored date, 0 when null or unreadable. */
    public static int getYear(String stored) {
        Calendar c = toCalendar(stored);
        return c == null ? 0 : c.get(Calendar.YEAR);
    }

    /** Month (1 to 12) of a stored date, 0 when null or unreadable. */
    public static int getMonth(String stored) {
        Calendar c = toCalendar(stored);
        return c == null ? 0 : c.get(Calendar.MONTH) + 1;
    }

    /** Day of month of a stored date, 0 when null or unreadable. */
    public static int getDay(String stored) {
        Calendar c = toCalendar(stored);
        return c == null ? 0 : c.get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar toCalendar(String stored) {
        Date date = parse(stored, storage());
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    // Parses the start of text; anything after the date (a time) is ignored.
    private static Date parse(String text, SimpleDateFormat format) {
        if (text == null) {
            return null;
        }
        return format.parse(text.trim(), new ParsePosition(0));
    }

    private static SimpleDateFormat storage() {
        SimpleDateFormat format = new SimpleDateFormat(STORAGE_FORMAT, Locale.US);
        format.setLenient(false);
        return format;
    }

    private static SimpleDateFormat displayShort() {
        // Same pattern and locale as the date pickers that fill the fields.
        SimpleDateFormat format = new SimpleDateFormat(DISPLAY_SHORT_FORMAT, Locale.getDefault());
        format.setLenient(false);
        return format;
    }
}
