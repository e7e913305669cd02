/*
 * Converts between Date values and strings using a fixed set of named patterns, and offers helpers
 * to build a local-midnight date and compare calendar days. Each Format constant maps to one
 * SimpleDateFormat pattern. simpleDateFormat builds that formatter on first request and keeps it
 * in a static map, so stringToDate and dateToString reuse one instance per format. Patterns use
 * the default locale and time zone.
 */
package it.up.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;

public class DateTimeUtils {
    
    /**
     * ISO8601 constants use dashes and a literal T before the time, Visible ones use slashes and a
     * space, and every hour field is 24-hour.
     */
    public static enum Format {
        FormatISO8601Date,
        FormatISO8601DateTime,
        FormatISO8601DateTimeWithoutMilliseconds,
        FormatVisibleDateYearFirst,
        FormatVisibleDateTimeYearFirst,
        FormatVisibleDateTimeYearFirstWithoutMilliseconds,
        FormatVisibleDateTimeYearFirstWithoutSeconds,
        FormatVisibleDateDayFirst,
        FormatVisibleDateTimeDayFirst,
        FormatVisibleDateTimeDayFirstWithoutMilliseconds,
        FormatVisibleDateTimeDayFirstWithoutSeconds,
        FormatVisibleTime,
        FormatVisibleTimeWithoutMilliseconds,
        FormatVisibleTimeWithoutSeconds,
        FormatOneDigitHour,
        FormatTwoDigitsHour,
        FormatLongDayName,
        FormatShortDayName
    }

    
    /**
     * Creates a fresh formatter for the constant; only simpleDateFormat calls it, once per
     * constant before caching.
     */
    private static SimpleDateFormat buildSimpleDateFormat(Format eFormat) {
        SimpleDateFormat f;
        
        switch (eFormat) {
            case FormatISO8601Date:
                f = new SimpleDateFormat("yyyy-MM-dd");
                break;
                
            case FormatISO8601DateTime:
                f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                break;

            case FormatISO8601DateTimeWithoutMilliseconds:
                f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                break;
                
            case FormatVisibleDateYearFirst:
                f = new SimpleDateFormat("yyyy/MM/dd");
                break;
                
            case FormatVisibleDateTimeYearFirst:
                f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
                break;

            case FormatVisibleDateTimeYearFirstWithoutMilliseconds:
                f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                break;

            case FormatVisibleDateTimeYearFirstWithoutSeconds:
                f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                break;
                
            case FormatVisibleDateDayFirst:
                f = new SimpleDateFormat("dd/MM/yyyy");
                break;
                
            case FormatVisibleDateTimeDayFirst:
                f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
                break;

            case FormatVisibleDateTimeDayFirstWithoutMilliseconds:
                f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                break;

            case FormatVisibleDateTimeDayFirstWithoutSeconds:
                f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                break;
                
            case FormatVisibleTime:
                f = new SimpleDateFormat("HH:mm:ss.SSS");
                break;
                
            case FormatVisibleTimeWithoutMilliseconds:
                f = new SimpleDateFormat("HH:mm:ss");
                break;
                
            case FormatVisibleTimeWithoutSeconds:
                f = new SimpleDateFormat("HH:mm");
                break;
                
            // H prints the hour unpadded, so hour 7 gives "7", while HH below gives "07".
            case FormatOneDigitHour:
                f = new SimpleDateFormat("H");
                break;
                
            case FormatTwoDigitsHour:
                f = new SimpleDateFormat("HH");
                break;
                
            // EEEE gives the full day name and E the short form, both in the default locale's
            // language.
            case FormatLongDayName:
                f = new SimpleDateFormat("EEEE");
                break;
                
            case FormatShortDayName:
                f = new SimpleDateFormat("E");
                break;
            
            // Every constant has its own case, so only an added constant would land here, getting
            // the full ISO8601 date-time pattern.
            default:
                f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                break;
        }

        return f;
    }

    
    private static EnumMap<Format, SimpleDateFormat> formatMap = new EnumMap<Format, SimpleDateFormat>(Format.class);
    
    /**
     * The same cached instance is returned every time, so changing it, for example with
     * setTimeZone, affects every later conversion using that format.
     */
    public static SimpleDateFormat simpleDateFormat(Format eFormat) {
        SimpleDateFormat f = formatMap.get(eFormat);
        if (f == null) {
            f = buildSimpleDateFormat(eFormat);
            formatMap.put(eFormat, f);
        }
        
        return f;
    }

    
    /**
     * Epoch instant, zero milliseconds, returned by the two-argument stringToDate when parsing
     * fails.
     */
    public static Date NullDate = new Date(0);

    /**
     * Returns dtDefault on failure, so callers detect failure by comparing the result with the
     * default they passed.
     */
    public static Date stringToDate(String szDate, Format eFormat, Date dtDefault) {
        SimpleDateFormat f = simpleDateFormat(eFormat);
        
        try {
            // parse stops once the pattern is satisfied, so trailing text is ignored, and by
            // default out-of-range fields roll over, e.g. month 13 becomes month 1 of the next
            // year.
            Date d = f.parse(szDate);
            if (d != null) {
                dtDefault = d;
            }
        } catch (ParseException e) {
            // The failure is only printed to standard error and never reaches the caller.
            e.printStackTrace();
        }

        return dtDefault;
    }
    
    public static Date stringToDate(String szDate, Format eFormat) {
        return stringToDate(szDate, eFormat, NullDate);
    }
    
    public static String dateToString(Date dtDate, Format eFormat) {
        SimpleDateFormat f = simpleDateFormat(eFormat);
        return f.format(dtDate);
    }

    
    /**
     * Costruisce una data partendo dalle sue componenti.
     * Si noti che il mese va specificato a partire da 0 per gennaio.
     */
    public static Date dateFromYearMonthDay(int y, int m, int d) {
        // Time fields are zero in the default time zone, so the result is local midnight; with the
        // default lenient calendar m = 12 rolls to the first month of year y + 1.
        GregorianCalendar gc = new GregorianCalendar(y, m, d, 0, 0, 0);
        return gc.getTime();
    }

    
    /**
     * Compares year, month and day-of-month in the default time zone, ignoring time of day: 00:10
     * and 23:50 on one local date give true, two instants a minute apart across local midnight
     * give false.
     */
    public static boolean isSameDay(Date d1, Date d2) {
        Calendar c = Calendar.getInstance();
        
        c.setTime(d1);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        c.setTime(d2);
        if (c.get(Calendar.YEAR) == y &&
            c.get(Calendar.MONTH) == m &&
            c.get(Calendar.DAY_OF_MONTH) == d)
            return true;
        
        return false;
    }

}
