package io.evrebex.agent.thirdparty.util.time;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Interface for printing dates.
 */
public interface DatePrinter {

    // Format methods
    // -----------------------------------------------------------------------

    /**
     * Formats a {@code Date}, {@code Calendar} or {@code Long} (milliseconds) object.
     * @param obj the object to format
     * @param toAppendTo the buffer to append to
     * @param pos the position
     * @return the buffer passed in
     */
    StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);

    /**
     * Formats a millisecond {@code long} value.
     *
     * @param millis the millisecond value to format
     * @return the formatted string
     */
    String format(long millis);

    /**
     * Formats a {@code Date} object.
     *
     * @param date the date to format
     * @return the formatted string
     */
    String format(Date date);

    /**
     * Formats a {@code Calendar} object.
     *
     * @param calendar the calendar to format
     * @return the formatted string
     */
    String format(Calendar calendar);

    /**
     * Formats a millisecond {@code long} value into the
     * supplied {@code StringBuffer}.
     *
     * @param millis     the millisecond value to format
     * @param buf        the buffer to format into
     * @return the specified string buffer
     * @deprecated use {@code format(long, Appendable)}
     */
    @Deprecated
    StringBuffer format(long millis, StringBuffer buf);

    /**
     * Formats a {@code Date} object.
     *
     * @param date  the date to format
     * @param buf   the buffer to format into
     * @return the specified string buffer
     * @deprecated use {@code format(Date, Appendable)}
     */
    @Deprecated
    StringBuffer format(Date date, StringBuffer buf);

    /**
     * Formats a {@code Calendar} object.
     *
     * @param calendar  the calendar to format
     * @param buf       the buffer to format into
     * @return the specified string buffer
     * @deprecated use {@code format(Calendar, Appendable)}
     */
    @Deprecated
    StringBuffer format(Calendar calendar, StringBuffer buf);

    /**
     * Formats a millisecond {@code long} value into the
     * supplied {@code Appendable}.
     *
     * @param millis     the millisecond value to format
     * @param buf        the buffer to format into
     * @param <B> the Appendable class type, usually StringBuilder or StringBuffer.
     * @return the specified string buffer
     */
    <B extends Appendable> B format(long millis, B buf);

    /**
     * Formats a {@code Date} object.
     *
     * @param date  the date to format
     * @param buf   the buffer to format into
     * @param <B> the Appendable class type, usually StringBuilder or StringBuffer.
     * @return the specified string buffer
     */
    <B extends Appendable> B format(Date date, B buf);

    /**
     * Formats a {@code Calendar} object.
     *
     * @param calendar  the calendar to format
     * @param buf       the buffer to format into
     * @param <B> the Appendable class type, usually StringBuilder or StringBuffer.
     * @return the specified string buffer
     */
    <B extends Appendable> B format(Calendar calendar, B buf);

    // Accessors
    // -----------------------------------------------------------------------
    /**
     * Gets the pattern used by this formatter.
     *
     * @return the pattern, {@link java.text.SimpleDateFormat} compatible
     */
    String getPattern();

    /**
     * Gets the time zone used by this formatter.
     *
     * @return the time zone
     */
    TimeZone getTimeZone();

    /**
     * Gets the locale used by this formatter.
     *
     * @return the locale
     */
    Locale getLocale();

}
